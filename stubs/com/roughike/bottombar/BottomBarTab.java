/* Stand-in for the BottomBar library's tab (the library is not served here): a labelled tab of the bar. */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomBarTab extends TextView {
    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

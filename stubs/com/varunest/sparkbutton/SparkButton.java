/* Stand-in for the SparkButton library (not served here): a button whose animation is a quick spin. */
package com.varunest.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SparkButton extends Button {
    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playAnimation() {
        animate().rotationBy(360f).setDuration(400).start();
    }
}

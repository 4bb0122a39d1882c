/*
 * Stand-in for the BottomBar library (not served here): a row of BottomBarTab children. The first tab starts
 * selected (unselected tabs are dimmed) and is fired to a select listener as soon as it is set; a tap fires select, or reselect on the
 * selected tab.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout implements View.OnClickListener {
    private int selectedId = NO_ID;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Tabs here are the bar's own child views, while the BottomBar library builds its tabs
        // from the tab XML resource it is given.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
            getChildAt(i).setAlpha(0.5f);
        }
        if (getChildCount() > 0)
            select(getChildAt(0));
    }

    public BottomBarTab getTabWithId(int id) {
        return (BottomBarTab) findViewById(id);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (selectedId != NO_ID)
            listener.onTabSelected(selectedId);
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    @Override
    public void onClick(View tab) {
        if (tab.getId() == selectedId) {
            if (reselectListener != null)
                reselectListener.onTabReSelected(selectedId);
        } else {
            select(tab);
            if (selectListener != null)
                selectListener.onTabSelected(selectedId);
        }
    }

    private void select(View tab) {
        View old = findViewById(selectedId);
        if (old != null) {
            old.setSelected(false);
            old.setAlpha(0.5f);
        }
        tab.setSelected(true);
        tab.setAlpha(1f);
        selectedId = tab.getId();
    }
}

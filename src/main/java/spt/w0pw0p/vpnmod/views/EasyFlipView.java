/*
 * Flips between its two children by visibility alone. frontSide is the only state; flipTheView and
 * inflation apply it, and the two query methods read it back.
 */
package spt.w0pw0p.vpnmod.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows one of its two children: the first is the front side, the second the back side.
 */
public class EasyFlipView extends FrameLayout {
    private boolean frontSide = true;

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, so the starting side is applied here. Fewer
        // than two children makes getChildAt return null, and this call then throws.
        showSide();
    }

    public void flipTheView() {
        frontSide = !frontSide;
        showSide();
    }

    private void showSide() {
        getChildAt(0).setVisibility(frontSide ? VISIBLE : GONE);
        getChildAt(1).setVisibility(frontSide ? GONE : VISIBLE);
    }

    public boolean isFrontSide() {
        return frontSide;
    }

    public boolean isBackSide() {
        return !frontSide;
    }
}

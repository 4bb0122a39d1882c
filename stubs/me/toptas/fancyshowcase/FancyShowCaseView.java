/*
 * Stand-in for the FancyShowCaseView library (not served here): a dimmed overlay over the activity that
 * outlines the focused view and shows its title; a tap removes it and goes on with its queue.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout implements View.OnClickListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Builder builder;
    private FancyShowCaseQueue queue;

    FancyShowCaseView(Builder builder) {
        super(builder.activity);
        this.builder = builder;
        setBackgroundColor(0xB0000000);
        setWillNotDraw(false);
        setOnClickListener(this);
        TextView title = new TextView(builder.activity);
        title.setText(builder.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setPadding(32, 32, 32, 32);
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.titleGravity));
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    void show(FancyShowCaseQueue queue) {
        this.queue = queue;
        ((ViewGroup) builder.activity.findViewById(android.R.id.content)).addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] at = new int[2], own = new int[2];
        // With no focused view this throws a NullPointerException, while FancyShowCaseView shows
        // the overlay with only its title.
        builder.focus.getLocationInWindow(at);
        getLocationInWindow(own);
        RectF box = new RectF(at[0] - own[0], at[1] - own[1], at[0] - own[0] + builder.focus.getWidth(), at[1] - own[1] + builder.focus.getHeight());
        if (builder.shape == FocusShape.CIRCLE)
            canvas.drawCircle(box.centerX(), box.centerY(), Math.max(box.width(), box.height()) / 2, paint);
        else
            canvas.drawRoundRect(box, 16, 16, paint);
    }

    @Override
    public void onClick(View view) {
        ((ViewGroup) getParent()).removeView(this);
        queue.show();
    }

    public static class Builder {
        private final Activity activity;
        private View focus;
        private String title;
        private FocusShape shape = FocusShape.CIRCLE;
        private int titleGravity = Gravity.CENTER;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focus = view;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            this.shape = shape;
            return this;
        }

        /**
         * The style argument is ignored here; FancyShowCaseView applies it as the title's text
         * appearance.
         */
        public Builder titleStyle(int style, int titleGravity) {
            this.titleGravity = titleGravity;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}

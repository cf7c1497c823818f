// Stand-in for the CircleProgressBar library (com.dinuscxj:circleprogressbar, not served by any
// registry): a determinate ProgressBar drawn as a ring, filled clockwise from the top by
// progress / max. setProgress and setMax are the inherited ProgressBar ones.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style is determinate, so the inherited setProgress keeps its value.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2 - half;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(0xFFE3E3E5);
        canvas.drawArc(oval, 0, 360, false, paint);
        if (getMax() > 0) {
            paint.setColor(0xFFF2A670);
            canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, paint);
        }
    }
}

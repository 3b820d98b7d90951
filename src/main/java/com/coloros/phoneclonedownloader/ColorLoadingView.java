/*
 * Draws a turning quarter arc whose size, colour and style come from layout attributes. Each
 * onDraw paints the arc at the current angle, advances the angle and, while the view is shown,
 * schedules the next frame, so the animation runs without a separate timer.
 */
package com.coloros.phoneclonedownloader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A turning loading indicator: type 0 draws a quarter of a ring, any other type a filled quarter
 * of a disc.
 */
public class ColorLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int width;
    private final int height;
    private final int type;
    private float angle;

    public ColorLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIdentifiers.Styleable.colorLoadingView);
        paint.setColor(a.getColor(ResourceIdentifiers.Styleable.colorLoadingView_colorLoadingViewColor, 0xFF000000));
        width = a.getDimensionPixelSize(ResourceIdentifiers.Styleable.colorLoadingView_colorLoadingViewWidth, 0);
        height = a.getDimensionPixelSize(ResourceIdentifiers.Styleable.colorLoadingView_colorLoadingViewHeight, 0);
        type = a.getInt(ResourceIdentifiers.Styleable.colorLoadingView_colorLoadingViewType, 0);
        a.recycle();
        paint.setStyle(type == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        // The stroke is an eighth of the smaller side, so a 48 by 48 px view gets a 6 px stroke.
        // onDraw also uses this width as the inset, even for the fill type.
        paint.setStrokeWidth(Math.min(width, height) / 8f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's constraints are ignored, and missing attributes give a 0 by 0 view.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, width - inset, height - inset);
        canvas.drawArc(bounds, angle, 90, type != 0, paint);
        // The angle moves 10 degrees a frame and wraps at 360, so 350 becomes 0 and a full turn
        // takes 36 frames.
        angle = (angle + 10) % 360;
        // A hidden view stops scheduling further frames.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}

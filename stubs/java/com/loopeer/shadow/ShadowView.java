// Stand-in for the loopeer ShadowView (not served): a FrameLayout that paints a round shape of its shadow colour behind its children.
package com.loopeer.shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ShadowView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int shadowColor;

    public ShadowView(Context context) { this(context, null); }
    public ShadowView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public ShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        invalidate();
    }

    public int getShadowColor() { return shadowColor; }

    /**
     * Fills a pill shape in the flat colour, with no blur or offset, unlike loopeer's ShadowView,
     * which draws a blurred shadow.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(shadowColor);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
        super.dispatchDraw(canvas);
    }
}

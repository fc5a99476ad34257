// Stand-in for the colour slider library, which no registry serves: touch picks a hue.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Horizontal hue spectrum; position 0..100 maps to hue 0..360. */
public class ColorSeekBar extends View {
    /** Receives the picked colour; there is no alpha bar, so its position is always 0. */
    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private final Paint paint = new Paint();
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        // Layout attributes are ignored here, while the real bar reads its colour seeds, range and
        // alpha bar from them.
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] hues = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
                Color.RED};
        paint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        int position = Math.round(100 * x / Math.max(1, getWidth()));
        if (listener != null) {
            int color = Color.HSVToColor(new float[] {3.6f * position, 1f, 1f});
            listener.onColorChangeListener(position, 0, color);
        }
        return true;
    }
}

package com.meldara.dualmemo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;

/*
 * This class is in charge of creating and modifying the recording grid
 * background in the RecordFragment.
 */

class RecordGridLines extends GradientDrawable {

    private final float width;
    private final float height;
    private final float heightSection;
    private final float widthSection;
    private final Paint paint;
    private float margin;

    /*
     * Constructor
     * @param width is the width dimension of the canvas.
     * @param height is the height dimension of the canvas.
     * @param density is the pixel density factor of the screen.
     */
    public RecordGridLines(float width, float height, float density){
        this.width = width;
        this.height = height;
        // The view is split into four bands each way, so there are three inner lines. A height of
        // 400 puts them at 100, 200 and 300.
        heightSection = height / 4f;
        widthSection = width / 4f;
        // The border is inset by one dp, but by never less than one pixel. This keeps the 1 px
        // stroke inside the canvas bounds.
        margin = density * 1f;
        if(margin < 1) margin = 1;

        paint = new Paint();
        //Color = Silence
        paint.setColor(Color.rgb(198, 198, 198));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
    }

    /*
     * Overridden method to draw the grid lines in the background.
     * @param canvas is the canvas to draw the lines into.
     * @see android.graphics.drawable.GradientDrawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        // The background is filled white before the lines are drawn, which matches the opaque
        // value reported by getOpacity.
        canvas.drawColor(Color.WHITE);
        // The four border lines are drawn first, each inset by the margin.
        canvas.drawLine(margin, margin, margin, height - margin, paint);
        canvas.drawLine(margin, margin, width - margin, margin, paint);
        canvas.drawLine(width - margin, margin, width - margin, height - margin, paint);
        canvas.drawLine(margin, height - margin, width - margin, height - margin, paint);

        // Inner horizontal lines at a quarter, half and three quarters of the height.
        canvas.drawLine(margin, heightSection, width - margin, heightSection, paint);
        canvas.drawLine(margin, heightSection * 2, width - margin, heightSection * 2, paint);
        canvas.drawLine(margin, heightSection * 3, width - margin, heightSection * 3, paint);

        // Inner vertical lines at a quarter, half and three quarters of the width.
        canvas.drawLine(widthSection, margin, widthSection, height - margin, paint);
        canvas.drawLine(widthSection * 2, margin, widthSection * 2, height - margin, paint);
        canvas.drawLine(widthSection * 3, margin, widthSection * 3, height - margin, paint);
    }

    /*
     * Overridden method that reports this drawable as opaque.
     * @see android.graphics.drawable.GradientDrawable#getOpacity()
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /*
     * Overridden method
     * @see android.graphics.drawable.GradientDrawable#setAlpha(int)
     */
    @Override
    public void setAlpha(int alpha) {

    }

    /*
     * Overridden method
     * @see android.graphics.drawable.GradientDrawable#setColorFilter(android.graphics.ColorFilter)
     */
    @Override
    public void setColorFilter(ColorFilter cf) {

    }

}

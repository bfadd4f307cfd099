/*
 * Draws a white background with a light-grey border and a 4×4 grid of lines, using the width and
 * height passed in once when the view was first laid out. It is used as the waveform view's
 * background.
 */
package com.meldara.dualmemo;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;

class PlayGridLines extends GradientDrawable {
  private final float width;
  private final float height;
  private final float heightSection;
  private final float widthSection;
  private final Paint paint;
  private float margin;

  //For 4x4 grid
  public PlayGridLines(float width, float height, float density) {
    // Fixed at construction. Drawing uses these values, not getBounds, so the grid does not follow
    // later size changes. For 400×200 px the sections are 100 and 50.
    this.width = width;
    this.height = height;
    this.heightSection = height / 4;
    this.widthSection = width / 4;
    // One density-independent pixel, but never under 1 px. It insets the border lines so they are
    // not half cut off at the canvas edge.
    margin = density * 1f;
    if (margin < 1) {
      margin = 1;
    }
    paint = new Paint();
    paint.setColor(Color.rgb(198, 198, 198));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
  }

  @Override
  public void draw(Canvas canvas) {
    // The white fill covers everything first, so the lines are always drawn over a solid
    // background.
    canvas.drawColor(Color.WHITE);
    //Outer border: left, top, right, bottom
    canvas.drawLine(margin, margin, margin, height - margin, paint);
    canvas.drawLine(margin, margin, width - margin, margin, paint);
    canvas.drawLine(width - margin, margin, width - margin, height - margin, paint);
    canvas.drawLine(margin, height - margin, width - margin, height - margin, paint);
    //Horizontal lines
    canvas.drawLine(margin, heightSection, width - margin, heightSection, paint);
    canvas.drawLine(margin, heightSection * 2, width - margin, heightSection * 2, paint);
    canvas.drawLine(margin, heightSection * 3, width - margin, heightSection * 3, paint);
    //Vertical lines
    canvas.drawLine(widthSection, margin, widthSection, height - margin, paint);
    canvas.drawLine(widthSection * 2, margin, widthSection * 2, height - margin, paint);
    canvas.drawLine(widthSection * 3, margin, widthSection * 3, height - margin, paint);
  }

  /**
   * Alpha and colour filters are ignored, so the grid always draws with its fixed paint.
   */
  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override
  public int getOpacity() {
    // Opaque matches the solid white fill drawn first.
    return PixelFormat.OPAQUE;
  }
}

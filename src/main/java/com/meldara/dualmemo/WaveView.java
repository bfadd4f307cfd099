/*
 * Draws a byte-sample waveform as connected line segments, or a flat center line while no samples
 * are set. updateVisualizer stores the array and invalidates the view, so the next onDraw redraws
 * it, scaled to the size saved by onMeasure.
 */
package com.meldara.dualmemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WaveView extends RelativeLayout
{
	private byte[] mBytes;
	private final Paint paint;
	private int width;
	private int height;

	public WaveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// This is used for the paint.
		float density = getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setStrokeWidth(1f * density);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		// DarkLine color
		paint.setColor(Color.rgb(66, 66, 66));
		mBytes = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
	}

	// this draws the actual data
	private void drawLineWaveform(Canvas canvas)
	{
		// Each segment between neighbouring samples takes four floats (x0, y0, x1, y1), so n
		// samples give n - 1 segments.
		float[] lines = new float[4 * (mBytes.length - 1)];

		for (int i = 0; i < mBytes.length - 1; i++)
		{
			lines[4 * i] = (width * i / (mBytes.length - 1));
			// Adding 128 and casting back to byte recentres the value: a byte of -128 becomes 0
			// and sits on the middle line, while 0 becomes -128 and lands height / 3 above it, all
			// in integer arithmetic.
			lines[4 * i + 1] = height / 2 + (((byte) (mBytes[i] + 128)) * (height / 3) / 128);
			lines[4 * i + 2] = ((width * (i + 1)) / (mBytes.length - 1));
			lines[4 * i + 3] = height / 2 + (((byte) (mBytes[i + 1] + 128)) * (height / 3) / 128);
		}
		canvas.drawLines(lines, paint);
	}

	private void drawZeroLine(Canvas canvas)
	{
		Path linePath = new Path();
		linePath.moveTo(0, getHeight() / 2);
		linePath.lineTo(getWidth(), getHeight() / 2);
		canvas.drawPath(linePath, paint);
	}

	public void updateVisualizer(byte[] data)
	{
		mBytes = data;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mBytes == null)
		{
			drawZeroLine(canvas);
		}
		else
		{
			drawLineWaveform(canvas);
		}
	}
}

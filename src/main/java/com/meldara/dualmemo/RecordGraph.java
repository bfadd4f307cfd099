package com.meldara.dualmemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/*
 * This class is in charge of creating and modifying the dynamic recording
 * graph in the RecordFragment.
 */

public class RecordGraph extends View{

    private static final float FILTER_ALPHA = 0.5f;
    private final Paint paint;
    private final Path path;
    private final float density;
    private float strengthSection;
    private final List<Integer> points;
    private int strength;
    private int maxValues;
    private int height;

    /*
     * Constructor
     * @param context is the context of the application.
     * @param attrs is the standard View constructor attributes.
     */
    public RecordGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        strength = 50;
        path = new Path();
        density = getResources().getDisplayMetrics().density;
        points = new ArrayList<Integer>();
        paint = new Paint();
        paint.setAntiAlias(true);
        //Color = DarkLine
        paint.setColor(Color.rgb(66, 66, 66));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f * density);
    }

    /*
     * This method sets the sound intensity level on a low-pass filter value
     * from a sound level reading of the recording.
     * @param sensorReading an int value from a recording microphone reading.
     */
    public void setStrength(int sensorReading) {
        // Low-pass filter where the new reading and the previous smoothed value each weigh half,
        // truncated to int. From 50, a reading of 90 gives 25 + 45 = 70.
        strength = (int) (strength * (1 - FILTER_ALPHA) + sensorReading * FILTER_ALPHA);
        // Smoothed values of zero or below are not plotted.
        if(strength > 0) {
            // The newest value goes to index 0, which onDraw places at the right edge.
            points.add(0, strength);
            //new values are added every time there is data sent to this
            //method, and they are removed (up to screen width) so old waves slowly disappear
            if(points.size() > maxValues){
                // Drops the oldest value so the list stays at maxValues entries. Before the first
                // measure, maxValues is 0, so the value just added is removed again.
                points.remove(maxValues);
            }
        }
    }

    /*
     * Overridden method to reset the measured dimension of the custom view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        // One point per density-independent pixel. For example, 1080 px at density 3 gives 360
        // points.
        maxValues = (int) (MeasureSpec.getSize(widthMeasureSpec) / density);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // Strength is read on a 0 to 100 scale. A 300 px view gives 3 px per unit.
        strengthSection = height / 100f;
    }

    /*
     * Overridden method to draw the recording graph lines
     * @param canvas is the canvas to draw the lines into
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override public void onDraw(Canvas canvas) {

        if(points == null || points.size() <= 0) {
            return;
        }

        path.reset();
        // Canvas y grows downward, so a value is subtracted from the height to rise from the
        // bottom edge.
        path.moveTo(maxValues * density, height - points.get(0) * strengthSection);

        for(int i=1; i < points.size(); i++){
            // Each older value sits one dp further left than the one before it.
            path.lineTo((maxValues - i) * density, height - points.get(i) * strengthSection);
        }
        canvas.drawPath(path, paint);
    }
}

/*
 * A multi-line text field that draws ruled lines behind its text, like note paper. Each draw sets
 * the padding so the first text line sits on the first rule, then draws enough rules to fill the
 * view or to cover every text line. The text is drawn last, on top of the rules.
 */
package com.meldara.dualmemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

public class NotePad extends AppCompatEditText implements View.OnClickListener {

    private final Paint paint;
    private final float density;

    public void setEditTextSize(int size) {
        setTextSize(size);
    }

    public NotePad(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.rgb(100, 181, 246));
        setSingleLine(false);
        density = context.getResources().getDisplayMetrics().density;
    }

  

    @Override
    public void onClick(View view) {
        this.setCursorVisible(true);
    }
	
    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        final int lineHeight = getLineHeight();
        // With density 2 and a line height of 40, the baseline is 80 - 10 = 70 pixels from the
        // top. Density is truncated before the multiplication, so 2.75 counts as 2.
        int baseline = lineHeight * 2 - 5 * (int) density;//Top baseline for the lines

        int left = (int) (15 * density);
        int right = (int) (15 * density);
        int bottom = 0;
        setPadding(left, baseline, right, bottom); //Amount of padding at top

        // A height of 800 with a line height of 40 gives 20 rules, and more if the text has more
        // lines than that.
        final int lines = Math.max(getLineCount(), getHeight() / lineHeight);

        for (int i = 0; i < lines; ++i) {

            final float y = i * lineHeight + baseline;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }

        // Called after the rules are drawn so that the text appears over them.
        super.onDraw(canvas);
    }
}

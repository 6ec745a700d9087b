/*
 * A text view that shrinks its text size until the trimmed text fits on one line in the width it
 * was last measured with. onMeasure records that width. onDraw compares it, minus horizontal
 * padding, with the text's measured width before drawing.
 */
package com.cynorix.bmw_evcharger.model;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

public class CustomTextView extends AppCompatTextView
{
    private int measureWidht;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidht = MeasureSpec.getSize(widthMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString().trim();

        if (!TextUtils.isEmpty(text)) {
            TextPaint paint = getPaint();
            float oldTextSize = paint.getTextSize();
            float textWidth = paint.measureText(text);
            float pading = getPaddingLeft() + getPaddingRight();
            float rWidth = measureWidht - pading;
            // Shrink the text so that it fits into the available width
            if (textWidth > rWidth) {
                // Scales the size by the ratio of available width to needed width and truncates it
                // to an int, so 40px text measuring 500px in a 400px space becomes 32px. The size
                // is only ever lowered here and is never restored when the text gets shorter.
                int newTextSize = (int) (oldTextSize / textWidth * rWidth);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                Log.d("Ray", "CustomTextview: old TextSize: " + oldTextSize + ", new TextSize: " + newTextSize);
            }
        }
        super.onDraw(canvas);
    }
}

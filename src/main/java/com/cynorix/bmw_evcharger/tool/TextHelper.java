package com.cynorix.bmw_evcharger.tool;

import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public class TextHelper
{
    /**
     * Lowers the button's current pixel size by 1 until the text fits desiredWidth or the size is
     * no longer above 10. It returns the size without applying it, and the result may still be too
     * wide at the floor.
     */
    public static float getCorrectButtonTextSize(Button Btn, int desiredWidth)
    {
        Log.d("Kai", "correctTextSizeByWidth, desiredWidth: " + desiredWidth);
        //get the button textSize
        Paint paint = new Paint();
        // Only the typeface and size are copied from the button, so the width is measured with
        // just those two settings.
        paint.setTypeface(Btn.getTypeface());
        float fontSize = Btn.getTextSize();
        //set this text size to paint
        paint.setTextSize(fontSize);
        String strText = Btn.getText().toString();
        //this calculate if the paint is still greater than desired width
        Log.d("Kai", "correctTextSizeByWidth, textSize: " + fontSize + " and " +
                paint.measureText(strText) + " vs " + desiredWidth);
        while (paint.measureText(strText) > desiredWidth && fontSize > 10.0) {
            --fontSize;
            //set new size to paint
            paint.setTextSize(fontSize);
            Log.d("Kai", "correctTextSizeByWidth, textSize: " + fontSize + " and measureText: " + paint.measureText(strText));
        }
        //return the new size
        return fontSize;
    }

    /**
     * Works the same way as getCorrectButtonTextSize, using the TextView's typeface, size and
     * text.
     */
    public static float getCorrectTextViewTextSize(TextView textView, int desiredWidth)
    {
        Log.d("Kai", "getCorrectTextViewTextSize, desiredWidth: " + desiredWidth);
        //get the Text View textSize
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        float fontSize = textView.getTextSize();
        //set this text size to paint
        paint.setTextSize(fontSize);
        String strText = textView.getText().toString();
        //this calculate if the paint is still greater than desired width
        Log.d("Kai", "getCorrectTextViewTextSize, textSize: " + fontSize + " and " +
                paint.measureText(strText) + " vs " + desiredWidth);
        while (paint.measureText(strText) > desiredWidth && fontSize > 10.0) {
            --fontSize;
            //set new size to paint
            paint.setTextSize(fontSize);
            Log.d("Kai", "getCorrectTextViewTextSize, textSize: " + fontSize + " and measureText: " + paint.measureText(strText));
        }
        //return the new size
        return fontSize;
    }

    // height of the text laid out with the given paint, width and text size
    public static int getTextHeight(CharSequence source,
                              TextPaint paint, int width, float textSize)
    {
        // Copying the paint leaves the caller's paint at its own size.
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        // width is the wrap width, so longer text wraps onto more lines and grows the height.
        StaticLayout layout = new StaticLayout(source, paintCopy, width,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getHeight();
    }

    /**
     * Measures the sample "ABC" at appWidth and lowers fontSize by 2 until its height fits
     * appHeight or the size is no longer above 2. A start of 21 can step 19, 17 ... down to 1.
     */
    public static float getTextSizeByWidthAndHeight(
            CharSequence source,
            TextPaint paint,
            int appWidth,
            int appHeight,
            float fontSize)
    {
        // eleHeight is the height consumed by a sample text
        // Need to find the eleHeight not surpassing the expected desired eleHeight
        int eleHeight = getTextHeight(
                "ABC", paint, appWidth, fontSize);
        // The font size is reduced in steps of 2 until the height fits
        while (eleHeight > appHeight && fontSize > 2.0) {
            fontSize = fontSize - 2;
            // eleHeight being reassigned
            eleHeight = getTextHeight(
                    "ABC", paint, appWidth, fontSize);
        }
        // At the floor, this size may still be taller than appHeight.
        return fontSize;
    }
}

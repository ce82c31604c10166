/*
 * Sets a TextView's typeface through FontCache, taking the font name either from the customFont
 * XML attribute or from a given string.
 */
package com.galnotor.pasajero.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galnotor.pasajero.R;

public class CustomFontHelper {
    public static void setCustomFont(TextView textView, Context context,
                                     AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        String font = a.getString(R.styleable.CustomFont_customFont);
        setCustomFont(textView, font, context);
        // The name is read and applied before recycle(), after which the TypedArray must not be
        // used.
        a.recycle();
    }

    public static void setCustomFont(TextView textView, String font,
                                     Context context) {
        // A null name, or a name FontCache cannot resolve, leaves the view's current typeface
        // unchanged.
        if (font != null) {
            Typeface tf = FontCache.get(font, context);
            if (tf != null) {
                textView.setTypeface(tf);
            }
        }
    }
}

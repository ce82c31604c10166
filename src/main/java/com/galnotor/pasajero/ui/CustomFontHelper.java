package com.galnotor.pasajero.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontHelper {
    public static void setCustomFont(TextView textView, Context context,
                                     AttributeSet attrs) {

    }

    public static void setCustomFont(TextView textView, String font,
                                     Context context) {
        if (font != null) {
            Typeface tf = FontCache.get(font, context);
            if (tf != null) {
                textView.setTypeface(tf);
            }
        }
    }
}

/*
 * Applies one cached asset typeface to the text paint both when measuring and when drawing, so the
 * laid-out width matches the drawn glyphs.
 */
package com.galnotor.pasajero.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Aplica a un texto una fuente de assets/fonts.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        // The typeface is looked up once, at construction. A null from FontCache is passed through
        // to the paint as is.
        mTypeface = FontCache.get(typefaceName, context);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(mTypeface);
    }
}

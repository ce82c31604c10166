/*
 * Loads Typefaces from assets/fonts by file name and keeps them in a static Hashtable shared by
 * all callers, so each font file is read at most once per process after a successful load.
 */
package com.galnotor.pasajero.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Un Typeface por archivo de assets/fonts, cargado una sola vez.
 */
public class FontCache {

    /**
     * Hashtable synchronizes each get and put. Two threads missing at the same time may both load
     * a font; the later put replaces the earlier one.
     */
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(String name, Context context) {
        Typeface tf = fontCache.get(name);
        if (tf == null) {
            try {
                // On any failure the method returns null without caching it, so a missing font is
                // tried again on the next call.
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}

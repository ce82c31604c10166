/*
 * Checks that the text views of OptionsActivity and a TypefaceSpan take their typefaces from
 * FontCache.
 */
package com.galnotor.pasajero;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.text.TextPaint;
import android.widget.TextView;

import com.galnotor.pasajero.activities.OptionsActivity;
import com.galnotor.pasajero.ui.FontCache;
import com.galnotor.pasajero.ui.TypefaceSpan;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FontTest extends AppTest {

    @Test
    public void viewsAndSpansGetTheFontTheyName() {
        Intent intent = new Intent(app, OptionsActivity.class).putExtra("origen_calle", "Avenida Brasil");
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        TextView italic = options.findViewById(R.id.lblTextoEstimado);
        TextView regular = options.findViewById(R.id.txtEstimado);
        assertNotNull(italic.getTypeface());
        // assertSame, not equals: FontCache must hand back the same cached Typeface instance for a
        // file name, so the view and a later lookup share one object.
        assertSame(FontCache.get("OpenSans-Italic.ttf", app), italic.getTypeface());
        assertSame(FontCache.get("OpenSans-Regular.ttf", app), regular.getTypeface());
        // The two views name different font files, so they must not share an instance.
        assertNotSame(italic.getTypeface(), regular.getTypeface());

        TextPaint paint = new TextPaint();
        // updateDrawState puts the span's typeface on the paint, and it must be the same cached
        // object the italic view uses.
        new TypefaceSpan(options, "OpenSans-Italic.ttf").updateDrawState(paint);
        assertSame(italic.getTypeface(), paint.getTypeface());
    }
}

/*
 * Resolves the launcher intent from the manifest and builds that activity. It then idles until the
 * dispatch server has a subscription for the device's ID and the street field no longer shows the
 * calculating text. After that it prints the title, the MQTT connection state and every visible
 * text, and saves a PNG of the decor view.
 */
package com.galnotor.pasajero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotor.pasajero.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric stands for the phone. With the dispatch stand-in running, it launches the
 * manifest's launcher activity as the system would, lets it connect and look up its street, then prints the
 * screen's texts and writes it to target/start.png. It checks nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Resolved from the manifest's launcher entry, so the test follows whichever activity is
        // declared there.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

        // The subscription is looked up by the ID that Utils.getIMEI returns.
        idleUntil(() -> dispatch.isSubscribed(Utils.getIMEI(app)));
        TextView calle = activity.findViewById(R.id.txtCalle);
        idleUntil(() -> !calle.getText().toString().equals(activity.getString(R.string.calculando)));

        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        System.out.println("MQTT conectado a " + activity.getString(R.string.mqtt_server) + ": "
                + Utils.getMqttConnector(app, activity).getMqttAndroidClient().isConnected());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Uses the laid-out size of the decor view. NATIVE graphics mode lets draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. A hidden view returns before its children are visited, and
     * empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

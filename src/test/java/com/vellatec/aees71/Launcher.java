package com.vellatec.aees71;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric plays Android's part. Starts the camera stand-in, opens MainActivity,
 * goes through -Dtaps (a button's label to tap, or a field's hint=text to type, comma-separated),
 * printing the status text after each tap, and writes a PNG of the screen to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class Launcher {
    @Test public void start() throws Exception {
        S71Camera.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Start: " + activity.status.getText());
        for (String entry : System.getProperty("taps", "").split(",")) {
            int equals = entry.indexOf('=');
            if (equals > 0) type(activity, entry.substring(0, equals).trim(), entry.substring(equals + 1));
            else if (!entry.isBlank()) System.out.println(entry.trim() + ": " + tap(activity, entry.trim()));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream(System.getProperty("png", "target/screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** Taps the button with this label, waits until its result is on the screen and returns the status text. */
    static String tap(MainActivity activity, String label) throws InterruptedException {
        find(activity.getWindow().getDecorView(), Button.class, label).performClick();
        long deadline = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (MainActivity.WORKING.equals(activity.status.getText().toString()) && System.currentTimeMillis() < deadline);
        return activity.status.getText().toString();
    }

    /** Types text into the field with this hint. */
    static void type(MainActivity activity, String hint, String text) {
        find(activity.getWindow().getDecorView(), EditText.class, hint).setText(text);
    }

    private static <T extends TextView> T find(View view, Class<T> kind, String label) {
        if (kind.isInstance(view)) {
            TextView text = (TextView) view;
            if (label.equals(String.valueOf(text.getText())) || label.equals(String.valueOf(text.getHint()))) return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind, label);
                if (found != null) return found;
            }
        }
        if (view == view.getRootView()) throw new IllegalArgumentException("Na obrazovce není: " + label);
        return null;
    }
}

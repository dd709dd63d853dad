package com.selnotia.waclpgmonitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs it under Robolectric, its host, against the web service stand-in, and
 * saves a PNG of each screen it reaches under target/screens/. Not a test; run it as the README says.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart extends AppTestBase {

    @Test
    public void firstStart() throws Exception {
        MainActivity main = startMain();
        save(openSettings(main), "1-first-start-settings");
    }

    @Test
    public void savedSettings() throws Exception {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        save(main, "2-site-list");
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        idleUntil(() -> true);
        save(main, "3-selected-site");
    }

    static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Files.createDirectories(Path.of("target/screens"));
        try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screens/" + name + ".png");
    }
}

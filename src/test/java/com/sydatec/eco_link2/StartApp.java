package com.sydatec.eco_link2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here (see README, "Start"): prints the texts of the
 * screen it opens on and saves a screenshot of it to target/start-screen.png.
 * Run: mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        waitUntil(() -> screen() != null);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen().getClass().getSimpleName() + ":");
        for (String text : texts(screen)) System.out.println("  " + text);
        if (visibleFragment() instanceof DialogFragment) {
            System.out.println("Dialog on top, " + visibleFragment().getClass().getSimpleName() + ":");
            for (String text : texts(((DialogFragment) visibleFragment()).getDialog().getWindow().getDecorView())) System.out.println("  " + text);
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}

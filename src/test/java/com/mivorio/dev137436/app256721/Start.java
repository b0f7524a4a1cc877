/*
 * Resolves a screen class by its simple name in this package and opens it through StationDevice.
 * It waits only until the list has at least one row, since screens differ in their counts. It then
 * prints the texts it finds and draws the window's decor view into a bitmap that it writes out as
 * a PNG.
 */
package com.mivorio.dev137436.app256721;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not part of `mvn test`): runs the station screen named by -Dscreen (default Radio117323) from its
 * launcher entry, prints what it shows and saves a screenshot to target/<screen>.png.
 * Run: mvn -B test -Dtest=Start -Dscreen=Radio117323
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Radio117323");
        // asSubclass throws ClassCastException when the named class is not an Activity, and
        // Class.forName throws when it does not exist.
        Class<? extends Activity> screenClass = Class.forName(Start.class.getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // The device is built directly rather than as a rule, so its after() cleanup is never run.
        StationDevice device = new StationDevice();
        Activity screen = device.launch(screenClass).get();
        RecyclerView list = StationDevice.list(screen);
        // More rows may still arrive after the first one; only a non-empty list is awaited.
        device.runUntil(() -> list.getChildCount() > 0);

        System.out.println(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  " + texts(list.getChildAt(i)));
        System.out.println(((TextView) screen.findViewById(R.id.track_title)).getText());

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's size after launch set it up and laid it out.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // FileOutputStream fails if the target directory does not exist.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** The texts a row shows, " - " between them. */
    private static String texts(View view) {
        // A TextView ends the recursion with its own text. Any other non-group view yields an
        // empty string.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder texts = new StringBuilder();
        // Texts are joined depth-first with " - ", so a row holding title "A" and description "B"
        // gives "A - B". The separator is added whenever earlier text exists, even before an empty
        // child.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts.length() > 0 ? " - " : "").append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}

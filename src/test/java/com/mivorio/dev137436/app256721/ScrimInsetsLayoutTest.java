/*
 * Renders a ScrimInsetsFrameLayout into a bitmap with native graphics. The tests check that it
 * starts not drawing, turns drawing on once insets arrive with a scrim colour set, and paints that
 * colour only in the inset bands.
 */
package com.mivorio.dev137436.app256721;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void insetsTurnDrawingOnAndTheScrimIsDrawnInTheBands() {
        // The opaque blue here is what Color.BLUE compares equal to below.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        assertTrue(layout.willNotDraw());

        // The Rect carries the insets as left 5, top 10, right 0, bottom 20. fitSystemWindows
        // reports them consumed.
        assertTrue(layout.fitSystemWindows(new Rect(5, 10, 0, 20)));
        assertFalse(layout.willNotDraw());

        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // In 100 by 100 bounds the top band spans y 0 to 9.
        assertEquals(Color.BLUE, bitmap.getPixel(50, 5));    // top band
        // The bottom band spans y 80 to 99.
        assertEquals(Color.BLUE, bitmap.getPixel(50, 90));   // bottom band
        // The left band spans x 0 to 4.
        assertEquals(Color.BLUE, bitmap.getPixel(2, 50));    // left band
        // 0 is fully transparent; nothing was drawn there.
        assertEquals(0, bitmap.getPixel(50, 50));            // content stays clear
        assertEquals(0, bitmap.getPixel(98, 50));            // no right inset
    }

    @Test
    public void withoutAScrimItStaysNotDrawing() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().build());
        // With no insetForeground set, even a top inset leaves willNotDraw true.
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        assertTrue(layout.willNotDraw());
    }
}

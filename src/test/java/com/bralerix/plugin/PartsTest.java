/*
 * Robolectric tests with native graphics for parts that need no activity: BlurUtils on a bitmap
 * split black and white, BitmapUtils.saveToFile on a good and a bad path, and KeyboardPreview's
 * key loop, timed with Screens.idle and read with Screens.pressedKey.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.bralerix.plugin.Screens.idle;
import static com.bralerix.plugin.Screens.pressedKey;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.ikeyboard.theme.cruel.night.wolf.R;

import common.graphics.utils.image.BitmapUtils;
import common.graphics.utils.image.BlurUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Columns 0 to 19 black, 20 to 39 white, so the edge lies between x 19 and 20.
     */
    private static Bitmap halfBlackHalfWhite() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void blurSoftensASharpEdgeAndKeepsTheSize() {
        Bitmap source = halfBlackHalfWhite();
        Bitmap blurred = BlurUtils.blur(source, 4);

        assertEquals(40, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        // Column 19 with radius 4 averages columns 15 to 23, 9 pixels of which 4 are white: red =
        // 4 * 255 / 9 = 113; the column pass keeps it, since every row is alike.
        int edge = Color.red(blurred.getPixel(19, 10));
        assertTrue(edge > 0 && edge < 255);
        // Column 0 averages columns 0 to 4, all black, and column 39 averages 35 to 39, all white,
        // so the corners keep their colours exactly.
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
        assertEquals(Color.WHITE, blurred.getPixel(39, 19));
        assertEquals(Color.BLACK, source.getPixel(19, 10));
    }

    @Test
    public void saveToFileWritesAReadableJpegOrAnswersFalse() {
        File file = new File(app.getCacheDir(), "saved.jpg");
        assertTrue(BitmapUtils.saveToFile(halfBlackHalfWhite(), file));
        Bitmap read = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, read.getWidth());
        assertEquals(20, read.getHeight());

        // The "missing" directory is never created, so opening the stream throws and saveToFile
        // answers false.
        assertFalse(BitmapUtils.saveToFile(halfBlackHalfWhite(), new File(app.getCacheDir(), "missing/saved.jpg")));
    }

    @Test
    public void keyboardPreviewPressesKeysInTurnAndPausesResumesAndStops() {
        ViewGroup keyboard = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.theme_preview, null);
        KeyboardPreview preview = new KeyboardPreview(keyboard);
        preview.prepare();
        preview.startAnimation();
        // The second start stops the first loop, so key 0 is pressed again instead of the loop
        // moving on to key 1.
        idle(0);
        preview.startAnimation();
        idle(0);
        assertEquals(0, pressedKey(keyboard));
        idle(300);
        assertEquals(1, pressedKey(keyboard));

        preview.pause();
        // While paused no press is posted, so key 1 stays pressed through a full second.
        idle(1000);
        assertEquals(1, pressedKey(keyboard));
        preview.resume();
        // resume waits the whole 300 ms delay before pressing the next key.
        idle(300);
        assertEquals(2, pressedKey(keyboard));

        preview.stopAnimation();
        idle(1000);
        assertEquals(-1, pressedKey(keyboard));
        preview.startAnimation();
        idle(0);
        assertNotEquals(-1, pressedKey(keyboard));
        preview.release();
        assertEquals(-1, pressedKey(keyboard));
    }
}

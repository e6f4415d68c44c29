/*
 * Writes solid-colour PNGs of chosen sizes to temporary files and checks how ImageLoader scales
 * them and when it yields pixels.
 */
package org.peldaren.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static String png(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("texture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void largeTextureIsHalvedWhileBothSidesStay512() throws Exception {
        // 2048×1536 comes back as 1024×768, one pixel per int. The last pixel still carries the
        // fill colour, with alpha in the top byte.
        ImageLoader image = new ImageLoader(png(2048, 1536, 0xFF336699));
        assertEquals(1024, image.getWidth());
        assertEquals(768, image.getHeight());
        assertEquals(1024 * 768, image.getPixels().length);
        assertEquals(0xFF336699, image.getPixels()[1024 * 768 - 1]);
        // delete() drops the pixel array, so getPixels is null afterwards.
        image.delete();
        assertNull(image.getPixels());
    }

    @Test
    public void textureWiderThan1024AtScaleOneHasSizeButNoPixels() throws Exception {
        // At 1100 pixels wide the image keeps its full size, yet no pixels are loaded.
        ImageLoader image = new ImageLoader(png(1100, 300, 0xFF336699));
        assertEquals(1100, image.getWidth());
        assertEquals(300, image.getHeight());
        assertNull(image.getPixels());
    }
}

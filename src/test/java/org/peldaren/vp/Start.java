/*
 * Launches the app the way a device would and records one frame of what it draws and sends to the
 * engine.
 */
package org.peldaren.vp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.peldaren.vp.engine.Engine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: the manifest's launcher activity, the stand-in
 * engine and EGL from stubs/. It plays the GL thread for one frame, saves the window as
 * target/start.png and prints the engine's record. Run by README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The launch intent comes from the manifest, so this test follows whichever activity the
        // manifest declares as the launcher. The cast on the next lines fails if that activity is
        // not a MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.peldaren.vp");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        VPRenderer renderer = activity.getRenderer();
        // The size is set before the first frame, as the GL thread does on a device. The frame
        // then records resize, init and render.
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory. If there is no target folder there,
        // FileOutputStream throws and no picture is written.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Prints the calls in the order the engine received them.
        for (String call : Engine.getCalls()) {
            System.out.println(call);
        }
    }
}

/*
 * Runs the app from launch and steps from each screen that finishes within the wait to the one it
 * opened. It then prints the settled screen's class and texts and writes it as a PNG at the path
 * in the screen.png property. Native graphics mode gives the PNG real pixels.
 */
package cn.calnovo.ty;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The README's start: the app on Robolectric against the stand-in server; prints the screen and writes a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity screen = AppRun.launch();
        while (AppRun.waitFor(3000, screen::isFinishing)) screen = AppRun.next(screen);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppRun.texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
        File png = new File(System.getProperty("screen.png", "screen.png")).getAbsoluteFile();
        AppRun.png(screen, png);
        System.out.println("PNG: " + png);
    }
}

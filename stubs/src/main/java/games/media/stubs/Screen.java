/*
 * Draws a solid green frame straight onto the capture's SurfaceTexture instead of mirroring real
 * screen content, as Android's compositor would.
 */
package games.media.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import io.agora.base.internal.video.TimerSurfaceTextureHelper;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Stand-in for the screen: Robolectric has no compositor to mirror the screen into a virtual
 * display, so this draws a frame on a screen capture's surface (the SurfaceTexture of the capture's
 * helper, reached by its field name) and lets time pass on the capture's thread.
 */
public final class Screen {
    private Screen() {
    }

    /** Draws one frame on the capture's surface; the capture's thread then takes it in. */
    public static void drawFrame(Object capture) {
        TimerSurfaceTextureHelper helper = helper(capture);
        Surface surface = new Surface(helper.getSurfaceTexture());
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.GREEN);
        surface.unlockCanvasAndPost(canvas);
        surface.release();
        stayStill(capture, 0);
    }

    /** Shows no new frame for that many milliseconds, while the capture's thread runs its timers. */
    public static void stayStill(Object capture, long ms) {
        shadowOf(helper(capture).getHandler().getLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static TimerSurfaceTextureHelper helper(Object capture) {
        try {
            Field field = capture.getClass().getDeclaredField("surfaceTextureHelper");
            field.setAccessible(true);
            return (TimerSurfaceTextureHelper) field.get(capture);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

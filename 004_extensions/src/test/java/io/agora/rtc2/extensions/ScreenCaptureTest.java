/*
 * Drives ScreenCapture under Robolectric on a simulated 1080x2400 portrait screen, with a consent
 * grant from ProjectionConsent and frames drawn and timed by Screen. Each test calls start, which
 * builds and starts a fresh capture into the shared capture field. The test then reads the virtual
 * display's size through DisplayManager and the strings the sink recorded. tearDown stops and
 * disposes whatever capture the test left in that field.
 */
package io.agora.rtc2.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import games.media.stubs.ProjectionConsent;
import games.media.stubs.Screen;
import io.agora.base.VideoFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The other build of ScreenCapture, sharing a 1080x2400 screen; its copy path follows a flag. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    /**
     * The sink appends here from the capture's thread while the test thread reads, so the list
     * must tolerate adds from another thread; entries read like "OES 644x1432".
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();
    private Application app;
    private ScreenCapture capture;

    @Before
    public void setUp() {
        // xxhdpi scales dp by 3, so 360x800 dp gives the 1080x2400 pixel screen that the expected
        // sizes assume.
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
        app = RuntimeEnvironment.getApplication();
        MediaProjectionMgr.setContext(app);
    }

    @After
    public void tearDown() {
        capture.stopCaptureAndBlockUntilStopped();
        capture.dispose();
    }

    private void start(boolean enableTextureCopy) {
        MediaProjection projection = ProjectionConsent.grant(app);
        // Android 14 and later refuse to create a virtual display from a projection with no
        // registered callback, so an empty one is registered before the capture uses it.
        projection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));
        capture = new ScreenCapture(1280, 720, 15, enableTextureCopy, false, false, projection, frame -> {
            VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
            frames.add(buffer.getType() + " " + buffer.getWidth() + "x" + buffer.getHeight());
        });
        assertTrue(capture.startCaptureMaybeAsync());
    }

    /** The size of the one virtual display as DisplayManager shows it, or "none". */
    private String displaySize() {
        Display[] displays = app.getSystemService(DisplayManager.class).getDisplays();
        // DisplayManager lists the default display first, so index 1 is taken as the capture's
        // virtual display; a third display fails the test.
        assertTrue(displays.length <= 2);
        if (displays.length == 1) {
            return "none";
        }
        Point size = new Point();
        displays[1].getRealSize(size);
        return size.x + "x" + size.y;
    }

    @Test
    public void framesReachTheSinkAsCopiesOnlyWithTheCopyFlag() {
        start(true);
        assertEquals("644x1432", displaySize());
        Screen.drawFrame(capture);
        // The screen stays still for 100 ms, longer than one frame interval at 15 fps (about 67
        // ms), yet the sink must hold exactly one frame.
        Screen.stayStill(capture, 100);
        assertEquals(List.of("RGB 644x1432"), frames);
        // The first capture is released here because start overwrites the field, and tearDown only
        // reaches the second one.
        capture.stopCaptureAndBlockUntilStopped();
        capture.dispose();

        frames.clear();
        start(false);
        Screen.drawFrame(capture);
        Screen.stayStill(capture, 100);
        assertEquals(List.of("OES 644x1432"), frames);
    }

    @Test
    public void formatChangeAndRotationResizeTheDisplay() {
        start(false);
        capture.changeCaptureFormatAsync(1270, 720);
        Screen.stayStill(capture, 0);
        assertEquals("644x1428", displaySize());
        capture.changeCaptureFormatAsync(640, 360);
        Screen.stayStill(capture, 0);
        assertEquals("324x716", displaySize());

        // Refused, the stored size falls back to the screen's and the display keeps its size.
        capture.changeCaptureFormatAsync(3000, 3000);
        Screen.stayStill(capture, 0);
        assertEquals("324x716", displaySize());

        // Appending land swaps the screen to 2400x1080 pixels; the new configuration is then
        // handed to the capture explicitly.
        RuntimeEnvironment.setQualifiers("+land");
        capture.changeConfigurationAsync(app.getResources().getConfiguration());
        Screen.stayStill(capture, 0);
        assertEquals("2400x1080", displaySize());
    }

    @Test
    public void stopReleasesTheDisplayAndNoFrameReachesTheSinkAfterwards() {
        start(false);
        capture.stopCaptureAndBlockUntilStopped();
        assertEquals("none", displaySize());
        Screen.drawFrame(capture);
        // 500 ms spans several 15 fps frame intervals, so a frame delivered late, or repeated by a
        // timer after stop, would show up in the list.
        Screen.stayStill(capture, 500);
        assertEquals(List.of(), frames);
    }
}

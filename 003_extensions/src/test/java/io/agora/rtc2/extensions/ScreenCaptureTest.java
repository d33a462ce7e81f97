package io.agora.rtc2.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.shadows.ShadowLog;

/** A caller sharing a 1080x2400 screen, as an app does after the user's consent. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private final List<String> frames = new CopyOnWriteArrayList<>();
    private Application app;
    private MediaProjection projection;
    private ScreenCapture capture;

    @Before
    public void setUp() {
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
        app = RuntimeEnvironment.getApplication();
        MediaProjectionMgr.setContext(app);
        projection = ProjectionConsent.grant(app);
        projection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        capture.stopCaptureAndBlockUntilStopped();
        capture.dispose();
    }

    private void start(int width, int height, int frameRate, boolean isScreenDp, boolean restart) {
        capture = new ScreenCapture(width, height, frameRate, false, isScreenDp, restart, projection,
                frame -> {
                    VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                    frames.add(buffer.getType() + " " + buffer.getWidth() + "x" + buffer.getHeight());
                });
        assertTrue(capture.startCaptureMaybeAsync());
    }

    /** The one virtual display as DisplayManager shows it: its id and size, or "none". */
    private String display() {
        Display[] displays = app.getSystemService(DisplayManager.class).getDisplays();
        assertTrue(displays.length <= 2);
        if (displays.length == 1) {
            return "none";
        }
        Point size = new Point();
        displays[1].getRealSize(size);
        return displays[1].getDisplayId() + ":" + size.x + "x" + size.y;
    }

    private String size(String display) {
        return display.substring(display.indexOf(':') + 1);
    }

    @Test
    public void framesReachTheSinkAsCopiesFrom15FpsAndAsTheyAreBelow() {
        start(1280, 720, 15, false, false);
        assertEquals("644x1432", size(display()));

        Screen.drawFrame(capture);
        Screen.stayStill(capture, 100);
        assertEquals(List.of("RGB 644x1432"), frames);

        capture.changeCaptureFrameRate(10);
        Screen.drawFrame(capture);
        Screen.stayStill(capture, 100);
        assertEquals(List.of("RGB 644x1432", "OES 644x1432"), frames);
    }

    @Test
    public void unsetSizeTakesTheScreenAndOversizedOrInvalidSizesAreRefused() {
        start(0, 0, 15, false, false);
        assertEquals("1080x2400", size(display()));
        capture.stopCaptureAndBlockUntilStopped();
        capture.dispose();

        start(4000, 4000, 15, false, false);
        String display = display();
        assertEquals("1080x2400", size(display));
        capture.changeCaptureFormatAsync(3000, 3000);
        capture.changeCaptureFormatAsync(0, 360);
        capture.changeCaptureFormatAsync(-640, 360);
        Screen.stayStill(capture, 0);
        assertEquals(display, display());
    }

    @Test
    public void formatChangeResizesTheDisplayOrReplacesItWhenRestarting() {
        start(1280, 720, 15, false, false);
        String display = display();
        capture.changeCaptureFormatAsync(1270, 720);
        Screen.stayStill(capture, 0);
        assertEquals(display.replace("644x1432", "644x1428"), display());
        capture.changeCaptureFormatAsync(640, 360);
        Screen.stayStill(capture, 0);
        assertEquals(display.replace("644x1432", "324x716"), display());
        capture.stopCaptureAndBlockUntilStopped();
        capture.dispose();

        start(1280, 720, 15, false, true);
        display = display();
        capture.changeCaptureFormatAsync(640, 360);
        Screen.stayStill(capture, 0);
        assertNotEquals(display, display());
        assertEquals("324x716", size(display()));
    }

    @Test
    public void rotationTurnsTheDisplayInPixelsAndInDp() {
        for (boolean isScreenDp : new boolean[]{false, true}) {
            RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
            start(1280, 720, 15, isScreenDp, false);
            RuntimeEnvironment.setQualifiers("+land");
            capture.changeConfigurationAsync(app.getResources().getConfiguration());
            Screen.stayStill(capture, 0);
            assertEquals("1432x644", size(display()));
            capture.stopCaptureAndBlockUntilStopped();
            capture.dispose();
        }
    }

    @Test
    public void displayIsRecreatedWhenNoFrameComes() {
        start(1280, 720, 15, false, false);
        String display = display();
        Screen.stayStill(capture, 3_500);
        assertNotEquals(display, display());
        assertEquals("644x1432", size(display()));
    }

    @Test
    public void stopReleasesTheDisplayAndAStartWithoutCallbackMakesNone() {
        start(1280, 720, 10, false, false);
        capture.stopCaptureAndBlockUntilStopped();
        assertEquals("none", display());
        Screen.drawFrame(capture);
        Screen.stayStill(capture, 500);
        assertEquals(List.of(), frames);
        capture.dispose();

        capture = new ScreenCapture(1280, 720, 15, false, false, false, ProjectionConsent.grant(app), null);
        assertFalse(capture.startCaptureMaybeAsync());
        assertEquals("none", display());
        assertTrue(ShadowLog.getLogsForTag("ScreenCapture").stream()
                .anyMatch(log -> log.msg.startsWith("Invalid media projection")));
    }
}

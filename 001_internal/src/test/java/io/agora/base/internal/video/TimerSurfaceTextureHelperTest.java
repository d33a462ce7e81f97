package io.agora.base.internal.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import io.agora.base.VideoFrame;
import io.agora.rtc2.gl.EglBaseProvider;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the helper as ScreenCapture does: a 64x32 texture at 10 fps, frames drawn on its surface. */
@RunWith(RobolectricTestRunner.class)
public class TimerSurfaceTextureHelperTest {
    private final List<VideoFrame.TextureBuffer> frames = new CopyOnWriteArrayList<>();
    private final VideoSink sink = frame -> frames.add((VideoFrame.TextureBuffer) frame.getBuffer());
    private TimerSurfaceTextureHelper helper;

    @After
    public void tearDown() {
        helper.dispose();
    }

    private void start(boolean smoothCapture) {
        helper = TimerSurfaceTextureHelper.create("CaptureTest", smoothCapture,
                EglBaseProvider.instance().getLocalEglBaseContext());
        helper.setFrameRate(10);
        helper.setTextureSize(64, 32);
        helper.startListening(sink);
    }

    private void drawFrame() {
        Surface surface = new Surface(helper.getSurfaceTexture());
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        surface.release();
        advance(0);
    }

    private void advance(long ms) {
        shadowOf(helper.getHandler().getLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void drawnFramesReachSinkOnTheTimerAsOesFramesOfTextureSize() {
        start(false);
        drawFrame();
        assertEquals(0, frames.size());
        advance(100);
        assertEquals(1, frames.size());
        assertEquals(VideoFrame.TextureBuffer.Type.OES, frames.get(0).getType());
        assertEquals(64, frames.get(0).getWidth());
        assertEquals(32, frames.get(0).getHeight());
    }

    @Test
    public void stillSurfaceKeepsTheFrameRateOnlyWithSmoothCapture() {
        start(true);
        drawFrame();
        advance(400);
        assertEquals(4, frames.size());
        helper.dispose();

        frames.clear();
        start(false);
        drawFrame();
        advance(400);
        assertEquals(1, frames.size());
    }

    @Test
    public void startListeningTwiceThrows() {
        start(false);
        assertThrows(IllegalStateException.class, () -> helper.startListening(sink));
    }

    @Test
    public void displayInvalidIsToldOnceWhenNoFrameCameAfterSetTextureSize() {
        AtomicInteger told = new AtomicInteger();
        start(false);
        helper.setDisplayInvalidListerner(told::incrementAndGet);
        helper.setTextureSize(48, 24);
        advance(10_000);
        assertEquals(1, told.get());

        helper.setTextureSize(64, 32);
        drawFrame();
        advance(10_000);
        assertEquals(1, told.get());
    }

    @Test
    public void textureCopyGivesRgbBufferOfTheSameSize() {
        start(false);
        drawFrame();
        advance(100);
        AtomicReference<VideoFrame.TextureBuffer> copy = new AtomicReference<>();
        helper.getHandler().post(() -> copy.set(helper.textureCopy(frames.get(0))));
        advance(0);
        assertEquals(VideoFrame.TextureBuffer.Type.RGB, copy.get().getType());
        assertEquals(64, copy.get().getWidth());
        assertEquals(32, copy.get().getHeight());
    }

    @Test
    public void nothingIsDeliveredAfterStopListening() {
        start(true);
        drawFrame();
        helper.stopListening();
        advance(500);
        assertEquals(0, frames.size());
    }
}

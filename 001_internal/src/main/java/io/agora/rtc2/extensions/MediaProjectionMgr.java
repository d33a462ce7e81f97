package io.agora.rtc2.extensions;

import android.content.res.Configuration;
import android.content.Context;

/**
 * Holds the application context that screen capture reads; the caller hands it in first through
 * {@link #setContext(Context)}.
 */
public class MediaProjectionMgr {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /** What a screen capturer offers its caller. */
    public interface IScreenCapture {
        boolean startCaptureMaybeAsync();

        void changeCaptureFrameRate(int frameRate);

        void changeCaptureFormatAsync(int width, int height);

        void changeConfigurationAsync(Configuration newConfig);

        void stopCaptureAndBlockUntilStopped();

        void dispose();
    }
}

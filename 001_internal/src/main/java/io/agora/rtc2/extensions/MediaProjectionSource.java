package io.agora.rtc2.extensions;

import io.agora.base.internal.Logging;

public class MediaProjectionSource {
    public static void logD(String tag, String msg) {
        Logging.d(tag, msg);
    }
}

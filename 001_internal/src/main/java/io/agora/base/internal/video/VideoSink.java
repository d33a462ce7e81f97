package io.agora.base.internal.video;

import io.agora.base.VideoFrame;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}

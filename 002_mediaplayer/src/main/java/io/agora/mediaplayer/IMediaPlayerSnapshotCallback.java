package io.agora.mediaplayer;

import android.graphics.Bitmap;

import io.agora.base.internal.CalledByNative;

/**
 * Native code calls onSnapshot, so keep its name and signature unchanged.
 */
public interface IMediaPlayerSnapshotCallback {
    /** This callback delivers the snapshot
     * @param bitmap the captured snapshot
     */
    @CalledByNative
    void onSnapshot(Bitmap bitmap);
}

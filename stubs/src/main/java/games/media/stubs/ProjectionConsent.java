/*
 * Grants a MediaProjection with no user prompt, unlike Android, whose createScreenCaptureIntent
 * flow shows a consent dialog. The binder reports every capture capability and validity as true
 * and returns null from all other calls.
 */
package games.media.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's screen-capture consent, which Robolectric lacks: it hands the app a
 * MediaProjection as the system does once the user agrees, through
 * MediaProjectionManager.getMediaProjection(RESULT_OK, data), with a stand-in projection binder in
 * data that allows video and keeps the display flags it is given.
 */
public final class ProjectionConsent {
    private ProjectionConsent() {
    }

    public static MediaProjection grant(Context context) {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "canProjectAudio":
                        case "canProjectVideo":
                        case "canProjectSecureVideo":
                        case "isValid":
                            return true;
                        case "getTaskId":
                            return -1;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "StandInMediaProjection";
                        default:
                            return null;
                    }
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        Intent data = new Intent().putExtras(extras);
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.getMediaProjection(Activity.RESULT_OK, data);
    }
}

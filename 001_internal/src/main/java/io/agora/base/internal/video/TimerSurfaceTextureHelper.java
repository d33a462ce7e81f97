package io.agora.base.internal.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import io.agora.base.VideoFrame;
import io.agora.base.internal.Logging;
import io.agora.base.internal.ThreadUtils;

/**
 * Owns a SurfaceTexture on an OES texture, with its own thread and EGL context, and hands the
 * surface's frames to a sink on a timer at the set frame rate. With smoothCapture, a tick with no new
 * frame hands on the last frame again, so a still screen keeps the frame rate.
 */
public class TimerSurfaceTextureHelper {
    public interface DisplayInvalidListerner {
        void onDisplayInvalid();
    }

    private static final String TAG = "TimerSurfaceTextureHelper";
    /** With no frame this long after the last setTextureSize, the display counts as invalid. */
    private static final long DISPLAY_INVALID_TIMEOUT_MS = 3000;

    // Draws the OES texture, through its transform matrix, into the bound framebuffer.
    private static final String VERTEX_SHADER = "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "uniform mat4 tex_mat;\n"
            + "varying vec2 tc;\n"
            + "void main() {\n"
            + "  gl_Position = in_pos;\n"
            + "  tc = (tex_mat * in_tc).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 tc;\n"
            + "uniform samplerExternalOES tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, tc);\n"
            + "}\n";
    /** A full-screen quad as a triangle strip, each corner as x, y, s, t. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
    };

    private final Handler handler;
    private final boolean smoothCapture;
    private final EGLDisplay eglDisplay;
    private final EGLContext eglContext;
    private final EGLSurface eglSurface;
    private final int oesTextureId;
    private final SurfaceTexture surfaceTexture;
    private final float[] transformMatrix = new float[16];
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    // Made on the first textureCopy.
    private int copyProgram;
    private final int[] copyFramebuffer = new int[1];

    private volatile int frameRate = 15;
    private volatile int textureWidth;
    private volatile int textureHeight;
    private volatile VideoSink listener;
    private volatile DisplayInvalidListerner displayInvalidListener;
    private volatile boolean frameSinceTextureSize;
    // Read and written on the handler thread only.
    private boolean hasPendingFrame;
    private boolean hasFrame;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            VideoSink sink = listener;
            if (sink == null) {
                return;
            }
            handler.postDelayed(this, 1000 / frameRate);
            long timestampNs;
            if (hasPendingFrame) {
                hasPendingFrame = false;
                hasFrame = true;
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                timestampNs = surfaceTexture.getTimestamp();
            } else if (smoothCapture && hasFrame) {
                timestampNs = System.nanoTime();
            } else {
                return;
            }
            VideoFrame frame = new VideoFrame(new TextureBufferImpl(textureWidth, textureHeight,
                    VideoFrame.TextureBuffer.Type.OES, oesTextureId, transformMatrix.clone(), null), 0,
                    timestampNs);
            sink.onFrame(frame);
            frame.release();
        }
    };

    private final Runnable displayInvalidCheck = new Runnable() {
        @Override
        public void run() {
            DisplayInvalidListerner invalidListener = displayInvalidListener;
            if (listener != null && !frameSinceTextureSize && invalidListener != null) {
                Logging.w(TAG, "No frame within " + DISPLAY_INVALID_TIMEOUT_MS + " ms, display invalid.");
                invalidListener.onDisplayInvalid();
            }
        }
    };

    /**
     * Starts a thread of that name and makes the EGL context, the OES texture and the SurfaceTexture
     * on it.
     */
    public static TimerSurfaceTextureHelper create(final String threadName, final boolean smoothCapture,
                                                   final EGLContext sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        final TimerSurfaceTextureHelper[] helper = new TimerSurfaceTextureHelper[1];
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                helper[0] = new TimerSurfaceTextureHelper(handler, smoothCapture, sharedContext);
            }
        });
        return helper[0];
    }

    private TimerSurfaceTextureHelper(Handler handler, boolean smoothCapture, EGLContext sharedContext) {
        this.handler = handler;
        this.smoothCapture = smoothCapture;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] values = new int[2];
        EGL14.eglInitialize(eglDisplay, values, 0, values, 1);
        // The shared context's own config, so that both share textures.
        EGL14.eglQueryContext(eglDisplay, sharedContext, EGL14.EGL_CONFIG_ID, values, 0);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, new int[]{EGL14.EGL_CONFIG_ID, values[0], EGL14.EGL_NONE}, 0,
                configs, 0, 1, values, 1);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
        oesTextureId = generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                hasPendingFrame = true;
                frameSinceTextureSize = true;
            }
        }, handler);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /** Sets the size of the surface's buffers and of the frames, and restarts the display-invalid wait. */
    public void setTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        surfaceTexture.setDefaultBufferSize(width, height);
        frameSinceTextureSize = false;
        handler.removeCallbacks(displayInvalidCheck);
        handler.postDelayed(displayInvalidCheck, DISPLAY_INVALID_TIMEOUT_MS);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    public void startListening(VideoSink sink) {
        if (listener != null) {
            throw new IllegalStateException("TimerSurfaceTextureHelper listener has already been set.");
        }
        listener = sink;
        handler.postDelayed(tick, 1000 / frameRate);
    }

    /** Stops the ticks and drops the sink; no frame reaches it once this returns. */
    public void stopListening() {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                listener = null;
                handler.removeCallbacks(tick);
            }
        });
    }

    public void setDisplayInvalidListerner(DisplayInvalidListerner listener) {
        displayInvalidListener = listener;
    }

    /**
     * Draws the OES texture into a new RGB texture of the same size; call it on the helper's thread.
     * The copy's release deletes that texture. Returns null when GL reports an error.
     */
    public VideoFrame.TextureBuffer textureCopy(VideoFrame.TextureBuffer buffer) {
        final int width = buffer.getWidth();
        final int height = buffer.getHeight();
        if (copyProgram == 0) {
            copyProgram = GLES20.glCreateProgram();
            attachShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            attachShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            GLES20.glLinkProgram(copyProgram);
            GLES20.glGenFramebuffers(1, copyFramebuffer, 0);
        }
        final int[] texture = {generateTexture(GLES20.GL_TEXTURE_2D)};
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, copyFramebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(copyProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, buffer.getTextureId());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(copyProgram, "tex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(copyProgram, "tex_mat"), 1, false,
                buffer.getTransformMatrix(), 0);
        int position = GLES20.glGetAttribLocation(copyProgram, "in_pos");
        int texCoord = GLES20.glGetAttribLocation(copyProgram, "in_tc");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad.position(0));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad.position(2));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logging.e(TAG, "textureCopy failed, GL error: " + error);
            GLES20.glDeleteTextures(1, texture, 0);
            return null;
        }
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        return new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB, texture[0], identity,
                new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                GLES20.glDeleteTextures(1, texture, 0);
                            }
                        });
                    }
                });
    }

    /** Releases the SurfaceTexture, the textures and the EGL context on the thread, then ends it. */
    public void dispose() {
        listener = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(tick);
                handler.removeCallbacks(displayInvalidCheck);
                surfaceTexture.release();
                GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
                if (copyProgram != 0) {
                    GLES20.glDeleteProgram(copyProgram);
                    GLES20.glDeleteFramebuffers(1, copyFramebuffer, 0);
                }
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                handler.getLooper().quit();
            }
        });
    }

    private void attachShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(copyProgram, shader);
        GLES20.glDeleteShader(shader);
    }

    private static int generateTexture(int target) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(target, texture[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }
}

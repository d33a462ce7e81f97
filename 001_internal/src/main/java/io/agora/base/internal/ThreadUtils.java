package io.agora.base.internal;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    /**
     * Runs {@code runner} on the handler's thread ahead of queued work and returns once it has run.
     * On that thread already, it runs at once. Interrupts are waited through and restored after.
     */
    public static void invokeAtFrontUninterruptibly(final Handler handler, final Runnable runner) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runner.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    runner.run();
                } finally {
                    done.countDown();
                }
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}

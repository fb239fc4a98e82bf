/*
 * Hands out RunnableQueue views onto a single background HandlerThread. Every queue made by
 * newQueue shares that one thread, so work from all of them runs one task at a time.
 */
package fi.selbenix.common.async;

import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.interfaces.RunnableQueue;

/**
 * Runs posted work on a thread of its own, started when this is made.
 */
public class RunnableHandlerQueue {
    private final HandlerThread mThread;

    public RunnableHandlerQueue() {
        mThread = new HandlerThread("RunnableHandlerQueue");
        // The thread is started here so that getLooper in newQueue has a looper to return; this
        // class never quits it.
        mThread.start();
    }

    public RunnableQueue newQueue() {
        final Handler handler = new Handler(mThread.getLooper());
        return new RunnableQueue() {
            @Override
            public void post(Runnable runnable) {
                handler.post(runnable);
            }

            @Override
            public void postDelayed(long delayMillis, Runnable runnable) {
                // Handler takes the delay as its second argument, the reverse of RunnableQueue.
                handler.postDelayed(runnable, delayMillis);
            }
        };
    }
}

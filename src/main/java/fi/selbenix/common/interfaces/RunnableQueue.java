package fi.selbenix.common.interfaces;

/**
 * A queue that runs posted work in order, on the thread behind it.
 */
public interface RunnableQueue {
    void post(Runnable runnable);

    void postDelayed(long delayMillis, Runnable runnable);
}

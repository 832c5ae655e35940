/*
 * Builds pool threads named from a base name plus a running counter. Each thread sets its own
 * scheduling priority through android.os.Process when it starts, then runs the wrapped Runnable.
 */
package com.motorola.blur.util.concurrent;

import java.util.concurrent.ThreadFactory;

public class BlurThreadFactory implements ThreadFactory {
    private final String mName;
    private int mCounter;
    private final int mPriority;

    public BlurThreadFactory(String name, int priority) {
        mCounter = 0;
        this.mName = name;
        this.mPriority = priority;
    }

    /**
     * Synchronized so concurrent calls never share a counter value. With name "io", threads come
     * out as io-0, io-1, io-2.
     */
    @Override // java.util.concurrent.ThreadFactory
    public synchronized Thread newThread(Runnable r) {
        BlurPooledThread blurPooledThread = new BlurPooledThread(r, this.mName + "-" + this.mCounter, this.mPriority);
        int next = this.mCounter + 1;
        this.mCounter = next;
        return blurPooledThread;
    }

    public static final class BlurPooledThread extends Thread {
        private final int mPriority;

        BlurPooledThread(Runnable r, String name, int priority) {
            super(r, name);
            this.mPriority = priority;
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            // The priority is applied inside run because setThreadPriority acts on the calling
            // thread, so it has to execute on the new thread itself.
            android.os.Process.setThreadPriority(this.mPriority);
            super.run();
        }
    }
}

package ru.seltevo.common.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named name-1, name-2, ... in the given group with the given handler;
 * a null group or handler means the default.
 */
public class WorkerThreadFactory implements ThreadFactory {
    private final String name;
    private final ThreadGroup group;
    private final Thread.UncaughtExceptionHandler handler;
    private final AtomicInteger count = new AtomicInteger();

    public WorkerThreadFactory(String name, ThreadGroup group, Thread.UncaughtExceptionHandler handler) {
        this.name = name;
        this.group = group;
        this.handler = handler;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(group, r, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(handler);
        return thread;
    }
}

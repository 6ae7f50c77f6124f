package ru.seltevo.common.worker;

/**
 * Context of the work a thread is doing, kept per thread: set it before the work, read it with
 * get() anywhere inside, and set the previous one back after.
 */
public class ThreadContext {
    private static final ThreadLocal<ThreadContext> current = new ThreadLocal<ThreadContext>();

    /**
     * @return the current thread's context, null when none is set
     */
    public static ThreadContext get() {
        return current.get();
    }

    /**
     * Sets the current thread's context; null removes it.
     */
    public static void set(ThreadContext context) {
        if (context == null) {
            current.remove();
        } else {
            current.set(context);
        }
    }
}

/*
 * Serializes tasks over an executor. Each command is wrapped in a TaskRunnable and queued in
 * tasks, and the head of the queue is dispatched only when current is null. The wrapper runs the
 * command and then calls scheduleNext from a finally block, so the next task is polled only after
 * the previous one has finished or thrown. Every change to the queue and to current happens under
 * lock.
 */
package app.background;

import io.sentry.p2_2;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one after another on the wrapped executor.
 */
public final class SerialExecutor implements Executor {
    public final int mode;
    public final Object lock;
    public final ArrayDeque tasks;
    public final Executor executor;
    /**
     * Holds the task last handed to executor; null means idle, so the next submission starts at
     * once.
     */
    public Runnable current;

    public SerialExecutor(Executor executor, int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.lock = new Object();
            this.tasks = new ArrayDeque();
            this.executor = executor;
            return;
        }
        p2_2.k(executor, "executor");
        this.executor = executor;
        this.tasks = new ArrayDeque();
        this.lock = new Object();
    }

    private void schedule(final Runnable command) {
        p2_2.k(command, "command");
        synchronized (this.lock) {
            this.tasks.offer(new TaskRunnable(this, command));
            // While a task is running, its finally call to scheduleNext picks this one up later.
            if (this.current == null) {
                this.scheduleNext();
            }
        }
    }

    private final void executeNext() {
        synchronized (this.lock) {
            Runnable target = (Runnable) this.tasks.poll();
            // Polling an empty queue stores null, which puts the executor back into the idle
            // state.
            this.current = target;
            if (target != null) {
                this.executor.execute(target);
            }
        }
    }

    public final void scheduleNext() {
        // Both branches poll and dispatch in the same way.
        if (this.mode != 0) {
            this.executeNext();
        } else {
            synchronized (this.lock) {
                Runnable target = (Runnable) this.tasks.poll();
                this.current = target;
                if (target != null) {
                    this.executor.execute(target);
                }
            }
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0:
                synchronized (this.lock) {
                    this.tasks.add(new TaskRunnable(this, 0, runnable));
                    if (this.current == null) {
                        this.scheduleNext();
                    }
                    return;
                }
            default:
                this.schedule(runnable);
                return;
        }
    }
}

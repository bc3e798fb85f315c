/*
 * Runs each task by a strategy fixed by mode: 0 starts a new thread per task, 2 posts the task to
 * the main thread through AppTaskExecutor, and any other value runs it synchronously on the
 * caller.
 */
package app.background;

import arch.AppTaskExecutor;

import java.util.concurrent.Executor;

public final class ThreadExecutor implements Executor {
    public final int mode;

    @Override
    public final void execute(Runnable runnable) {
        switch (mode) {
            case 0:
                new Thread(runnable).start();
                return;
            case 2:
                AppTaskExecutor.getInstance().postToMainThread(runnable);
                return;
            default:
                runnable.run();
                return;
        }
    }

    public ThreadExecutor(int mode) {
        this.mode = mode;
    }
}

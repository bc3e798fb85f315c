/*
 * Makes threads that all share one fixed name and one daemon flag.
 */
package app.concurrent;

import io.sentry.p2_2;

import java.util.concurrent.ThreadFactory;

public final class NamedDaemonThreadFactory implements ThreadFactory {
    public final String name;

    public final boolean daemon;

    @Override
    public final Thread newThread(Runnable runnable) {
        String $name = name;
        p2_2.k($name, "$name");
        Thread th = new Thread(runnable, $name);
        // Daemon threads do not keep the JVM running once the other threads finish.
        th.setDaemon(daemon);
        return th;
    }

    public NamedDaemonThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }
}

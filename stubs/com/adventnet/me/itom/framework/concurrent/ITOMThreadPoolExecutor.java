/*
 * Stand-in for the framework's named thread pool: a fixed-size ThreadPoolExecutor whose daemon
 * threads are named after the pool.
 */
package com.adventnet.me.itom.framework.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ITOMThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Core and maximum size are both poolSize. Threads are named NAME-1, NAME-2 and so on.
     */
    public ITOMThreadPoolExecutor(String name, int poolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue) {
        super(poolSize, poolSize, keepAliveTime, unit, queue, new NamedThreadFactory(name));
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}

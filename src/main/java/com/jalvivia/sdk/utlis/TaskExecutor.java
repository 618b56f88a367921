/*
 * Runs Runnable tasks on one shared static ThreadPoolExecutor, naming its threads with a counter,
 * and can withdraw a task that is still waiting in the queue.
 */
package com.jalvivia.sdk.utlis;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务处理帮助类
 */
public class TaskExecutor {

    /**
     * 用线程池
     */
    private static int corePoolSize = 5;// 核心线程池数量，表示能够同时执行的任务数量
    private static int maximumPoolSize = 100;// 最大线程池数量，表示线程池所能容纳执行的任务数量
    /**
     * The pool is built with TimeUnit.SECONDS, so idle threads above the 5 core ones live 10000
     * seconds.
     */
    private static int keepAliveTime = 10 * 1000;// 线程池中超过corePoolSize数目的空闲线程最大存活时间
    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);// 任务队列
    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger();
        @Override
        public Thread newThread(Runnable r) {
            // Names run "myThreadPool thread:0", ":1" and so on, because one factory and one
            // counter serve the whole pool.
            return new Thread(r, "myThreadPool thread:" + threadCount.getAndIncrement());
        }
    };
    // 创建线程池
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue, threadFactory);


    public static void execute(Runnable r) {
        // The first 5 concurrent tasks get core threads and the next 10 wait in the queue. Tasks
        // 16 to 110 get extra threads, and any task beyond that makes the default abort policy
        // throw RejectedExecutionException here.
        executor.execute(r);
    }

    /**
     * Drops a task that is still waiting in the queue; a running one goes on.
     */
    public static void cancel(Runnable r) {
        // The task must be the same Runnable instance that was passed to execute; the boolean
        // result of remove is ignored.
        executor.remove(r);
    }
}

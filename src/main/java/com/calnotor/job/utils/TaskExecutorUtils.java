/*
 * Builds named Spring thread pools sized from calnotor.job properties and keeps them in a shared
 * static map, so a later caller can poll a pool by name until all its submitted tasks have
 * completed. Spring injects the properties through the instance setters into static fields, so
 * this component must be initialized before createSimpleExecutor runs. createSimpleExecutor
 * registers each pool, and checkTaskIsOver looks it up and waits on it.
 */
package com.calnotor.job.utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class TaskExecutorUtils {
    /**
     * These fields are static so the static factory can read them; each stays 0 until Spring calls
     * the matching setter.
     */
    private static int corePoolSize ;
    private static int maxPoolSize ;
    private static int queueCapacity ;
    private static int keepAliveSeconds ;

    public int getCorePoolSize() {
        return corePoolSize;
    }
    /**
     * Each setter falls back to its default when the property is absent: 20 core threads, 50
     * maximum, a queue of 10000 and 300 seconds keep-alive.
     */
    @Value("${calnotor.job.corePoolSize:20}")
    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }
    @Value("${calnotor.job.maxPoolSize:50}")
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    @Value("${calnotor.job.queueCapacity:10000}")
    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    @Value("${calnotor.job.keepAliveSeconds:300}")
    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    /**
     * Keyed by executor name and shared by every caller; an entry stays until the same name is
     * registered again.
     */
    public static ConcurrentHashMap<String,ThreadPoolTaskExecutor> threadPoolMap = new ConcurrentHashMap();
    /**
     * 为每一个名称创建一个ThreadPoolTaskExecutor并登记到threadPoolMap，
     * 这样就可以通过checkTaskIsOver获取到该线程池中任务执行的状态。
     */
    public static Executor createSimpleExecutor(String executorName) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(corePoolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setThreadNamePrefix(executorName + "-");
        // Threads beyond the core count start only once the queue is full; when all maxPoolSize
        // threads are busy as well, the submitting thread runs the task itself.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.setQueueCapacity(queueCapacity);
        executor.setKeepAliveSeconds(keepAliveSeconds);
        executor.initialize();

        // Reusing a name replaces the earlier executor; it runs what it already holds, then its threads end.
        ThreadPoolTaskExecutor replaced = threadPoolMap.put(executorName,executor);
        if (replaced != null) {
            replaced.getThreadPoolExecutor().shutdown();
        }
        return executor;
    }

    public static boolean checkTaskIsOver(String executorName, int overtime_minute) throws Exception {
        // This is computed in int before widening, so overtime_minute must stay at or below 35791.
        // A value below zero skips the loop and returns false; zero checks once.
        long overtime = overtime_minute * 60 * 1000;
        long waittime = 0;
        long taskCount = 0;
        long completedTaskCount = 0;
        long activeCount = 0;
        long queueSize = 0;
        // 是否完毕
        boolean ibOver = false;

        // An unregistered name yields null, and the first pass of the loop then throws
        // NullPointerException.
        ThreadPoolTaskExecutor taskExecutor = threadPoolMap.get(executorName);
        while (waittime <= overtime && !ibOver) {
            ThreadPoolExecutor threadPoolExecutor = taskExecutor.getThreadPoolExecutor();
            String threadNamePrefix = taskExecutor.getThreadNamePrefix();
            taskCount = threadPoolExecutor.getTaskCount();
            completedTaskCount = threadPoolExecutor.getCompletedTaskCount();
            activeCount = threadPoolExecutor.getActiveCount();
            queueSize = threadPoolExecutor.getQueue().size();
            FutureJobLog.log("threadNamePrefix=>{}, taskCount=>{}, completedTaskCount=>{}, activeCount=>{}, queueSize=>{}", threadNamePrefix, taskCount, completedTaskCount, activeCount, queueSize);
            FutureJobLog.log("已经等待[{}]", waittime);
            // Both counts cover every task ever submitted, so a pool that never received a task
            // ends the wait at the first check; the JDK documents both values as approximate.
            if (completedTaskCount == taskCount) {
                ibOver = true;
                continue;
            }
            waittime = waittime + 60 * 1000;
            // The pool is polled once a minute. For example, with 5 minutes it checks at 0 through
            // 5 minutes, then returns false.
            if (waittime <= overtime) {
                Thread.sleep(60 * 1000);
            }
        }
        // False means tasks were still outstanding at the last check, or overtime_minute was
        // negative.
        return ibOver;
    }
}

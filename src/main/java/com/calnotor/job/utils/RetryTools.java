/*
 * Retries a callback with growing, jittered pauses. doRetry calls func up to times times and
 * treats a negative return or an exception as a failure, sleeping through sleep(i) after each one.
 * It returns the first non-negative result. When every attempt fails, it logs and throws
 * ServiceException 5000 carrying the last error.
 */
package com.calnotor.job.utils;

import com.calnotor.ocp.common.exception.ServiceException;

public class RetryTools {

    public static int retry[] = { 100, 200, 400,600, 1200,1800,2400 };
    public static int doRetry(int times,String logkey,Retry func) {
        boolean ibok = false;
        String lastErrorMsg = "" ;
        int rtn = 0;
        //重试
        for(int i=0; i<times; i++) {
            try {
                rtn = func.doRetry();
                if (rtn < 0) {
                    sleep(i);
                    FutureJobLog.log("{}:开始重试[{}]次,错误号:[{}]",logkey,i,rtn);
                    lastErrorMsg = "错误号:"+rtn;
                    continue;
                }
            } catch (Exception e) {
                sleep(i);
                FutureJobLog.log("{}:开始重试[{}]次,错误信息:[{}]",logkey,i,e.getMessage() );
                lastErrorMsg = e.getMessage();
                continue;
            }
            ibok = true;
            break;
        }
        if(!ibok) {
            FutureJobLog.log("{}:重试[{}]次,仍然失败,最后错误信息:[{}]",logkey,times,lastErrorMsg);
            throw new ServiceException("5000", "{0}:重试[{1}]次,仍然失败,最后错误信息:[{2}]", new Object[]{logkey,times,lastErrorMsg});
        }
        return rtn;
    }
    public static int sleep(int i) {
        int sleeps = 0 ;
        // The pause is retry[i] milliseconds, capped at the last entry, plus 0 to 99 ms of jitter.
        // For example, i=2 gives 400 to 499 ms and i=9 gives 2400 to 2499 ms.
        if(i < retry.length) {
            sleeps = retry[i];
        }else {
            sleeps = retry[retry.length -1];
        }
        double d = Math.random();
        int w = (int) (d * 100);
        sleeps = sleeps + w;
        try {
            Thread.sleep(sleeps);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return sleeps;
    }
    public static interface Retry{
        public int doRetry();
    }
}

/*
 * Sends every job log message to the local slf4j logger at info level. When a Spring bean named
 * joblog exists, the same pattern and arguments also go to that JobLogAdapter.
 */
package com.calnotor.job.utils;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureJobLog {
    static final Logger logger = LoggerFactory.getLogger(FutureJobLog.class);
    public static void log(String appendLogPattern, Object... appendLogArguments){

        logger.info(appendLogPattern, appendLogArguments);

        // 未注册joblog时只写本地日志
        if(SpringBeanFactory.containsBean("joblog")) {
            JobLogAdapter log = SpringBeanFactory.getBean("joblog", JobLogAdapter.class);
            if(log!=null)
                log.log(appendLogPattern,appendLogArguments);

        }
    }
}

/*
 * The sink FutureJobLog forwards each message to when it is registered as joblog.
 */
package com.calnotor.job.utils;

public interface JobLogAdapter {
    public void log(String appendLogPattern, Object... appendLogArguments);
}

/*
 * Converts a ReturnBiz result into the caller-chosen type clazz.
 */
package com.calnotor.job.utils;

import com.calnotor.biz.model.ReturnBiz;

public interface ReturnWrapper {
    public <T> T wrapperRetrun(ReturnBiz rtn, Class<T> clazz);
}

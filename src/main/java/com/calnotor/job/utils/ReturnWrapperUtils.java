/*
 * Converts a ReturnBiz through the Spring bean named ReturnWrapper. A null bean lookup ends in a
 * RuntimeException instead of returning the raw result.
 */
package com.calnotor.job.utils;

import com.calnotor.biz.model.ReturnBiz;
import com.calnotor.ocp.common.util.SpringBeanFactory;

public class ReturnWrapperUtils {
    public static <T> T wrapperRetrun(ReturnBiz rtn, Class<T> clazz){
        ReturnWrapper rw = SpringBeanFactory.getBean("ReturnWrapper",ReturnWrapper.class);
        if(rw != null){
            return rw.wrapperRetrun(rtn,clazz);
        }else {
            throw new RuntimeException("没有定义返回转换器,请检查");
        }
    }
}

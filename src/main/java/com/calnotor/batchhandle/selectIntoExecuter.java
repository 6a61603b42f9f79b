/*
 * Runs a job that needs only an initializer and a writer. Both are looked up from params, init
 * runs first, and then the writer is called once with a single empty row. Each step is timed and
 * logged through FutureJobLog. No reader or processor runs, and the custProcessor argument is not
 * used.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataExecutor;
import com.calnotor.batch.DataInitor;
import com.calnotor.batch.DataProcessor;
import com.calnotor.batch.DataWriter;
import com.calnotor.biz.model.ReturnBiz;
import com.calnotor.job.utils.FutureJobLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("selectinto")
public class selectIntoExecuter extends AbstractExecutor implements DataExecutor {
    @Override
    public ReturnBiz<String> execute(JSONObject params, DataProcessor custProcessor) throws Exception {
        DataWriter writer = getDataWriter(params);
        DataInitor initor = getDataIniter(params);
        //step1:执行初始化
        long start_time = System.currentTimeMillis();
        FutureJobLog.log("开始执行:{},obj:{},\r\n para:{}","开始执行初始化",initor.getClass().toString(),params);
        initor.init(params);
        long end_time = System.currentTimeMillis();
        FutureJobLog.log("执行{}完毕:耗时{}","初始化",end_time - start_time);

        //step2:写入数据,只传一条空记录
        start_time = System.currentTimeMillis();

        FutureJobLog.log("开始执行:{},obj:{},\r\n para:{}","写入数据",writer.getClass().toString(),params);
        List<Map<String,Object>> items = new ArrayList<>();
        // The single empty map gives the writer one record to act on even though nothing is read.
        items.add(new HashMap<>());
        writer.write(items, params,false);

        end_time = System.currentTimeMillis();
        FutureJobLog.log("执行:{}完毕,耗时{}","转换并写入数据",end_time - start_time);

        return ReturnBiz.SUCCESS;
    }

    @Override
    public ReturnBiz<String> execute(JSONObject params) throws Exception {
        // Same as calling the two-argument form with a null processor.
        return execute(params,null);
    }
}

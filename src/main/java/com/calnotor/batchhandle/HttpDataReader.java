/*
 * Reads a batch of records by posting a JSON body to the URL held in read_db and pulling a list
 * out of the JSON response. read builds the body with getPostParaData and sends it through
 * doPostData. It then parses the response data as a JSON object, and getResponseData picks the
 * field named by datakey.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataReader;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Http数据读取器
 *
 */
@Component("httpDataReader")
public class HttpDataReader implements DataReader {

    @Override
    public List<Map<String, Object>> read(JSONObject config) throws Exception {
        String url = config.getString("read_db");
        if (url == null || url.equals("")) {
            FutureJobLog.log("没有设置读取数据的url");
            throw new RuntimeException("没有设置读取数据的url");
        }
        // 首先取得url的请求参数
        JSONObject postpara = getPostParaData(config);
        //发起http请求
        ServiceResponse res = doPostData(postpara, url);
        //解析正文为数据
        if(res.getData() == null) {
            FutureJobLog.log("没有从url[{}],参数[{}]中读到的数据为空", url, postpara);
            throw new RuntimeException("读到的数据为空");
        }
        // The string form of the response data must be a JSON object, or the cast fails.
        JSONObject ResponseData = (JSONObject) JSONObject.parse(res.getData().toString());
        return getResponseData(ResponseData, config);
    }

    private List<Map<String, Object>> getResponseData(JSONObject responseData, JSONObject config) {
        String dataKey = config.getString("datakey");
        if(dataKey == null) {
            FutureJobLog.log("参数[{}]中 datakey 未定义", config);
            throw new RuntimeException("datakey 未定义");
        }
        // A JSON object becomes a one-element list and a JSON array is returned as it is. Any
        // other type, including null from a missing key, is an error. For example, datakey "rows"
        // with {"rows":[{..},{..}]} yields two maps.
        Object data = responseData.get(dataKey);
        if(data instanceof JSONObject) {
            List<Map<String, Object>> rtn = new ArrayList<>();
            rtn.add((Map<String, Object>)data);
            return rtn;
        }
        if(data instanceof JSONArray) {
            return (List<Map<String, Object>>)data;
        }
        FutureJobLog.log("读取返回数据错误,格式不正确:[{}]", data);
        throw new RuntimeException("读取返回数据错误,格式不正确");
    }

    //用公司封装的内部接口
    private ServiceResponse doPostData(JSONObject postpara, String post_url) throws Exception {
        // ent_id from the body goes into the session, defaulting to 0. A non-empty restobj picks
        // which RestClientUtils client sends the request, defaulting to "RestUtils".
        ServiceSession session = new ServiceSession();
        if (postpara.containsKey("ent_id")) {
            session.setEnt_id(postpara.getLongValue("ent_id"));
        } else {
            session.setEnt_id(0L);
        }
        String restobj = "RestUtils";
        if (postpara.containsKey("restobj") && !StringUtils.isEmpty(postpara.getString("restobj"))) {
            restobj = postpara.getString("restobj");
        }
        return RestClientUtils.getRestUtils(restobj).sendRequest(session, post_url, postpara.toString());
    }


    /**
     * Without read_para, the whole job config, including read_db and datakey, is posted as the
     * body. Otherwise read_para is parsed as the JSON body and the config itself is not sent.
     */
    private JSONObject getPostParaData(JSONObject config) {
        String read_para = config.getString("read_para");
        if (read_para == null) {
            return config;
        }
        return JSONObject.parseObject(read_para);
    }

}

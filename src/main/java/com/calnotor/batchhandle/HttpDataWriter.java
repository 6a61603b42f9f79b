/*
 * Sends each item to the HTTP endpoint named in writer_db, one POST per item in list order. For
 * each item, getPostParaData merges a fresh uuid, the job config and the item into one parameter
 * set and, if present, fills the writer_para JSON template from it. doPostData then posts the
 * result through a RestClientUtils client and logs the elapsed time and the response data.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataWriter;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Http数据写入器
 *
 */
@Component("HttpDataWriter")
public class HttpDataWriter
        implements DataWriter {
    @Override
    public Map<String, Object> write(List<Map<String, Object>> items, JSONObject config, boolean ibBatch)
            throws Exception {
        String post_url = config.getString("writer_db");
        if (post_url == null || post_url.equals("")) {
            FutureJobLog.log("没有设置postdata的url");
            throw new RuntimeException("没有设置postdata的url");
        }
        // 发送http请求
        for (Map<String, Object> item : items) { // 首先取得item的请求参数
            JSONObject postpara = getPostParaData(item, config);
            //调用外部接口
            doPostData(postpara, post_url);
        }
        // Responses are only logged; nothing is returned to the caller.
        return null;
    }

    // 生成url中的API请求参数
    private JSONObject getPostParaData(Map<String, Object> map, JSONObject config) {
        //产生一个UUID
        config.put("uuid", UniqueID.getUniqueID());
        String writer_para = config.getString("writer_para");
        JSONObject para = (JSONObject)config.clone();
        para.putAll(map);
        if(writer_para == null || writer_para.isEmpty()){
            return para;
        }
        // Each "#key" in the template is replaced by that key's value, skipping null values and
        // writer_para itself. For example, template {"no":"#orderNo"} with orderNo A1 gives
        // {"no":"A1"}. Keys are applied in map order and each is used as a regex, so key id can
        // also rewrite part of "#idx".
        for (String key : para.keySet()) {
            if (key.equalsIgnoreCase("writer_para") || para.getString(key) == null) {
                continue;
            }
            String replaceKey = "#" + key;
            // quoteReplacement keeps $ and \ in values literal. The filled template must still
            // parse as a JSON object.
            writer_para = writer_para.replaceAll(replaceKey, Matcher.quoteReplacement(para.getString(key)));
        }
        return JSONObject.parseObject(writer_para);
    }

    //用公司封装的内部接口
    private ServiceResponse doPostData(JSONObject postpara, String post_url) throws Exception {
        // Uses the same session and client selection as the reader: ent_id defaults to 0 and
        // restobj to "RestUtils".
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
        ServiceResponse res = RestClientUtils.getRestUtils(restobj).sendRequest(session, post_url, postpara.toString());
        FutureJobLog.log("耗时:{},返回信息:{}", res.getElapsed(), res.getData());
        return res;
    }

}

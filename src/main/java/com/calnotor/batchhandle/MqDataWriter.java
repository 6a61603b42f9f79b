/*
 * Sends each batch item as one message to the topic named by writer_db. For every item, config and
 * item are merged, optionally rendered through the writer_para template, and passed to
 * TaskProducer with a tenant taken from ent_id and a message key chosen by keycol. Items are sent
 * in order, and the first failing template parse or send stops the loop; write itself returns
 * null.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataWriter;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("MqDataWriter")
public class MqDataWriter implements DataWriter {
    @Override
    public Map<String, Object> write(List<Map<String, Object>> items, JSONObject config, boolean ibBatch) throws Exception {
        //mq的topic
        String topic = config.getString("writer_db");
        // 判断topic不能为空
        if (topic == null || topic.equals("")) {
            FutureJobLog.log("没有设置postdata的topic");
            throw new RuntimeException("没有设置postdata的topic");
        }
        for (Map<String, Object> item : items) {
            JSONObject postpara = getPostParaData(item, config);
            doPostData(postpara, topic);
        }
        return null;
    }

    /**
     * Returns defVal when config is null, lacks key, or maps key to null; otherwise returns the
     * value as a string.
     */
    private String getConfig(JSONObject config, String key, String defVal) {
        if (config == null) {
            return defVal;
        }
        if (!config.containsKey(key)) {
            return defVal;
        }
        if (config.getString(key) == null) {
            return defVal;
        }
        return config.getString(key);
    }


    private void doPostData(JSONObject postpara, String topic) {
        // 判断租户
        String ent_id = postpara.getString("ent_id");
        // A blank tenant falls back to "0" so Long.valueOf has a value to parse.
        if (StringUtils.isEmpty(ent_id)) {
            ent_id = "0";
        }
        // keycol names the field that holds the message key, defaulting to the field keyvalue; if
        // that field is empty, a generated unique id is used instead.
        String keyCol = getConfig(postpara, "keycol", "keyvalue");
        String keyValue = postpara.getString(keyCol);
        if (StringUtils.isEmpty(keyValue)) {
            keyValue = String.valueOf(UniqueID.getUniqueID());
        }
        //发送数据
        FutureJobLog.log("发送消息-->topic:[{}],msg:[{}]", topic, postpara);
        int rtn = TaskProducer.produce(Long.valueOf(ent_id), topic, "jobs", keyValue, postpara);
        FutureJobLog.log("发送消息-->topic:[{}],rtn[{}],msg:[{}]", topic, rtn, postpara);
    }

    private JSONObject getPostParaData(Map<String, Object> item, JSONObject config) {
        //得到post pada参数
        String writer_para = config.getString("writer_para");
        // Item fields are laid over a clone of config, so an item key overrides a config key of
        // the same name while config keeps its own entries.
        JSONObject para = (JSONObject) config.clone();
        para.putAll(item);
        //是否配置了参数
        if (!StringUtils.isEmpty(writer_para)) {
            // 替换#key占位符
            for (String key : para.keySet()) {
                // 跳过自身(值已经在para中)及空值(如首次执行时的lastbiztime)
                if (key.equalsIgnoreCase("writer_para") || para.getString(key) == null) {
                    continue;
                }
                String replaceKey = "#" + key;
                // replaceAll reads "#key" as a regex pattern, while quoteReplacement keeps $ and \
                // in the value literal. Example: writer_para {"e":"#ent_id"} with ent_id 7 becomes
                // {"e":"7"} before parsing.
                writer_para = writer_para.replaceAll(replaceKey, Matcher.quoteReplacement(para.getString(key)));
            }
            return JSONObject.parseObject(writer_para);

        } else {
            // Without a template, the whole merged map, config entries included, is sent as the
            // message.
            return para;
        }
    }

}

/*
 * Looks up a display name and level codes in mdmDict for each code column listed in the step's
 * mdmmap JSON, writing them into the same item, which is changed in place and returned. Level
 * codes from all configured columns are also gathered into two strings, levelname and levelvalue,
 * which are put on the item afterwards.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataProcessor;
import com.calnotor.job.utils.JobPara;
import com.calnotor.ocp.common.dict.DictService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("mdmmap")
public class MdmMapDataProcessor implements DataProcessor {
    /**
     * Dictionary service that supplies both the name lookup and the level-code lookup for each
     * configured column.
     */
    @Autowired
    @Qualifier("mdmdictsrv")
    DictService mdmDict;

    /**
     * Reads the mdmmap step parameter from the process section of the config.
     */
    @Autowired
    JobPara jobPara;

    /**
     * {
     * "brand_id"：{"namecol":"brand_name","mdmtype":"TYPE_BRAND" , "jygscol":"jygs"},
     * }
     */
    @Override
    public Map<String, Object> process(List<Map<String, Object>> allData, Map<String, Object> item, JSONObject config) throws Exception {
        String mdmMap = jobPara.getStepParaStr(config, "process", "mdmmap", "");
        JSONObject mdmconfig = JSONObject.parseObject(mdmMap);

        String mdmLevelColName = "";
        String mdmLevelValues = "";
        //处理所有的层级编码
        for (String itemCol : mdmconfig.keySet()) {
            JSONObject itemConfig = mdmconfig.getJSONObject(itemCol);
            String mdmtype = itemConfig.getString("mdmtype");
            String nameCol = itemConfig.getString("namecol");
            String jygsCol = itemConfig.getString("jygscol");
            String name = "";

            //层级编码
            Map<String, Object> level = new HashMap<>();

            // Lookups run only when both the code column and its jygscol column hold values;
            // otherwise name stays "" and level stays empty, so putAll adds nothing. When they do
            // run, ent_id must be present in the item and numeric, or Long.valueOf throws.
            if (item.get(itemCol) != null && item.get(jygsCol) != null) {
                long ent_id = Long.valueOf(String.valueOf(item.get("ent_id")));
                name = mdmDict.getDictName(ent_id, mdmtype, item.get(jygsCol).toString(), item.get(itemCol).toString());
                //根据商品旧编码，查询商品层级编码
                level = mdmDict.getLevelCodeName(ent_id, item.get(jygsCol).toString(), item.get(itemCol).toString(), mdmtype);

                if (!level.isEmpty()) {
                    for (String key : level.keySet()) {
                        // Keys and values build up across all configured columns, not per column,
                        // each with a leading separator that the assembly step trims.
                        mdmLevelColName += "," + key;
                        mdmLevelValues += "','" + level.get(key).toString();
                    }
                }
            }
            item.put(nameCol, name);
            item.putAll(level);
        }

        //拼装层级编码
        if (mdmLevelColName.length() >= 1) {
            // Example: levels {a:1, b:2} give names ",a,b" and values "','1','2"; substring(2)
            // drops the leading "'," leaving "'1','2", which becomes ",'1','2'".
            mdmLevelValues = "," + mdmLevelValues.substring(2) + "'";
            item.put("levelname", mdmLevelColName);
            item.put("levelvalue", mdmLevelValues);
        } else {
            // With no level codes found, both fields are still set, as empty strings, so later
            // steps always find them in the item.
            item.put("levelname", "");
            item.put("levelvalue", "");
        }
        return item;
    }

}

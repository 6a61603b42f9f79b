/*
 * Adds a "bizkey" entry to each row by joining the values of the columns listed in the keycol
 * field of the process_para JSON string. When no key columns are configured, the row passes
 * through unchanged.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataProcessor;
import com.calnotor.ocp.common.util.Utils;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

//拼接多个业务键

@Component("concatBizKeyProcessor")
public class ConcatBizKeyProcessor implements DataProcessor {

	@Override
	public Map<String, Object> process(List<Map<String, Object>> allData, Map<String, Object> item,
			JSONObject config) throws Exception {
		String process_para = config.getString("process_para");
		String keycol = null;
		if(!StringUtils.isEmpty(process_para))
			keycol = ((JSONObject)JSONObject.parse(process_para)).getString("keycol");
		// 如果业务主键字段不为空，则取业务主键拼接
		if(!StringUtils.isEmpty(keycol)) {
			String key = ConcatBizKey(item, keycol);
			item.put("bizkey", key);
		}
		return item;
	}

	/**
	 * Values are joined with "-" in the listed order, and null values go through Utils.nvl with
	 * "NULL" as the default; for example, keycol "a,b" with a=1 and b=2 gives "1-2".
	 */
	private String ConcatBizKey(Map<String, Object> map,String keys) {
		String[] listkey=keys.split(",");
		String result=null;
		for (String key : listkey) {
			String keyval=Utils.nvl(map.get(key),"NULL").toString();
			if(StringUtils.isEmpty(result)) {
				result=keyval;				
			}else {
				result=result.concat("-").concat(keyval);
			}
		}
		return result;
	}	

}

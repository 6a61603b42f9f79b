/*
 * Turns the curday and nextday parameters into a list of one-day ranges; each row holds a curday
 * and the following day as nextday, both formatted yyyy-MM-dd.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataReader;
import com.calnotor.ocp.common.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.stereotype.Component;

//根据时间段分割多个时间段
@Component("splitDateReader")
public class SplitDateReader implements DataReader {

	@Override
	public List<Map<String, Object>> read(JSONObject config) throws Exception {

		// 根据参数里的开始日期和结束日期来拆分成多个参数
		String curday = config.getString("curday");
		String nextday = config.getString("nextday");

		// Both keys are removed from the caller's config object, so they are gone once read
		// returns.
		config.remove("curday");
		config.remove("nextday");

		List<Map<String, Object>> rtnlist = new ArrayList<Map<String, Object>>();
		Date this_curday = DateUtils.parseDate(curday, new String[]{"yyyy-MM-dd"});
		long daynum = DateUtils.getDaysBetween(DateUtils.parseDate(nextday, new String[]{"yyyy-MM-dd"}), this_curday);
		// Example: if getDaysBetween gives 3, daynum becomes 2 and two rows result, day0 to day1
		// and day1 to day2. A result of 1 gives one row; 0 or less gives an empty list.
		if (daynum > 1) {
			daynum -= 1;
		}

		for (int i = 0; i < daynum; i++) {
			Map<String, Object> rtn = new HashMap<String, Object>();

			rtn.put("curday", DateFormatUtils.format(this_curday, "yyyy-MM-dd"));
			this_curday = DateUtils.addDays(this_curday, 1);
			rtn.put("nextday", DateFormatUtils.format(this_curday, "yyyy-MM-dd"));

			rtnlist.add(rtn);
		}

		return rtnlist;
	}

}

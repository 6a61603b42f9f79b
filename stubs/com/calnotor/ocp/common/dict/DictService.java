// Stand-in for the maker's master-data dictionary service, bean "mdmdictsrv" (no registry serves it):
// names and level codes looked up in the tables of stubs/mdmdict.sql on the config data source.
package com.calnotor.ocp.common.dict;

import com.calnotor.appconfig.DatabaseContextHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

@Service("mdmdictsrv")
public class DictService {
	@Autowired
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Value("${calnotor.omp.jobs.configdb:ompconfig}")
	private String configdb;

	public String getDictName(long ent_id, String mdmtype, String jygs, String code) {
		List<Map<String, Object>> rows = query("select name from mdm_dict where ent_id = :ent_id and mdmtype = :mdmtype"
				+ " and jygs = :jygs and code = :code", ent_id, mdmtype, jygs, code);
		return rows.isEmpty() ? "" : String.valueOf(rows.get(0).get("name"));
	}

	public Map<String, Object> getLevelCodeName(long ent_id, String jygs, String code, String mdmtype) {
		Map<String, Object> level = new HashMap<>();
		for (Map<String, Object> row : query("select levelcol, levelcode from mdm_level where ent_id = :ent_id"
				+ " and mdmtype = :mdmtype and jygs = :jygs and code = :code", ent_id, mdmtype, jygs, code)) {
			level.put(row.get("levelcol").toString(), row.get("levelcode"));
		}
		return level;
	}

	private List<Map<String, Object>> query(String sql, long ent_id, String mdmtype, String jygs, String code) {
		Map<String, Object> para = new HashMap<>();
		para.put("ent_id", ent_id);
		para.put("mdmtype", mdmtype);
		para.put("jygs", jygs);
		para.put("code", code);
		String db = DatabaseContextHolder.getDatabaseType();
		DatabaseContextHolder.setDatabaseType(configdb);
		try {
			return namedParameterJdbcTemplate.queryForList(sql, para);
		} finally {
			DatabaseContextHolder.setDatabaseType(db);
		}
	}
}

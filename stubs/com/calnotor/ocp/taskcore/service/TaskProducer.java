// Stand-in for the maker's message-queue producer (no registry serves it; the broker is not rebuilt):
// each message becomes one line "ent_id<TAB>tag<TAB>key<TAB>JSON body" appended to a file named after the
// topic, in the folder of the setting calnotor.mq.dir (default "mq"). Returns 0 once the line is written.
package com.calnotor.ocp.taskcore.service;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class TaskProducer {
	public static synchronized int produce(long ent_id, String topic, String tag, String key, Object msg) {
		Path file = Paths.get(EnvironmentParaUtils.getEnvPra("calnotor.mq.dir", "mq"), topic);
		String line = ent_id + "\t" + tag + "\t" + key + "\t" + JSON.toJSONString(msg) + "\n";
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return 0;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

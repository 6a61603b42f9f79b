/*
 * Runs one configured job from the command line and turns its result into the process exit code.
 * main separates the plain arguments (job name, then optional JSON input) from the --name=value
 * Spring options, starts the context, and calls runJob on the context's own bean so that the
 * injected JobPara is present. runJob merges the input with the job name and lets JobPara complete
 * the parameters. It then looks up the executor bean named by exec_objname and hands it the whole
 * parameter object.
 */
package com.calnotor;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataExecutor;
import com.calnotor.biz.model.ReturnBiz;
import com.calnotor.job.utils.JobPara;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.util.StringUtils;

/**
 * 启动入口: java -jar calnotor-jobs.jar jobname ['{"curday":"2026-12-01"}']
 * 执行一次job, 打印结果, code为200时退出码为0
 */
@SpringBootApplication
@EnableAsync
public class JobsApplication {

	@Autowired
	public JobPara jobpara;

	public ReturnBiz<String> runJob(String jobname, String input) throws Exception {
		// Blank or null input gives an empty parameter object, so a job can run on its stored
		// configuration alone.
		JSONObject para = StringUtils.hasText(input) ? JSONObject.parseObject(input) : new JSONObject();
		para.put("jobname", jobname);
		// exec_objname is read only after initGlobPara, so it can come from the stored job
		// configuration rather than from the input.
		para = jobpara.initGlobPara(para);
		DataExecutor executor = SpringBeanFactory.getBean(para.getString("exec_objname"), DataExecutor.class);
		if (executor == null) {
			return new ReturnBiz<>(500, "exec_objname[" + para.getString("exec_objname") + "]不存在");
		}
		return executor.execute(para);
	}

	public static void main(String[] args) {
		// --name=value 为Spring配置, 其余为jobname及输入参数
		String[] job = Arrays.stream(args).filter(arg -> !arg.startsWith("--")).toArray(String[]::new);
		// Only the job name is required; with nothing but Spring options the process exits with 2
		// before any context starts.
		if (job.length < 1) {
			System.err.println("usage: java -jar calnotor-jobs.jar <jobname> ['<JSON of input parameters>']");
			System.exit(2);
		}
		int code = 500;
		ConfigurableApplicationContext ctx = null;
		try {
			ctx = SpringApplication.run(JobsApplication.class, args);
			ReturnBiz<String> rtn = ctx.getBean(JobsApplication.class).runJob(job[0], job.length > 1 ? job[1] : null);
			code = rtn.getCode();
			System.out.println("code=" + rtn.getCode() + " msg=" + rtn.getMsg());
		} catch (Exception e) {
			System.out.println("code=500 msg=" + e.getMessage());
		}
		// Any code other than 200 exits with 1, including the 500 left in place when startup or
		// the job throws.
		int exit = code == 200 ? 0 : 1;
		// When the context started, SpringApplication.exit closes it and returns the exit code
		// from the supplied generator.
		System.exit(ctx == null ? exit : SpringApplication.exit(ctx, () -> exit));
	}
}

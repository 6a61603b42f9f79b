// Stand-in for the maker's platform REST client, bean "RestUtils" (no registry serves it): POSTs a JSON
// body through Spring's RestTemplate, with the session's ent_id as a header.
package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component("RestUtils")
public class RestUtils {
	private final RestTemplate restTemplate = new RestTemplate();

	public ServiceResponse sendRequest(ServiceSession session, String url, String jsonBody) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("ent_id", String.valueOf(session.getEnt_id()));
		long start = System.currentTimeMillis();
		String body = restTemplate.postForObject(url, new HttpEntity<>(jsonBody, headers), String.class);
		return new ServiceResponse(body, System.currentTimeMillis() - start);
	}
}

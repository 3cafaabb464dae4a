/*
 * Builds the JSON reply for an RPC call: a status code, optional page, total and size counts, and
 * a data payload. Counts left at -1 and empty fields are left out of the JSON. set and
 * setException write into a map that dataMap() creates on first use and installs as data.
 */
package cn.dralevia.core.rpc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.NumberSerializer;
import com.google.common.base.Throwables;

import java.sql.BatchUpdateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Response {

	public static int STATUS_FAILURE = 400; // 请求异常
	public static int STATUS_LOGIN_REQUIRED = 401; // 登录错误
	public static int STATUS_SECURITY = 403; // 权限问题
	public static int PAYLOAD_TOO_LARGE = 413; // 提交数据太大
	public static int STATUS_SUCCESS = 200; // 请求成功

	private int code;

	private Integer page;

	/**
	 * TotalSerializer reports -1 as empty, which with NON_EMPTY drops the field; 0 is still
	 * written.
	 */
	@JsonSerialize(using = TotalSerializer.class)
	private long total = -1;
	@JsonSerialize(using = TotalSerializer.class)
	private long size = -1;

	private Object data;

	@JsonIgnore
	private Map<String, Object> dataMap;

	public Response() {
		code = STATUS_SUCCESS;
	}

	/**
	 * 失败访问返回消息
	 * 
	 * @param code
	 * @param message
	 * @return
	 */
	public Response fail(int code, String message) {
		Map<String, Object> data = new HashMap<>();
		data.put("message", message);
		setData(data);
		setCode(code);
		return this;
	}

	public Response fail(String message) {
		Map<String, Object> data = new HashMap<>();
		data.put("message", message);
		setData(data);
		setCode(STATUS_FAILURE);
		return this;
	}

	/**
	 * 请求成功
	 * 
	 * @return
	 */
	public static Response succeed() {
		Response response = new Response();
		response.setCode(STATUS_SUCCESS);
		return response;
	}

	/**
	 * 请求成功返回消息
	 * 
	 * @return
	 */
	public static Response succeed(Object data) {
		Response response = new Response();
		response.setData(data);
		response.setCode(STATUS_SUCCESS);
		return response;
	}

	/**
	 * 失败访问返回消息
	 * 
	 * @param message
	 * @return
	 */
	public static Response failure(String message) {
		Response response = new Response();
		response.setData(message);
		response.setCode(STATUS_FAILURE);
		return response;
	}

	/**
	 * 异常时返回错误消息
	 * 
	 * @param throwable
	 */
	public void setException(Throwable throwable) {

		// For a batch failure, the exception chained as its next exception replaces the root cause
		// when present.
		Throwable cause = Throwables.getRootCause(throwable);
		if (cause instanceof BatchUpdateException batch && batch.getNextException() != null) {
			cause = batch.getNextException();
		}

		String message = throwable.getMessage();
		// When the outer message is absent or only repeats the cause as "ClassName: text", the
		// root cause's own message is used instead.
		if (message == null || message.startsWith(cause.getClass().getName())) {
			message = cause.getMessage();
		}

		Map<String, Object> map = new HashMap<>();
		map.put("message", message);

		set("error", map);
		// The code stays at success; the failure travels as data.error.message instead.
		setCode(STATUS_SUCCESS);
	}

	@SuppressWarnings("unchecked")
	public Object getItem(int index) {
		try {
			return ((List<Map<String, Object>>) data).get(index);
		} catch (Exception e) {
		}
		return null;
	}

	@JsonIgnore
	public Map<String, Object> dataMap() {
		if (dataMap == null) {
			dataMap = new HashMap<>();
			setData(dataMap);
		}
		return dataMap;
	}

	public void set(String name, Object value) {
		dataMap().put(name, value);
	}

	private static class TotalSerializer extends NumberSerializer {

		public TotalSerializer() {
			super(Long.class);
		}

		@Override
		public boolean isEmpty(SerializerProvider provider, Number value) {
			return value == null || value.longValue() == -1L;
		}
	}
}

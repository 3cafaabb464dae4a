/*
 * Turns exceptions thrown from REST handlers into Response bodies instead of error pages. Each
 * handler picks a status code and, where useful, a message. Spring chooses the most specific
 * matching handler, so the Exception handler only receives errors that none of the others cover.
 * The code is written into the body; the handlers set no HTTP status.
 */
package cn.dralevia.core.handler;

import cn.dralevia.core.exception.AuthSecurityException;
import cn.dralevia.core.exception.CsrfException;
import cn.dralevia.core.exception.ResultException;
import cn.dralevia.core.exception.UnauthorizedException;
import cn.dralevia.core.exception.ValidationException;
import cn.dralevia.core.exception.WafException;
import cn.dralevia.core.rpc.Response;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * 全局异常处理
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

	/**
	 * 资源不存在异常
	 */
	@ExceptionHandler(value = NoResourceFoundException.class)
	public Response noResourceFoundException(NoResourceFoundException e) {
		Response response = new Response();
		response.setCode(Response.STATUS_FAILURE);
		// The message names the method and path of the missing resource, for example GET /x.
		response.setData("路径 " + e.getHttpMethod().name() + " " + e.getResourcePath() + " 不存在");
		return response;
	}

	/**
	 * 参数解析异常
	 */
	@ExceptionHandler(value = HttpMessageNotReadableException.class)
	public Response httpMessageNotReadableException(HttpMessageNotReadableException e) {
		Response response = new Response();
		response.setCode(Response.STATUS_FAILURE);
		response.setData("请求体格式不正确");
		return response;
	}

	/**
	 * 上传文件大小超过限制异常
	 */
	@ExceptionHandler(value = MaxUploadSizeExceededException.class)
	public Response maxUploadSizeExceededException(MaxUploadSizeExceededException e) {
		Response response = new Response();
		// Oversized uploads get their own code rather than the general failure code.
		response.setCode(Response.PAYLOAD_TOO_LARGE);
		response.setData("上传文件大小超过限制");
		return response;
	}

	@ExceptionHandler(value = ResultException.class)
	public Response resultException(ResultException e) {
		Response response = new Response();
		response.setCode(Response.STATUS_FAILURE);
		response.setData(e.getMessage());
		return response;
	}

	@ExceptionHandler(value = ValidationException.class)
	public Response validationException(ValidationException e) {
		Response response = new Response();
		response.setCode(Response.STATUS_FAILURE);
		response.setData(e.getMessage());
		return response;
	}

	@ExceptionHandler(value = UnauthorizedException.class)
	public Response unAuthorizedException(UnauthorizedException e) {
		Response response = new Response();
		// An AuthSecurityException cause yields the security code with its message; any other
		// cause, or none, asks the client to log in.
		if (e.getCause() instanceof AuthSecurityException security) {
			response.setCode(Response.STATUS_SECURITY);
			response.setData(security.getMessage());
		} else {
			response.setCode(Response.STATUS_LOGIN_REQUIRED);
		}
		return response;
	}

	@ExceptionHandler(value = CsrfException.class)
	public Response csrfException(CsrfException e) {
		Response response = new Response();
		// A CSRF failure is reported with the login-required code and no data.
		response.setCode(Response.STATUS_LOGIN_REQUIRED);
		return response;
	}

	@ExceptionHandler(value = WafException.class)
	public Response wafException(WafException e) {
		HttpStatusCode status = HttpStatus.SERVICE_UNAVAILABLE;
		// The action selects the code: status_403, status_404 and status_502 map to 403, 404 and
		// 502; any other action, including null, gives 503.
		if ("status_403".equals(e.getAction())) {
			status = HttpStatus.FORBIDDEN;
		} else if ("status_404".equals(e.getAction())) {
			status = HttpStatus.NOT_FOUND;
		} else if ("status_502".equals(e.getAction())) {
			status = HttpStatus.BAD_GATEWAY;
		}
		Response response = new Response();
		response.setCode(status.value());
		return response;
	}

	@ExceptionHandler(value = Exception.class)
	public Response globalException(Exception e) {
		// The client only sees a generic server-error message; the details go to standard error.
		e.printStackTrace();
		Response response = new Response();
		response.setCode(Response.STATUS_FAILURE);
		response.setData("服务器错误，请联系管理员");
		return response;
	}

}

/*
 * Maps an HTTP status code to a numeric return code and a status name, and writes both into an
 * ActionResult or, when that is null, into an OOHttpClientResponse. A status-name table fills
 * names for known codes, and each range has a fallback name. Callers choose checkResponse, which
 * stores the name under "httpResult", or checkResponseOld, which stores it under "resultText". The
 * handle overloads record thrown exceptions on an ActionResult with fixed codes.
 */
package com.hp.oo.content.commons.util.http;

import com.hp.oo.utils.StringUtils;
import com.iconclude.webservices.extensions.java.types.ActionResult;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpException;

public class OOHttpClientResponseValidator {
	/**
	 * Keys are decimal status strings, so lookups convert the int with String.valueOf; codes
	 * absent here take the caller's range fallback.
	 */
	public static HashMap<String,String> httpStatus = new HashMap<String,String>();
	static {
		httpStatus.put("301","MOVED_PERMANENTLY");
		httpStatus.put("302","FOUND");
		httpStatus.put("303","SEE_OTHER");
		httpStatus.put("304","NOT_MODIFIED");
		httpStatus.put("305","USE_PROXY");
		httpStatus.put("307","TEMPORARY_REDIRECT");
		httpStatus.put("400","BAD_REQUEST");
		httpStatus.put("401","UNAUTHORIZED");
		httpStatus.put("403","FORBIDDEN");
		httpStatus.put("404","PAGE_NOT_FOUND");  
		httpStatus.put("405","NOT_ALLOWED");
	    httpStatus.put("406","NOT_ACCEPTABLE");
	    httpStatus.put("407","PROXY_AUTHENTICATION_REQUIRED");
	    httpStatus.put("408","REQUEST_TIMEOUT");
	    httpStatus.put("409","CONFLICT");
	    httpStatus.put("410","GONE");
	    httpStatus.put("411","LENGTH_REQUIRED");
	    httpStatus.put("412","PRECONDITION_FAILED");
	    httpStatus.put("413","REQUEST_TOO_LARGE");
	    httpStatus.put("414","REQUEST_URI_TOO_LONG");
	    httpStatus.put("415","UNSUPPORTED_MEDIA_TYPE");
	    httpStatus.put("417","EXPECTATION_FAILED");
	    httpStatus.put("500","INTERNAL_SERVER_ERROR");
	    httpStatus.put("501","NOT_IMPLEMENTED");
	    httpStatus.put("502","BAD_GATEWAY");
	    httpStatus.put("503","SERVICE_NOT_AVAILABLE");
	    httpStatus.put("504","GATEWAY_TIMEOUT");
	    httpStatus.put("505","UNSUPPORTED_HTTP_VERSION");
	}
	
	/**
	 * Return codes: 0 for 2xx, 1 for 99–199, 2 for 3xx, -1 for 4xx and 5xx, -4 otherwise. For
	 * example, 418 gives -1 with "CLIENT_ERROR", and 503 gives -1 with "SERVICE_NOT_AVAILABLE".
	 */
	public static void checkResponse(int httpResponse,ActionResult result,OOHttpClientResponse response) {
		if (httpResponse>=200 && httpResponse < 300) {
			addHttpResult(result,response,0,"SUCCESS");
		} else if (httpResponse>=400 && httpResponse < 500) {
			String status=httpStatus.get(String.valueOf(httpResponse));
			if (status == null) {
				status = "CLIENT_ERROR";
			}
			addHttpResult(result,response,-1,status);
		} else if (httpResponse>=500 && httpResponse < 600) {
			String status=httpStatus.get(String.valueOf(httpResponse));
			if (status == null) {
				status = "SERVER_ERROR";
			}
			addHttpResult(result,response,-1,status);
		} else if (httpResponse>=300 && httpResponse < 400) {
			String status=httpStatus.get(String.valueOf(httpResponse));
			if (status == null) {
				status = "REDIRECTION";
			}
			addHttpResult(result,response,2,status);
		} else if (httpResponse>=99 && httpResponse < 200) {
			addHttpResult(result,response,1,"INFORMATIONAL");
		} else {
			String status=httpStatus.get(String.valueOf(httpResponse));
			if (status == null) {
				status = "GENERAL_ERROR";
			}
			addHttpResult(result,response,-4,status);
		}
		
		// Runs after the range handling, so a 401 carries both the "UNAUTHORIZED" status and this
		// extra message, sent to whichever target is in use.
		if (httpResponse == 401) {
			if (result != null) {
				result.add("errorMessage","Wrong username or password was provided");
 			} else {
 				response.setErrorMessage("Wrong username or password was provided");
 			}
		}
	}
	
	/**
	 * Has no separate 5xx branch, so 503 falls to the last branch and gives -4 with
	 * "SERVICE_NOT_AVAILABLE". Unmapped 4xx codes fall back to "PAGE_NOT_FOUND".
	 */
	public static void checkResponseOld(int httpResponse,ActionResult result,OOHttpClientResponse response) {
		if (httpResponse>=200 && httpResponse < 300) {
			addResultText(result,response,0,"SUCCESS");
		} else if (httpResponse>=400 && httpResponse < 500) {
			String status=httpStatus.get(String.valueOf(httpResponse));
			if (status == null) {
				status = "PAGE_NOT_FOUND";
			}
			addResultText(result,response,-1,status);
		} else if (httpResponse>=300 && httpResponse < 400) {
			String status=httpStatus.get(String.valueOf(httpResponse));
			if (status == null) {
				status = "REDIRECTION";
			}
			addResultText(result,response,2,status);
		} else if (httpResponse>=99 && httpResponse < 200) {
			addResultText(result,response,1,"INFORMATIONAL");
		} else {
			String status=httpStatus.get(String.valueOf(httpResponse));
			if (status == null) {
				status = "GENERAL_ERROR";
			}
			addResultText(result,response,-4,status);
		}
	}
	
	/**
	 * The ActionResult takes priority; the response is written only when result is null, and
	 * nothing is written when both are null.
	 */
	private static void addHttpResult(ActionResult result,OOHttpClientResponse response,int returnCode, String httpResult) {
		if (result != null) {
			result.setReturnCode(returnCode);
			result.add("httpResult",httpResult);
		} else if (response != null) {
			response.setReturnCode(returnCode);
			response.setHttpResult(httpResult);
		}
	}
	
	/**
	 * Uses the same target choice as addHttpResult but writes under "resultText", matching
	 * checkResponseOld and the handle methods.
	 */
	private static void addResultText(ActionResult result,OOHttpClientResponse response,int returnCode, String resultText) {
		if (result != null) {
			result.setReturnCode(returnCode);
			result.add("resultText",resultText);
		} else if (response != null) {
			response.setReturnCode(returnCode);
			response.setResultText(resultText);
		}
	}

	/**
	 * Returns "" when both arguments are null; with an ActionResult it returns whatever is stored
	 * under "httpResult", cast to String.
	 */
	public static String getHttpResult (ActionResult result,OOHttpClientResponse response)  {
		String httpResult = "";
		if (result != null) {
			httpResult = (String) result.map("httpResult");
		} else if (response != null) {
			httpResult = response.getHttpResult();
		}
		
		return httpResult;
	}
	
	public static void handle(HttpException e,ActionResult result) {
		// A protocol failure gets -1, the same code checkResponse gives a 4xx or 5xx status, while
		// other I/O failures get -4.
		result.setReturnCode(-1);
		result.setException(StringUtils.toString(e));
		result.add("resultText", "GENERAL_ERROR");
	}

	public static void handle(IOException e,ActionResult result) {
		result.setReturnCode(-4);
		result.setException(e.toString());
		result.add("resultText", "GENERAL_ERROR");
	}

	public static void handle(Exception e,ActionResult result) {
		// HttpException is tested first because in Commons HttpClient it extends IOException; the
		// reverse order would send it to the -4 handler.
		if(e instanceof HttpException) {
			handle((HttpException)e, result);
		} else if (e instanceof IOException) {
			handle((IOException)e, result);
		} else {
			result.setReturnCode(-4);
			result.setException(StringUtils.toString(e));
			result.add("resultText", "GENERAL_ERROR");
		}
	}
}

/*
 * Classifies an HTTP status code into a numeric return code and a status label, and records them
 * either in a caller-supplied string map or, when that map is null, on an OOHttpClientResponse.
 * checkResponse and checkResponseOld pick the range branch and look up the status label in the
 * shared httpStatus table. addHttpResult or addResultText then writes the pair under the
 * httpResult or resultText key. getHttpResult reads the label back from the same holder, and the
 * handle overloads turn exceptions into the same return-code/resultText map entries.
 */
package com.hp.oo.content.http;

import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;

public class OOHttpClientResponseValidatorTen {

    public static final String HTTP_RESULT = "httpResult";
    public static final String RESULT_TEXT = "resultText";
    public static final String GENERAL_ERROR = "GENERAL_ERROR";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String INFORMATIONAL = "INFORMATIONAL";
    public static final String PAGE_NOT_FOUND = "PAGE_NOT_FOUND";
    public static final String EMPTY_STRING = "";

    /**
     * Fallback labels used when a code falls in the 3xx, 4xx or 5xx range but has no entry in
     * httpStatus.
     */
    public static final class STATUS {
        public static final String REDIRECTION = "REDIRECTION";
        public static final String SERVER_ERROR = "SERVER_ERROR";
        public static final String CLIENT_ERROR = "CLIENT_ERROR";
    }

    /**
     * Keys are decimal strings, so every lookup converts the int code with String.valueOf first;
     * it holds only codes between 301 and 505.
     */
    public static final HashMap<String, String> httpStatus = new HashMap<String, String>();

    static {
        // fill http status map
        // 300 Range available statuses.
        httpStatus.put("301", "MOVED_PERMANENTLY");
        httpStatus.put("302", "FOUND");
        httpStatus.put("303", "SEE_OTHER");
        httpStatus.put("304", "NOT_MODIFIED");
        httpStatus.put("305", "USE_PROXY");
        httpStatus.put("307", "TEMPORARY_REDIRECT");

        // 400 Range available statuses.
        httpStatus.put("400", "BAD_REQUEST");
        httpStatus.put("401", "UNAUTHORIZED");
        httpStatus.put("403", "FORBIDDEN");
        httpStatus.put("404", "PAGE_NOT_FOUND");
        httpStatus.put("405", "NOT_ALLOWED");
        httpStatus.put("406", "NOT_ACCEPTABLE");
        httpStatus.put("407", "PROXY_AUTHENTICATION_REQUIRED");
        httpStatus.put("408", "REQUEST_TIMEOUT");
        httpStatus.put("409", "CONFLICT");
        httpStatus.put("410", "GONE");
        httpStatus.put("411", "LENGTH_REQUIRED");
        httpStatus.put("412", "PRECONDITION_FAILED");
        httpStatus.put("413", "REQUEST_TOO_LARGE");
        httpStatus.put("414", "REQUEST_URI_TOO_LONG");
        httpStatus.put("415", "UNSUPPORTED_MEDIA_TYPE");
        httpStatus.put("417", "EXPECTATION_FAILED");

        // 500 Range available statuses.
        httpStatus.put("500", "INTERNAL_SERVER_ERROR");
        httpStatus.put("501", "NOT_IMPLEMENTED");
        httpStatus.put("502", "BAD_GATEWAY");
        httpStatus.put("503", "SERVICE_NOT_AVAILABLE");
        httpStatus.put("504", "GATEWAY_TIMEOUT");
        httpStatus.put("505", "UNSUPPORTED_HTTP_VERSION");

    }

    /**
     * Return codes are 0 for 2xx, -1 for 4xx and 5xx, 2 for 3xx, 1 for 99–199 and -4 otherwise;
     * for example 418 is not in the table, so it becomes -1 with CLIENT_ERROR, and 306 becomes 2
     * with REDIRECTION.
     */
    public static void checkResponse(int httpResponse, Map<String, String> result, OOHttpClientResponse response) {
        if (httpResponse >= 200 && httpResponse < 300) {
            addHttpResult(result, response, 0, "success");
        } else if (httpResponse >= 400 && httpResponse < 500) {
            String status = httpStatus.get(String.valueOf(httpResponse));
            if(status == null){
                status= STATUS.CLIENT_ERROR;
            }
            addHttpResult(result, response, -1, status);
        } else if (httpResponse >= 500 && httpResponse < 600) {
            String status = httpStatus.get(String.valueOf(httpResponse));
            if(status == null){
                status = STATUS.SERVER_ERROR;
            }
            addHttpResult(result, response, -1, status);
        } else if (httpResponse >= 300 && httpResponse < 400) {
            String status = httpStatus.get(String.valueOf(httpResponse));
            if(status == null){
                status = STATUS.REDIRECTION;
            }
            addHttpResult(result, response, 2, status);
        }else if(httpResponse >= 99 && httpResponse < 200){
                addHttpResult(result, response, 1, INFORMATIONAL);
            }
        else {
            // This branch handles codes below 99 or from 600 up, none of which are table keys, so
            // these codes end up as GENERAL_ERROR.
            String status = httpStatus.get(String.valueOf(httpResponse));
            if(status == null){
                status = GENERAL_ERROR;
            }
            addHttpResult(result, response, -4, status);
        }

        // Runs after the range classification, so a 401 gets both UNAUTHORIZED with -1 and this
        // message, written to the same holder that addHttpResult chose.
        if (httpResponse == 401) {
            if (result != null) {
                result.put(ERROR_MESSAGE, "Wrong username or password was provided");
            }else{
                response.setErrorMessage("Wrong username or password was provided");
            }

        }
    }

    /**
     * Same classification but without a 5xx branch, so a 503 falls to the final else and gets -4
     * with SERVICE_NOT_AVAILABLE. An unmapped 4xx such as 418 is labelled PAGE_NOT_FOUND, and the
     * label is stored as resultText rather than httpResult.
     */
    public static void checkResponseOld(int httpResponse, Map<String, String> result, OOHttpClientResponse response) {
        if (httpResponse >= 200 && httpResponse < 300) {
            addResultText(result, response, 0, "success");
        } else if (httpResponse >= 400 && httpResponse < 500) {
            String status = httpStatus.get(String.valueOf(httpResponse));
            if(status == null){
                status = PAGE_NOT_FOUND;
            }
            addResultText(result, response, -1, status);
        } else if (httpResponse >= 300 && httpResponse < 400) {
            String status = httpStatus.get(String.valueOf(httpResponse));
            if(status == null){
                status = STATUS.REDIRECTION;
            }
            addResultText(result, response, 2, status);
        }  else if(httpResponse >= 99 && httpResponse < 200){
                addResultText(result, response, 1, INFORMATIONAL);
            }

        else {
            String status = httpStatus.get(String.valueOf(httpResponse));
            if(status == null){
                status = GENERAL_ERROR;
            }
            addResultText(result, response, -4, status);
        }
    }
    /**
     * The map takes precedence over the response object; if both are null nothing is recorded, and
     * the return code goes into the map as a string such as "-1".
     */
    private static void addHttpResult(Map<String, String> result, OOHttpClientResponse response, int returnCode, String httpResult) {
        if (result != null) {
            result.put("returnCode", returnCode + EMPTY_STRING);
            result.put(HTTP_RESULT, httpResult);
        } else if (response != null) {
            response.setReturnCode(returnCode);
            response.setHttpResult(httpResult);
        }
    }

    private static void addResultText(Map<String, String> result, OOHttpClientResponse response, int returnCode, String resultText) {
        if (result != null) {
            result.put("returnCode", returnCode + EMPTY_STRING);
            result.put(RESULT_TEXT, resultText);
        } else if (response != null) {
            response.setReturnCode(returnCode);
            response.setResultText(resultText);
        }
    }

    /**
     * Returns the empty string only when both holders are null; a map without an httpResult entry
     * yields null.
     */
    public static String getHttpResult(Map<String, String> result, OOHttpClientResponse response) {
        String httpResult = EMPTY_STRING;
        if (result != null) {
            httpResult = result.get(HTTP_RESULT);
        } else if (response != null) {
            httpResult = response.getHttpResult();
        }
        return httpResult;
    }


    /**
     * In commons-httpclient HttpException is a subclass of IOException, so the declared type at
     * the call site decides between this overload (-1) and the IOException one (-4).
     */
    public static void handle(HttpException e, Map<String, String> result) {
        result.put("returnCode", "-1");
        result.put("exception", StringUtils.toString(e));
        result.put(RESULT_TEXT, GENERAL_ERROR);
    }

    public static void handle(IOException e, Map<String, String> result) {
        result.put("returnCode", "-4");
        result.put("exception", StringUtils.toString(e));
        result.put(RESULT_TEXT, GENERAL_ERROR);
    }

    /**
     * HttpException must be tested before IOException; otherwise it would match the IOException
     * branch and get -4 instead of -1.
     */
    public static void handle(Exception e, Map<String, String> result) {
        if (e instanceof HttpException) {
            handle((HttpException) e, result);
        } else if (e instanceof IOException) {
            handle((IOException) e, result);
        } else {
            result.put("returnCode", "-4");
            result.put("exception", StringUtils.toString(e));
            result.put(RESULT_TEXT, GENERAL_ERROR);
        }
    }

}

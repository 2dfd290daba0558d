/*
 * Sends one HTTP request described by an OOHttpClientInputsTen and returns an
 * OOHttpClientResponse, never letting an exception escape. executeRequest has
 * OOHttpClientBuilderTen build and configure the request and client. customizeHttpClient then
 * attaches a body or target file chosen by the request method. Cookies from the inputs are loaded
 * before the call, and the client's cookies are written back into the same inputs object
 * afterwards. Results are checked by OOHttpClientResponseValidatorTen. Any exception is turned
 * into an error message, an exception text and a negative return code on the response.
 */
package com.hp.oo.content.http;

import com.hp.oo.content.commons.util.http.OOHttpClient;
import com.hp.oo.content.commons.util.http.OOHttpClientException;
import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.content.http.OOHttpClientInputsTen.AUTH_TYPE;
import com.hp.oo.content.http.OOHttpClientInputsTen.Method;
import com.hp.oo.utils.ListProc;
import com.hp.oo.utils.StringUtils;
import com.lanvezo.pas.content.commons.util.http.CookieUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import static com.hp.oo.utils.StringUtils.isNull;
import static com.hp.oo.utils.StringUtils.resolve;

/**
 * Holds no per-request state apart from the constant, so one instance can serve many calls; all
 * data passes through the inputs object and the builder's request and client.
 */
public class OOHttpClientRequestExecutorTen {

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes. It is both the upper bound and the default for the
     * slice a binary PUT reads into memory.
     */
    private static final int MAX_FILE_BUFFER_SIZE = 100 * 1024 * 1024;

    /**
     * The response is created up front so the catch block always has an object to fill. Exceptions
     * from building, customizing, executing or validating all end up as fields on it rather than
     * being thrown.
     */
    public OOHttpClientResponse executeRequest(OOHttpClientInputsTen ooInputs) {
        OOHttpClientResponse ooResponse = new OOHttpClientResponse();
        try {

            // Order matters: the request is created from method and URL, configured, and only then
            // is the client taken from the builder and given its body. customizeHttpClient must
            // see the fully configured request and client.
            OOHttpClientBuilderTen builder = new OOHttpClientBuilderTen();
            HttpUriRequest request = builder.getHttpRequest(ooInputs.getMethod(), ooInputs.getUrlFromUriComponents());
            builder.configure(ooInputs, request);
            OOHttpClient httpClient = builder.getRequestedObject();
            customizeHttpClient(ooInputs, httpClient, request);
            DefaultHttpClient client = httpClient.getDefaultHttpClient();
            // A fresh store replaces the client's cookie store only when cookies were supplied, so
            // the request carries exactly those cookies.
            if (ooInputs.isUseCookies()) {
                final String[][] cookies = ooInputs.getCookies();
                if (cookies != null) {
                    CookieStore store = new BasicCookieStore();
                    for (BasicClientCookie cookie : CookieUtil.fromStringArray(cookies)) {
                        store.addCookie(cookie);
                    }

                    client.setCookieStore(store);
                }
            }
            ooResponse = httpClient.execute(request);
            // Reading the store back after execute captures cookies the server set. It overwrites
            // the cookies on the caller's inputs object, so a later call with the same inputs
            // sends them again.
            if(ooInputs.isUseCookies()){
                CookieStore store = client.getCookieStore();
                if(store != null) {
                    BasicClientCookie[] cookies = store.getCookies().toArray(new BasicClientCookie[0]);
                    ooInputs.setCookies(CookieUtil.toStringArray(cookies));
                }
            }

            // Both validators run on every completed request. The result text is uppercased before
            // the proxy-authentication check, so the match ignores case.
            OOHttpClientResponseValidatorTen.checkResponse(ooResponse.getStatusCode(), null, ooResponse);
            OOHttpClientResponseValidatorTen.checkResponseOld(ooResponse.getStatusCode(), null, ooResponse);
            String httpResult = OOHttpClientResponseValidatorTen.getHttpResult(null, ooResponse);
            if (httpResult != null && httpResult.toUpperCase().contains("PROXY_AUTHENTICATION_REQUIRED")) {
                ooResponse.setErrorMessage("Invalid proxy credentials.");
            }

        } catch (Exception e) {
            // The full exception text is stored first, whatever branch below picks the friendly
            // message.
            ooResponse.setException(StringUtils.toString(e));
            // InvalidCredentialsException is an HttpException, so this case also gets return code
            // -1 below.
            if(e instanceof InvalidCredentialsException) {
                ooResponse.setErrorMessage("Wrong username or password was provided");
            } else if (e instanceof UnknownHostException) {
                ooResponse.setErrorMessage("The host specified could not be found");
            } else if (e instanceof ConnectTimeoutException) {
                ooResponse.setErrorMessage("The connection could not be established within the specified timeout period.");
            } else if (e instanceof SocketTimeoutException) {
                ooResponse.setErrorMessage("The data could not be retrieved within the specified timeout period.");
            } else if (e instanceof SSLHandshakeException || e instanceof SSLKeyException ||
                    e instanceof SSLPeerUnverifiedException) {
                ooResponse.setErrorMessage("A trusted keystore could not be found or it does not contain the needed certificate");
            } else if (e instanceof HttpHostConnectException) {
                // The proxy wording is chosen only when a proxy host is set and its name appears
                // in the exception message; otherwise the target host is blamed.
                if (!StringUtils.isNull(ooInputs.getProxyHost()) && e.getMessage().contains(ooInputs.getProxyHost())) {
                    ooResponse.setErrorMessage("Connection could not be established through the specified proxy.");
                } else {
                    ooResponse.setErrorMessage("Connection could not be established through the specified host.");
                }
            } else if (e instanceof FileNotFoundException) {
                // Distinguishes a missing trust keystore, whose path shows up in the message, from
                // any other missing file. The missing multipart file thrown in this class, for
                // example, lands in the else branch.
                if(e.getMessage() != null && e.getMessage().contains("cannot find") &&
                        !StringUtils.isNull(ooInputs.getTrustKeystore()) && e.getMessage().contains(ooInputs.getTrustKeystore())) {
                    ooResponse.setErrorMessage("A trust keystore could not be found at the path specified in the 'trustKeystore' input");
                } else {
                    ooResponse.setErrorMessage("An inexistent file path was provided.");
                }
            } else if(e instanceof IOException) {
                if(e.getMessage() != null && e.getMessage().contains("Keystore was tampered with, or password was incorrect")) {
                    ooResponse.setErrorMessage("The trust keystore provided in the 'trustKeystore' input is corrupted OR " +
                            "the password (in the 'trustPassword' input) is incorrect");
                } else {
                    ooResponse.setErrorMessage(e.getMessage());
                }
            } else if (e.getMessage() != null &&
                    e.getMessage().contains("Required input not provided: input names and values or file names and file values are required.")) {
                ooResponse.setErrorMessage("Required input not provided: input names and values or file names and file values are required.");
            } else if(e.getMessage() != null &&
                    e.getMessage().contains("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!")) {
                ooResponse.setErrorMessage("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!");
            } else if(e.getMessage() != null && e.getMessage().contains("must have the same length")) {
                ooResponse.setErrorMessage("The lists provided as inputs must have the same length");
            } else if(e instanceof OOHttpClientException) {
                ooResponse.setErrorMessage(e.getMessage());
            }

            // Only HttpException subclasses get -1. Every other failure, including the IOException
            // cases above, gets -4 and the GENERAL_ERROR result text.
            if (e instanceof HttpException) {
                ooResponse.setReturnCode(-1);
            } else {
                ooResponse.setReturnCode(-4);
                ooResponse.setResultText("GENERAL_ERROR");
            }
        }
        return ooResponse;
    }

    /**
     * Dispatches on the request method. A method not listed here, such as a plain GET, gets no
     * body or file. Each branch casts the request to the class it expects, and a mismatch throws
     * ClassCastException, which executeRequest reports as GENERAL_ERROR.
     */
    private void customizeHttpClient(OOHttpClientInputsTen ooInputs, OOHttpClient httpClient, HttpUriRequest request)
            throws Exception {
        Method method = ooInputs.getMethod();
        if (method.equals(Method.GET_TO_FILE)) {
            customizeHttpClientGetToFile(httpClient, ooInputs);
        } else if (method.equals(Method.MULTIPART_POST)) {
            customizeHttpClientMultipartPost(httpClient, ooInputs, request);
        } else if (method.equals(Method.POST)) {
            customizeHttpClientPost(httpClient, ooInputs, request);
        } else if (method.equals(Method.POST_RAW)) {
            customizeHttpClientPostRaw(httpClient, ooInputs, request);
        } else if (method.equals(Method.PUT)) {
            customizeHttpClientPut(httpClient, ooInputs, request);
        } else if (method.equals(Method.PUT_BINARY)) {
            customizeHttpClientPutBinary(httpClient, ooInputs, request);
        } else if (method.equals(Method.PATCH)) {
            customizeHttpClientPatch(ooInputs, request);
        }
    }
    /**
     * No body is added; the resolved "file" input is handed to the client as the path to write the
     * response to.
     */
    private void customizeHttpClientGetToFile(OOHttpClient httpClient, OOHttpClientInputsTen ooInputs) {
        Map<String, String> inputs = ooInputs.getOperationInputs();
        String filePath = resolve(inputs.get("file"));
        httpClient.setFilePath(filePath);
    }
    /**
     * Builds a multipart form from parallel name/value lists for text parts and parallel name/path
     * lists for file parts. Text parts are added before file parts.
     */
    private void customizeHttpClientMultipartPost(OOHttpClient httpClient, OOHttpClientInputsTen ooInputs, HttpUriRequest request) throws Exception {
        HttpPost httpPost = (HttpPost) request;
        Map<String, String> inputs = ooInputs.getOperationInputs();
        // Defaults the delimiter to a comma when none is given; the same delimiter splits all four
        // lists.
        String delimiter = StringUtils.resolve(inputs.get("delimiter"));
        if (isNull(delimiter)) {
            delimiter = ",";
        }
        String stringNamesInput = StringUtils.resolve(inputs.get("nameList"));
        String stringValuesInput = StringUtils.resolve(inputs.get("valueList"));
        String fileNamesInput = StringUtils.resolve(inputs.get("fileNameList"));
        String fileValuesInput = StringUtils.resolve(inputs.get("fileValueList"));
        String characterSet = StringUtils.resolve(inputs.get("characterSet"));
        if (isNull(characterSet)) {
            characterSet = "UTF-8";
        }

        // At least one of the four lists must be non-empty. Its message is matched word for word
        // in executeRequest.
        if ((stringNamesInput.length() == 0) && (stringValuesInput.length() == 0) && (fileNamesInput.length() == 0)
                && (fileValuesInput.length() == 0)) {
            throw new Exception("Required input not provided: input names and values or file names and file values are required.");
        }

        List<String> stringNamesList = new ArrayList<String>();
        List<String> stringValuesList = new ArrayList<String>();
        List<String> fileNamesList = new ArrayList<String>();
        List<String> fileValuesList = new ArrayList<String>();

        // Text parts are built only when both names and values are present. For example, nameList
        // "a,b" with valueList "1,2" gives parts a=1 and b=2, while "a,b" with "1" throws the
        // same-length error.
        if ((stringNamesInput.length() > 0) && (stringValuesInput.length() > 0)) {
            if (delimiter.length() == 0) {
                stringNamesList.add(stringNamesInput);
                stringNamesList.add(stringValuesInput);
            } else {
                stringNamesList = ListProc.toList(stringNamesInput, delimiter);
                stringValuesList = ListProc.toList(stringValuesInput, delimiter);
                if (stringNamesList.size() != stringValuesList.size()) {
                    throw new Exception("Invalid inputs: input name list and input value list must have the same length");
                }
            }
        }

        // File parts follow the same rule. Each name is paired by position with a file path from
        // fileValueList.
        if ((fileNamesInput.length() > 0) && (fileValuesInput.length() > 0)) {
            if (delimiter.length() == 0) {
                fileNamesList.add(fileNamesInput);
                fileNamesList.add(fileValuesInput);
            } else {
                fileNamesList = ListProc.toList(fileNamesInput, delimiter);
                fileValuesList = ListProc.toList(fileValuesInput, delimiter);
                if (fileNamesList.size() != fileValuesList.size()) {
                    throw new Exception("Invalid inputs: input file name list and input file value list must have the same length");
                }
            }
        }

        MultipartEntity entity = new MultipartEntity();
        for (int i = 0; i < stringNamesList.size(); i++) {
            // Every text part is encoded in the chosen character set, UTF-8 by default.
            entity.addPart(stringNamesList.get(i), new StringBody(stringValuesList.get(i), Charset.forName(characterSet)));
        }
        for (int i = 0; i < fileNamesList.size(); i++) {
            File file = new File(fileValuesList.get(i));
            // The path is checked before sending. The thrown message is just the path, which
            // executeRequest reports as an inexistent file path.
            if (!file.exists()) {
                throw new FileNotFoundException(fileValuesList.get(i));
            }
            // MimetypesFileTypeMap picks the type from the file name's extension and returns
            // application/octet-stream when the extension is unknown.
            String mimeType = new MimetypesFileTypeMap().getContentType(file);
            entity.addPart(fileNamesList.get(i), new FileBody(file, mimeType, Charset.forName(characterSet).name()));
        }

        httpPost.setEntity(entity);
    }

    /**
     * Sends a URL-encoded form built from two delimiter-separated lists, with the pairs matched by
     * position.
     */
    private void customizeHttpClientPost(OOHttpClient httpClient, OOHttpClientInputsTen ooInputs, HttpUriRequest request)
            throws Exception {
        HttpPost httpPost = (HttpPost) request;
        Map<String, String> inputs = ooInputs.getOperationInputs();

        String delimiter = StringUtils.resolve(inputs.get("delimiter"));
        if (isNull(delimiter)) {
            delimiter = ",";
        }
        String namesInput = StringUtils.resolve(inputs.get("inputNameList"));
        String valuesInput = StringUtils.resolve(inputs.get("inputValueList"));

        // Both lists are required; missing either throws a plain Exception before any splitting.
        if (isNull(namesInput) || isNull(valuesInput)) {
            throw new Exception("Required input not provided: input names and values are required");
        } else {
            // Pattern.quote makes the delimiter literal, so "|" or "." is not read as a regex. The
            // -1 limit keeps trailing empty fields: "a,b," yields three names and must be matched
            // by three values such as "1,2,".
            String[] names = namesInput.split(Pattern.quote(delimiter), -1);
            String[] values = valuesInput.split(Pattern.quote(delimiter), -1);
            if (names.length != values.length) {
                throw new Exception("Invalid inputs: input name list and input value list must have the same length");
            }

            List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
            for (int i = 0; i < names.length; i++) {
                list.add(new BasicNameValuePair(names[i], values[i]));
            }

            String characterSet = StringUtils.resolve(inputs.get("characterSet"));
            if (isNull(characterSet)) {
                characterSet = "UTF-8";
            }
            // The pairs are encoded in the given character set, UTF-8 by default. For example, a=1
            // and b=2 become the body a=1&b=2.
            httpPost.setEntity(new UrlEncodedFormEntity(list, characterSet));
        }
    }

    /**
     * Posts one raw body taken from either a file or a string, with the Content-Type header copied
     * from the contentType input.
     */
    private void customizeHttpClientPostRaw(OOHttpClient httpClient, OOHttpClientInputsTen ooInputs, HttpUriRequest request)
            throws Exception {
        HttpPost httpPost = (HttpPost) request;
        Map<String, String> inputs = ooInputs.getOperationInputs();
        String filePath = StringUtils.resolve(inputs.get("file"));
        String string = StringUtils.resolve(inputs.get("string"));

        String characterSet = StringUtils.resolve(inputs.get("characterSet"));
        final String contentType = StringUtils.resolve(inputs.get("contentType"));
        if (isNull(characterSet)) {
            // Without an explicit characterSet, the charset is parsed out of contentType. For
            // "text/xml; charset=UTF-16; x=y", the text from "charset" is split on "=" to get
            // "UTF-16; x", then cut at ";" and trimmed to "UTF-16".
            if (contentType.contains("charset")) {
                String temp = contentType.substring(contentType.indexOf("charset"));
                if (temp.contains("=")) {
                    characterSet = temp.split("=")[1].split(";")[0].trim();
                }
            }
            if (isNull(characterSet)) { //if no charset is specified
                // ISO-8859-1 is the fallback here, unlike the UTF-8 default used by the other body
                // methods.
                characterSet = "ISO-8859-1";
            }
        }
        if (isNull(string)) { //fall back to the postDocument input
            // The "string" input wins; postDocument is read only when "string" is empty.
            string = StringUtils.resolve(inputs.get("postDocument"));
        }

        // Setting both file and string throws; setting neither yields an empty body.
        HttpEntity entity = createHttpEntity(request, string, filePath, characterSet);
        AUTH_TYPE auth = ooInputs.getAuthType();
        // For all auth types other than NTLM, Kerberos and Digest, including none, Expect:
        // 100-continue is enabled. The client then sends headers first and waits for the server
        // before sending the body.
        if (auth != AUTH_TYPE.NTLM && auth != AUTH_TYPE.KERBEROS && auth != AUTH_TYPE.DIGEST) {
            httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", true);
        }
        // Only file bodies are sent chunked; string bodies keep a Content-Length.
        if (!isNull(filePath)) {
            ((AbstractHttpEntity) entity).setChunked(true);
        }

        httpPost.setEntity(entity);
        // Setting the header explicitly means the contentType input, not the entity's own type, is
        // what goes on the wire.
        httpPost.setHeader(HTTP.CONTENT_TYPE, contentType);
    }

    /**
     * Same body and expect-continue rules as the raw POST, but with a UTF-8 default charset and no
     * Content-Type header set here. The body is always chunked, even when it is a string or empty.
     */
    private void customizeHttpClientPut(OOHttpClient httpClient, OOHttpClientInputsTen ooInputs, HttpUriRequest request)
            throws Exception {
        HttpPut httpPut = (HttpPut) request;
        Map<String, String> inputs = ooInputs.getOperationInputs();
        String filePath = StringUtils.resolve(inputs.get("file"));
        String string = StringUtils.resolve(inputs.get("string"));

        String characterSet = StringUtils.resolve(inputs.get("characterSet"));
        if (isNull(characterSet)) {
            characterSet = "UTF-8";
        }

        HttpEntity entity = createHttpEntity(request, string, filePath, characterSet);
        AUTH_TYPE auth = ooInputs.getAuthType();
        if (auth != AUTH_TYPE.NTLM && auth != AUTH_TYPE.KERBEROS && auth != AUTH_TYPE.DIGEST) {
            httpPut.getParams().setBooleanParameter("http.protocol.expect-continue", true);
        }
        ((AbstractHttpEntity) entity).setChunked(true);
        httpPut.setEntity(entity);

    }

    /**
     * Uploads one slice of a file as the PUT body. Offset and length are trimmed before parsing,
     * so surrounding spaces are accepted.
     */
    private void customizeHttpClientPutBinary(OOHttpClient httpClient, OOHttpClientInputsTen ooInputs, HttpUriRequest request)
            throws OOHttpClientException, IOException {
        HttpPut httpPut = (HttpPut) request;
        Map<String, String> inputs = ooInputs.getOperationInputs();
        String filePath = StringUtils.resolve(inputs.get("file"));
        String offsetStr = StringUtils.resolve(inputs.get("offset")).trim();
        String lengthStr = StringUtils.resolve(inputs.get("length")).trim();
        HttpEntity entity = createBinaryArrayEntity(filePath, offsetStr, lengthStr);
        httpPut.setEntity(entity);
    }

    /**
     * Unlike the other body methods, this reads file, string and charset from dedicated getters
     * rather than the operation-input map. Chunking follows the chunked input instead of being
     * fixed.
     */
    private void customizeHttpClientPatch(OOHttpClientInputsTen ooInputs, HttpUriRequest request) throws Exception {
        HttpPatch httpPatch = (HttpPatch) request;
        String filePath = StringUtils.resolve(ooInputs.getFile());
        String string = StringUtils.resolve(ooInputs.getString());

        String characterSet = StringUtils.resolve(ooInputs.getCharacterSet());
        if (isNull(characterSet)) {
            characterSet = "UTF-8";
        }

        HttpEntity entity = createHttpEntity(request, string, filePath, characterSet);
        AUTH_TYPE auth = ooInputs.getAuthType();
        if (auth != AUTH_TYPE.NTLM && auth != AUTH_TYPE.KERBEROS && auth != AUTH_TYPE.DIGEST) {
            httpPatch.getParams().setBooleanParameter("http.protocol.expect-continue", true);
        }
        ((AbstractHttpEntity) entity).setChunked(ooInputs.isChunked());
        httpPatch.setEntity(entity);
    }

    /**
     * Reads a byte range into memory, which is why the length is capped. The int type keeps the
     * array size within range, and offset + length is computed as long so it cannot overflow.
     * Example: for a 1000-byte file with offset 900 and no length, length starts at 104,857,600
     * and is cut to 1000 - 900 = 100.
     */
    private HttpEntity createBinaryArrayEntity(String filePath, String offsetStr, String lengthStr) throws OOHttpClientException, IOException {
        File file = new File(filePath);
        long fileSize = file.length(), offset = 0;
        int length;
        // The path must name an existing regular file; directories and missing paths are rejected
        // before any parsing.
        if (!file.isFile()) {
            throw new OOHttpClientException("The file path does not indicate a valid file.");
        }
        if (offsetStr.length() > 0) {
            try {
                offset = Long.parseLong(offsetStr);
                // The offset must be strictly less than the file size. An explicit offset of 0 on
                // an empty file is therefore rejected, while an empty offset string leaves it at
                // 0.
                if (offset < 0 || offset >= fileSize) {
                    throw new OOHttpClientException("The offset must be 0 or a positive integer, not larger than the size of the file.");
                }
            } catch (NumberFormatException e) {
                throw new OOHttpClientException("The offset must be 0 or a positive integer, not larger than the size of the file.");
            }
        }
        if (lengthStr.length() > 0) {
            try {
                length = Integer.parseInt(lengthStr);
                // Non-numeric text and out-of-range values raise the same message, so the caller
                // sees one error for both.
                if (length < 1 || length > MAX_FILE_BUFFER_SIZE) {
                    throw new OOHttpClientException("The length must be a positive integer between 1 and " + MAX_FILE_BUFFER_SIZE + ".");
                }
            } catch (NumberFormatException e) {
                throw new OOHttpClientException("The length must be a positive integer between 1 and " + MAX_FILE_BUFFER_SIZE + ".");
            }
        } else {
            length = MAX_FILE_BUFFER_SIZE;
        }
        if (offset + length > fileSize) {
            length = (int) (fileSize - offset);
        }
        // Skips to the offset and reads the slice into a byte array of exactly the computed
        // length, which then becomes the entity.
        InputStream stream = new FileInputStream(file);
        byte[] bytes = new byte[length];
        stream.skip(offset);
        stream.read(bytes, 0, length);
        stream.close();
        return new ByteArrayEntity(bytes);
    }

    /**
     * The suppression covers the FileEntity constructor that takes a content-type string, which
     * HttpCore marks as deprecated.
     */
    @SuppressWarnings("deprecation")
    private HttpEntity createHttpEntity(HttpUriRequest request, String string, String filePath, String characterSet) throws Exception {
        HttpEntity entity = null;

        // Three cases: neither value gives an empty string body, exactly one gives a file or
        // string entity, and both throw. The exception message is matched word for word in
        // executeRequest.
        if (isNull(filePath) && isNull(string)) {
            entity = new StringEntity("");
        } else if (isNull(filePath) || isNull(string)) {
            if (!isNull(filePath) && isNull(string)) {
                // File bodies are always typed binary/octet-stream here; callers that need another
                // type set the header themselves, as the raw POST does.
                entity = new FileEntity(new File(filePath), "binary/octet-stream");
            } else if (isNull(filePath) && !isNull(string)) {
                entity = new StringEntity(string, characterSet);
            }
        } else {
            throw new Exception("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!");
        }
        return entity;
    }

    /**
     * Sends nothing; it only reports whether the auth type is BASIC or unset, returning true for
     * null and false for any other type.
     */
    public boolean executeBasic(OOHttpClientInputsTen inputs) {

        if (inputs.getAuthType() != null && !inputs.getAuthType().equals(AUTH_TYPE.BASIC)) {
            return false;
        }

        return true;
    }

}

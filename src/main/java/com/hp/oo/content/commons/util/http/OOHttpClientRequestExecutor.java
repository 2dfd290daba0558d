/*
 * Builds, sends and reports one HTTP request described by an OOHttpClientInputs, returning the
 * outcome as an OOHttpClientResponse. executeRequest gets a configured request and client from
 * OOHttpClientBuilder, then hands them to a per-method customizer that attaches the body or target
 * file. When cookies are enabled, it seeds the client from the inputs' cookie array and writes the
 * client's cookies back into the inputs afterwards. Exceptions raised along the way are not
 * rethrown: executeRequest records them on the response as exception text, a readable error
 * message and a return code.
 */
package com.hp.oo.content.commons.util.http;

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

public class OOHttpClientRequestExecutor {

	/**
	 * 100 * 1024 * 1024 = 104857600 bytes, the same figure quoted in the length error text; it is
	 * both the upper bound and the default for the length of a PUT_BINARY slice.
	 */
	private static int MAX_FILE_BUFFER_SIZE = 100 * 1024 * 1024;

	/**
	 * The steps must run in this order: create the request from method and URL, configure it,
	 * obtain the client, attach the method-specific body, seed cookies, then execute, since each
	 * step works on what the one before produced.
	 */
	public OOHttpClientResponse executeRequest(OOHttpClientInputs ooInputs) throws Exception
	{
		// Created before the try so the catch block has an object to fill; if the request fails
		// before execute, the error goes onto this empty response, whose responseCode keeps its
		// default of -4.
		OOHttpClientResponse ooResponse = new OOHttpClientResponse();
		try {
			OOHttpClientBuilder builder = new OOHttpClientBuilder();

			HttpUriRequest request = builder.getHttpRequest(ooInputs.getMethod(), ooInputs.getUrlFromUriComponents());
			builder.configure(ooInputs, request);

			OOHttpClient httpClient = builder.getRequestedObject();

			customizeHttpClient(ooInputs, httpClient, request);

			DefaultHttpClient client = httpClient.getDefaultHttpClient();

			// A new store replaces the client's only when cookies are enabled and the inputs
			// actually carry a cookie array; otherwise the client keeps its own store.
			if (ooInputs.isUseCookies()) {
				String[][] cookies = ooInputs.getCookies();
				if (cookies != null) {
					BasicCookieStore store = new BasicCookieStore();

					for (BasicClientCookie cookie : CookieUtil.fromStringArray(cookies)) {
						store.addCookie(cookie);
					}

					client.setCookieStore(store);
				}
			}

			// Replaces the placeholder response with the one built from the real exchange.
			ooResponse = httpClient.execute(request);

			// The client's cookies, including any the server set, are copied back into the inputs,
			// so a later call with the same inputs object sends them again.
			if (ooInputs.isUseCookies()) {
				CookieStore store = client.getCookieStore();
				if (store != null) {
					BasicClientCookie[] cookies = store.getCookies().toArray(new BasicClientCookie[0]);
					ooInputs.setCookies(CookieUtil.toStringArray(cookies));
				}
			}

			OOHttpClientResponseValidator.checkResponse(ooResponse.getStatusCode(), null, ooResponse);
			OOHttpClientResponseValidator.checkResponseOld(ooResponse.getStatusCode(), null, ooResponse);

			String httpResult = OOHttpClientResponseValidator.getHttpResult(null, ooResponse);

			// The proxy check is case-insensitive and only sets the error message; it does not
			// change any return code.
			if (httpResult != null && httpResult.toUpperCase().contains("PROXY_AUTHENTICATION_REQUIRED")) {
				ooResponse.setErrorMessage("Invalid proxy credentials.");
			}
		}
		catch (Exception e) {
			// The full exception text is kept in every case; the branches below only choose the
			// shorter message shown alongside it.
			ooResponse.setException(StringUtils.toString(e));
			// The branch order matters: the timeout, SSL, host-connect and FileNotFound exceptions
			// are all IOException subclasses, so they must be tested before the general
			// IOException branch or they would get its generic message.
			if (e instanceof InvalidCredentialsException) {
				ooResponse.setErrorMessage("Wrong username or password was provided");
			} else if (e instanceof UnknownHostException) {
				ooResponse.setErrorMessage("The host specified could not be found");
			} else if (e instanceof ConnectTimeoutException) {
				ooResponse.setErrorMessage("The connection could not be established within the specified timeout period.");
			} else if (e instanceof SocketTimeoutException) {
				ooResponse.setErrorMessage("The data could not be retrieved within the specified timeout period.");
			} else if (e instanceof SSLHandshakeException || e instanceof SSLKeyException || e instanceof SSLPeerUnverifiedException) {
				ooResponse.setErrorMessage("A trusted keystore could not be found or it does not contain the needed certificate");
			} else if (e instanceof HttpHostConnectException) {
				// The proxy wording is used only when a proxy host is set and the exception text
				// names it; any other refused connection is blamed on the target host.
				if ((!StringUtils.isNull(ooInputs.getProxyHost())) && (e.getMessage().contains(ooInputs.getProxyHost())))
					ooResponse.setErrorMessage("Connection could not be established through the specified proxy.");
				else {
					ooResponse.setErrorMessage("Connection could not be established through the specified host.");
				}
			} else if (e instanceof FileNotFoundException) {
				// The keystore wording needs the message to contain both "cannot find" and the
				// configured trust keystore path; a missing upload file goes to the generic
				// branch.
				if ((e.getMessage() != null) && (e.getMessage().contains("cannot find")) && (!StringUtils.isNull(ooInputs.getTrustKeystore())) && (e.getMessage().contains(ooInputs.getTrustKeystore())))
					ooResponse.setErrorMessage("A trust keystore could not be found at the path specified in the 'trustKeystore' input");
				else {
					ooResponse.setErrorMessage("An inexistent file path was provided.");
				}
			} else if (e instanceof IOException) {
				if ((e.getMessage() != null) && (e.getMessage().contains("Keystore was tampered with, or password was incorrect")))
					ooResponse.setErrorMessage("The trust keystore provided in the 'trustKeystore' input is corrupted OR the password (in the 'trustPassword' input) is incorrect");
				else {
					ooResponse.setErrorMessage(e.getMessage());
				}
			} else if ((e.getMessage() != null) && (e.getMessage().contains("Required input not provided: input names and values or file names and file values are required."))) {
				ooResponse.setErrorMessage("Required input not provided: input names and values or file names and file values are required.");
			} else if ((e.getMessage() != null) && (e.getMessage().contains("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!"))) {
				ooResponse.setErrorMessage("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!");
			} else if ((e.getMessage() != null) && (e.getMessage().contains("must have the same length"))) {
				ooResponse.setErrorMessage("The lists provided as inputs must have the same length");
			}
			else if (e instanceof OOHttpClientException) {
				ooResponse.setErrorMessage(e.getMessage());
			}

			// HttpException subclasses, e.g. InvalidCredentialsException, get -1; every other
			// exception gets -4 plus the GENERAL_ERROR result text.
			if (e instanceof HttpException)
				ooResponse.setReturnCode(-1);
			else {
				ooResponse.setReturnCode(-4);
				ooResponse.setResultText("GENERAL_ERROR");
			}
		}
		return ooResponse;
	}

	/**
	 * Only the six listed methods are customized; any other method, such as a plain GET, is sent
	 * exactly as the builder configured it.
	 */
	private void customizeHttpClient(OOHttpClientInputs ooInputs, OOHttpClient httpClient, HttpUriRequest request)
			throws Exception
	{
		OOHttpClientInputs.Method method = ooInputs.getMethod();
		if (method.equals(OOHttpClientInputs.Method.GET_TO_FILE)) {
			customizeHttpClientGetToFile(httpClient, ooInputs);
		} else if (method.equals(OOHttpClientInputs.Method.MULTIPART_POST)) {
			customizeHttpClientMultipartPost(httpClient, ooInputs, request);
		} else if (method.equals(OOHttpClientInputs.Method.POST)) {
			customizeHttpClientPost(httpClient, ooInputs, request);
		} else if (method.equals(OOHttpClientInputs.Method.POST_RAW)) {
			customizeHttpClientPostRaw(httpClient, ooInputs, request);
		} else if (method.equals(OOHttpClientInputs.Method.PUT)) {
			customizeHttpClientPut(httpClient, ooInputs, request);
		} else if (method.equals(OOHttpClientInputs.Method.PUT_BINARY))
			customizeHttpClientPutBinary(httpClient, ooInputs, request);
	}

	/**
	 * No body is built here; only the destination path is stored on the client.
	 */
	private void customizeHttpClientGetToFile(OOHttpClient httpClient, OOHttpClientInputs ooInputs)
	{
		Map<String, String> inputs = ooInputs.getOperationInputs();

		String filePath = StringUtils.resolve(inputs.get("file"));

		httpClient.setFilePath(filePath);
	}

	private void customizeHttpClientMultipartPost(OOHttpClient httpClient, OOHttpClientInputs ooInputs, HttpUriRequest request)
			throws Exception
	{
		HttpPost httpPost = (HttpPost) request;

		Map<String, String> inputs = ooInputs.getOperationInputs();

		String delimiter = StringUtils.resolve(inputs.get("delimiter"));

		// A missing delimiter falls back to a comma.
		if (StringUtils.isNull(delimiter)) {
			delimiter = ",";
		}

		String stringNamesInput = StringUtils.resolve(inputs.get("nameList"));

		String stringValuesInput = StringUtils.resolve(inputs.get("valueList"));

		String fileNamesInput = StringUtils.resolve(inputs.get("fileNameList"));

		String fileValuesInput = StringUtils.resolve(inputs.get("fileValueList"));

		String characterSet = StringUtils.resolve(inputs.get("characterSet"));
		if (StringUtils.isNull(characterSet)) {
			characterSet = "UTF-8";
		}

		// Fails only when all four lists are empty; the text is matched in executeRequest's catch
		// block.
		if ((stringNamesInput.length() == 0) && (stringValuesInput.length() == 0) && (fileNamesInput.length() == 0) && (fileValuesInput.length() == 0)) {
			throw new Exception("Required input not provided: input names and values or file names and file values are required.");
		}

		List<String> stringNamesList = new ArrayList<>();
		List<String> stringValuesList = new ArrayList<>();
		List<String> fileNamesList = new ArrayList<>();
		List<String> fileValuesList = new ArrayList<>();

		// A list pair is used only when both its names and values are non-empty; the split pieces
		// must pair up one-to-one, so names "a,b" with values "1" (2 vs 1) is rejected.
		if ((stringNamesInput.length() > 0) && (stringValuesInput.length() > 0)) {
			if (delimiter.length() == 0) {
				stringNamesList.add(stringNamesInput);
				stringNamesList.add(stringValuesInput);
			}
			else {
				stringNamesList = ListProc.toList(stringNamesInput, delimiter);
				stringValuesList = ListProc.toList(stringValuesInput, delimiter);
				if (stringNamesList.size() != stringValuesList.size()) {
					throw new Exception("Invalid inputs: input name list and input value list must have the same length");
				}
			}
		}
		if ((fileNamesInput.length() > 0) && (fileValuesInput.length() > 0)) {
			if (delimiter.length() == 0) {
				fileNamesList.add(fileNamesInput);
				fileNamesList.add(fileValuesInput);
			}
			else {
				fileNamesList = ListProc.toList(fileNamesInput, delimiter);
				fileValuesList = ListProc.toList(fileValuesInput, delimiter);
				if (fileNamesList.size() != fileValuesList.size()) {
					throw new Exception("Invalid inputs: input file name list and input file value list must have the same length");
				}
			}
		}

		MultipartEntity entity = new MultipartEntity();

		// String parts are added before file parts, each in list order, with the chosen character
		// set.
		for (int i = 0; i < stringNamesList.size(); i++) {
			entity.addPart(stringNamesList.get(i), new StringBody(stringValuesList.get(i), Charset.forName(characterSet)));
		}

		for (int i = 0; i < fileNamesList.size(); i++) {
			// Each file value is a path; a missing file throws FileNotFoundException with that
			// path, which executeRequest reports as a nonexistent file path.
			File file = new File(fileValuesList.get(i));
			if (!file.exists()) {
				throw new FileNotFoundException(fileValuesList.get(i));
			}

			// The part's MIME type is looked up from the file name through the JavaBeans
			// Activation type map.
			String mimeType = new MimetypesFileTypeMap().getContentType(file);
			entity.addPart(fileNamesList.get(i), new FileBody(file, mimeType, Charset.forName(characterSet).name()));

		}

		httpPost.setEntity(entity);
	}

	private void customizeHttpClientPost(OOHttpClient httpClient, OOHttpClientInputs ooInputs, HttpUriRequest request)
			throws Exception
	{
		HttpPost httpPost = (HttpPost) request;

		Map<String, String> inputs = ooInputs.getOperationInputs();

		String delimiter = StringUtils.resolve(inputs.get("delimiter"));

		if (StringUtils.isNull(delimiter)) {
			delimiter = ",";
		}

		String inputNamesList = StringUtils.resolve(inputs.get("inputNameList"));

		String inputValuesList = StringUtils.resolve(inputs.get("inputValueList"));

		if ((StringUtils.isNull(inputNamesList)) || (StringUtils.isNull(inputValuesList))) {
			throw new Exception("Required input not provided: input names and values are required");
		}
		// Pattern.quote treats the delimiter literally, so "|" or "." split as plain text; limit
		// -1 keeps trailing empty pieces, so "a,b," yields three names.
		String[] inputNamesListSplit = inputNamesList.split(Pattern.quote(delimiter), -1);
		String[] inputValuesListSplit = inputValuesList.split(Pattern.quote(delimiter), -1);
		if (inputNamesListSplit.length != inputValuesListSplit.length) {
			throw new Exception("Invalid inputs: input name list and input value list must have the same length");
		}

		List<BasicNameValuePair> list = new ArrayList<>();
		for (int i = 0; i < inputNamesListSplit.length; i++) {
			list.add(new BasicNameValuePair(inputNamesListSplit[i], inputValuesListSplit[i]));
		}

		String characterSet = StringUtils.resolve(inputs.get("characterSet"));
		if (StringUtils.isNull(characterSet)) {
			characterSet = "UTF-8";
		}

		// Name/value pairs are sent as an application/x-www-form-urlencoded body, UTF-8 unless
		// characterSet says otherwise.
		httpPost.setEntity(new UrlEncodedFormEntity(list, characterSet));
	}

	private void customizeHttpClientPostRaw(OOHttpClient httpClient, OOHttpClientInputs ooInputs, HttpUriRequest request)
			throws Exception
	{
		HttpPost httpPost = (HttpPost) request;

		Map<String, String> inputs = ooInputs.getOperationInputs();

		String filePath = StringUtils.resolve(inputs.get("file"));

		String string = StringUtils.resolve(inputs.get("string"));

		String characterSet = StringUtils.resolve(inputs.get("characterSet"));

		String contentType = StringUtils.resolve(inputs.get("contentType"));
		// With no explicit charset, it is taken from contentType: "text/xml; charset=utf-8; x"
		// gives "charset=utf-8; x", then "utf-8; x", then "utf-8"; without one it falls back to
		// ISO-8859-1.
		if (StringUtils.isNull(characterSet)) {
			if (contentType.contains("charset")) {
				String temp = contentType.substring(contentType.indexOf("charset"));

				if (temp.contains("="))
					characterSet = temp.split("=")[1].split(";")[0].trim();
			}
			if (StringUtils.isNull(characterSet)) {
				characterSet = "ISO-8859-1";
			}

		}

		// The postDocument input is the fallback when string is empty.
		if (StringUtils.isNull(string)) {
			string = StringUtils.resolve(inputs.get("postDocument"));
		}

		HttpEntity entity = createHttpEntity(request, string, filePath, characterSet);

		OOHttpClientInputs.AUTH_TYPE auth = ooInputs.getAuthType();
		// Expect: 100-continue is turned on except for NTLM, Kerberos and Digest authentication.
		if ((auth != OOHttpClientInputs.AUTH_TYPE.NTLM) && (auth != OOHttpClientInputs.AUTH_TYPE.KERBEROS) && (auth != OOHttpClientInputs.AUTH_TYPE.DIGEST))
		{
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		}

		// A body read from a file is always sent chunked; a string body is not.
		if (!StringUtils.isNull(filePath)) {
			((AbstractHttpEntity) entity).setChunked(true);
		}

		httpPost.setEntity(entity);
		// The Content-Type header is the contentType input exactly as given, independent of the
		// derived charset.
		httpPost.setHeader("Content-Type", contentType);
	}

	/**
	 * Same body rules as POST_RAW, but the charset defaults to UTF-8 and chunking follows the
	 * inputs' chunked flag.
	 */
	private void customizeHttpClientPut(OOHttpClient httpClient, OOHttpClientInputs ooInputs, HttpUriRequest request)
			throws Exception
	{
		HttpPut httpPut = (HttpPut) request;

		Map<String, String> inputs = ooInputs.getOperationInputs();

		String filePath = StringUtils.resolve(inputs.get("file"));

		String string = StringUtils.resolve(inputs.get("string"));

		String characterSet = StringUtils.resolve(inputs.get("characterSet"));
		if (StringUtils.isNull(characterSet)) {
			characterSet = "UTF-8";
		}

		HttpEntity entity = createHttpEntity(request, string, filePath, characterSet);

		OOHttpClientInputs.AUTH_TYPE auth = ooInputs.getAuthType();
		if ((auth != OOHttpClientInputs.AUTH_TYPE.NTLM) && (auth != OOHttpClientInputs.AUTH_TYPE.KERBEROS) && (auth != OOHttpClientInputs.AUTH_TYPE.DIGEST))
		{
			httpPut.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		}

		((AbstractHttpEntity) entity).setChunked(ooInputs.isChunked());

		httpPut.setEntity(entity);
	}

	private void customizeHttpClientPutBinary(OOHttpClient httpClient, OOHttpClientInputs ooInputs, HttpUriRequest request)
			throws OOHttpClientException, FileNotFoundException, IOException
	{
		HttpPut httpPut = (HttpPut) request;

		Map<String, String> inputs = ooInputs.getOperationInputs();

		String filePath = StringUtils.resolve(inputs.get("file"));

		// Offset and length are trimmed, so surrounding spaces do not break the number parsing.
		String offsetStr = StringUtils.resolve(inputs.get("offset")).trim();
		String lengthStr = StringUtils.resolve(inputs.get("length")).trim();

		HttpEntity entity = createBinaryArrayEntity(filePath, offsetStr, lengthStr);

		httpPut.setEntity(entity);
	}

	/**
	 * Reads a slice of the file into memory as the PUT body. Offset must be in [0, fileSize) and
	 * length in [1, 104857600]; length defaults to the maximum and is clipped to what remains,
	 * e.g. fileSize 1000, offset 900, length 500 gives a 100-byte body.
	 */
	private HttpEntity createBinaryArrayEntity(String filePath, String offsetStr, String lengthStr)
			throws OOHttpClientException, FileNotFoundException, IOException
	{
		File file = new File(filePath);

		long fileSize = file.length();

		// The size is read before this check, but a path that is not a regular file is rejected
		// here before that size is used.
		if (!file.isFile()) {
			throw new OOHttpClientException("The file path does not indicate a valid file.");
		}

		long offset = 0L;
		if (offsetStr.length() > 0)
			try {
				offset = Long.parseLong(offsetStr);
				if ((offset < 0L) || (offset >= fileSize))
					throw new OOHttpClientException("The offset must be 0 or a positive integer, not larger than the size of the file.");
			}
			catch (NumberFormatException e)
			{
				throw new OOHttpClientException("The offset must be 0 or a positive integer, not larger than the size of the file.");
			}
		int length;
		if (lengthStr.length() > 0)
			try {
				length = Integer.parseInt(lengthStr);
				if (length < 1 || length > MAX_FILE_BUFFER_SIZE)
					throw new OOHttpClientException("The length must be a positive integer between 1 and 104857600.");
			}
			catch (NumberFormatException e)
			{
				throw new OOHttpClientException("The length must be a positive integer between 1 and 104857600.");
			}
		else {
			length = MAX_FILE_BUFFER_SIZE;
		}

		if (offset + length > fileSize) {
			length = (int) (fileSize - offset);
		}

		InputStream stream = new FileInputStream(file);
		byte[] bytes = new byte[length];

		stream.skip(offset);
		stream.read(bytes, 0, length);
		stream.close();

		return new ByteArrayEntity(bytes);
	}

	/**
	 * Neither file nor string gives an empty string body; both is an error whose text
	 * executeRequest matches. A file becomes a FileEntity typed binary/octet-stream, and a string
	 * becomes a StringEntity in the given charset.
	 */
	private HttpEntity createHttpEntity(HttpUriRequest request, String string, String filePath, String characterSet)
			throws Exception
	{
		HttpEntity entity = null;

		if ((StringUtils.isNull(filePath)) && (StringUtils.isNull(string))) {
			entity = new StringEntity("");
		} else {
			if ((!StringUtils.isNull(filePath)) && (!StringUtils.isNull(string))) {
				throw new Exception("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!");
			}

			if ((!StringUtils.isNull(filePath)) && (StringUtils.isNull(string)))
				entity = new FileEntity(new File(filePath), "binary/octet-stream");
			else if ((StringUtils.isNull(filePath)) && (!StringUtils.isNull(string))) {
				entity = new StringEntity(string, characterSet);
			}
		}
		return entity;
	}

	/**
	 * True when no auth type is set or the type is BASIC; any other type gives false.
	 */
	public boolean executeBasic(OOHttpClientInputs inputs) {
		return !((inputs.getAuthType() != null) && (!inputs.getAuthType().equals(OOHttpClientInputs.AUTH_TYPE.BASIC)));
	}
}

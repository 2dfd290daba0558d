/*
 * Request inputs of the newer client API: the shared base fields plus a method list that adds
 * PATCH, and setters that take raw text. URL encoding goes through OOHttpClientBuilderTen instead
 * of the older builder. The file, string, delimiter and given character set go into the operation
 * inputs map only when non-empty, so an empty value leaves an earlier one in place.
 */
package com.hp.oo.content.http;

import com.hp.oo.content.commons.util.http.OOHttpClientInputsBase;
import com.hp.oo.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class OOHttpClientInputsTen extends OOHttpClientInputsBase {

    public enum Method {GET, GET_TO_FILE, POST, MULTIPART_POST, POST_RAW, PUT, PUT_BINARY, DELETE, HEAD, OPTIONS, TRACE, PATCH}

    public enum AUTH_TYPE {BASIC, ANONYMOUS, FORM, SPRING_FORM, NTLM, DIGEST, KERBEROS, DEFAULT}

    private Method method;
    private AUTH_TYPE authType = AUTH_TYPE.DEFAULT;

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public AUTH_TYPE getAuthType() {
        return authType;
    }

    public void setAuthType(AUTH_TYPE authType) {
        this.authType = authType;
    }

    /**
     * Exact, case-sensitive enum name; an unknown name throws IllegalArgumentException.
     */
    public void setAuthType(String authType) {
        setAuthType(AUTH_TYPE.valueOf(authType));
    }

    @Override
    protected URL encodeUrl(String url, String charset) throws MalformedURLException {
        return OOHttpClientBuilderTen.getUrl(url, charset, true);
    }

    /** The domain given, else the one written before the user name as DOMAIN\\user, the user then going on alone. */
    public void setDomain(String domain, String username) {
        if (StringUtils.isNull(domain) && username != null && username.contains("\\")) {
            domain = username.substring(0, username.indexOf('\\'));
            setUserName(username.substring(username.indexOf('\\') + 1));
        }
        setDomain(domain);
    }

    /**
     * Null or empty keeps the current setting, which starts true; any text other than a
     * case-insensitive "true" turns cookies off.
     */
    public void setUseCookies(String useCookies) {
        if (!StringUtils.isNull(useCookies)) {
            setUseCookies(Boolean.parseBoolean(useCookies));
        }
    }

    /**
     * Unlike setUseCookies, null or empty turns redirects off.
     */
    public void setFollowRedirects(String followRedirects) {
        setFollowRedirects(Boolean.parseBoolean(followRedirects));
    }

    public String getFile() {
        return getOperationInputs().get("file");
    }

    public void setFile(String file) {
        addOperationInputIfGiven("file", file);
    }

    public String getString() {
        return getOperationInputs().get("string");
    }

    public void setString(String string) {
        addOperationInputIfGiven("string", string);
    }

    public void setDelimiter(String delimiter) {
        addOperationInputIfGiven("delimiter", delimiter);
    }

    /** A character set that the caller gives: an operation input too, which overrides the contentType's charset. */
    public void setGivenCharacterSet(String characterSet) {
        setCharacterSet(characterSet);
        addOperationInputIfGiven("characterSet", characterSet);
    }

    private void addOperationInputIfGiven(String name, String value) {
        if (!StringUtils.isNull(value)) {
            addOperationInput(name, value);
        }
    }
}

/*
 * Gathers the less common request settings as raw strings: timeouts, URL encoding, cookies, user
 * agent, character set, redirects, a Kerberos configuration file, the file, string and delimiter
 * operands, and chunking. Nothing is parsed or checked here and every field starts null, so an
 * empty instance carries no setting at all. equals and hashCode both use all twelve fields.
 */
package com.hp.oo.entities.http;

import java.util.Objects;

public class OOExtraConfig {
    /**
     * Text; the String timeout setters of OOHttpClientInputsBase read null or empty as 0 and throw
     * NumberFormatException on anything that is not a whole number.
     */
    private String timeout;

    private String socketTimeout;

    private String encodeUrl;

    /**
     * Text; OOHttpClientInputsTen.setUseCookies keeps cookies on when given null or empty.
     */
    private String useCookies;

    private String userAgent;

    private String characterSet;

    /**
     * Text; OOHttpClientInputsTen.setFollowRedirects turns redirects off on null or empty.
     */
    private String followRedirects;

    private String kerberosConfFile;

    /**
     * The file, string and delimiter match the operation input names that OOHttpClientInputsTen
     * stores only when non-empty.
     */
    private String file;

    private String string;

    private String delimiter;

    /**
     * Text; the base inputs' chunked flag is a boolean that starts true.
     */
    private String chunked;

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(String socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public String getEncodeUrl() {
        return encodeUrl;
    }

    public void setEncodeUrl(String encodeUrl) {
        this.encodeUrl = encodeUrl;
    }

    public String getUseCookies() {
        return useCookies;
    }

    public void setUseCookies(String useCookies) {
        this.useCookies = useCookies;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    public String getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(String followRedirects) {
        this.followRedirects = followRedirects;
    }

    public String getKerberosConfFile() {
        return kerberosConfFile;
    }

    public void setKerberosConfFile(String kerberosConfFile) {
        this.kerberosConfFile = kerberosConfFile;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getChunked() {
        return chunked;
    }

    public void setChunked(String chunked) {
        this.chunked = chunked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OOExtraConfig that = (OOExtraConfig) o;
        return Objects.equals(timeout, that.timeout)
                && Objects.equals(socketTimeout, that.socketTimeout)
                && Objects.equals(encodeUrl, that.encodeUrl)
                && Objects.equals(useCookies, that.useCookies)
                && Objects.equals(userAgent, that.userAgent)
                && Objects.equals(characterSet, that.characterSet)
                && Objects.equals(followRedirects, that.followRedirects)
                && Objects.equals(kerberosConfFile, that.kerberosConfFile)
                && Objects.equals(file, that.file)
                && Objects.equals(string, that.string)
                && Objects.equals(delimiter, that.delimiter)
                && Objects.equals(chunked, that.chunked);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeout, socketTimeout, encodeUrl, useCookies, userAgent, characterSet, followRedirects, kerberosConfFile, file, string, delimiter, chunked);
    }
}

package com.lanvezo.pas.content.commons.util.http;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.NTLMScheme;

/**
 * The NTLM scheme that BaseClient registers: a user name given as DOMAIN\\user goes out as the user alone,
 * with the domain in the domain field of the NTLM message.
 */
public class NTLMScheme2 extends NTLMScheme {

    @Override
    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
        if (credentials instanceof NTCredentials) {
            NTCredentials ntCredentials = (NTCredentials) credentials;
            String userName = ntCredentials.getUserName();
            if (userName != null && userName.contains("\\")) {
                credentials = new NTCredentials(userName.substring(userName.indexOf('\\') + 1),
                        ntCredentials.getPassword(), ntCredentials.getHost(), ntCredentials.getDomain());
            }
        }
        return super.authenticate(credentials, method);
    }
}

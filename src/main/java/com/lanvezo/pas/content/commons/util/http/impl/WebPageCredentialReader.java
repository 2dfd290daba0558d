/*
 * Builds NTLM proxy credentials from a user string that may carry a backslash-separated domain
 * prefix, or returns null when no user is given.
 */
package com.lanvezo.pas.content.commons.util.http.impl;

import java.net.UnknownHostException;

import org.apache.commons.httpclient.NTCredentials;

public class WebPageCredentialReader{

    public static NTCredentials GetNTCredentials(String host, String proxyUser, String proxyPass)throws UnknownHostException{
        String proxyDomain = "";
        // A missing password becomes empty, but only when a user is present.
        if(proxyUser != null && proxyPass == null){
            proxyPass = "";
        }
        if(proxyUser != null ){
            // Splits on one backslash, so "CORP\jdoe" gives domain "CORP" and user "jdoe"; any
            // other part count keeps the whole string as user and the domain empty.
            String[] userCreds = proxyUser.split("\\\\");
            if(userCreds.length == 2){
                proxyDomain = userCreds[0];
                proxyUser = userCreds[1];
            }
            return new NTCredentials(proxyUser,proxyPass,host,proxyDomain);
        }else{
            return null;
        }
    }
    
}

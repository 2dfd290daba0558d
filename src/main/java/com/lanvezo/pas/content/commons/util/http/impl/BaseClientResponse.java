/*
 * Holds one request's result: the body text, status code, time until the response arrived, time to
 * read the body, and the URL reported after execution.
 */
package com.lanvezo.pas.content.commons.util.http.impl;

public class BaseClientResponse{
    String doc;
    String docContent;
    int responseCode;
    long responseTime,loadTime;
    String url;
    /**
     * Used by BaseClient.execute; the same text is stored as both document and content.
     */
    BaseClientResponse(String document,int response,long responseTime,long pageLoadTime,String url){
        this.doc = document;
        this.docContent = document;
        this.responseCode = response;
        this.responseTime = responseTime;
        this.loadTime = pageLoadTime;
        this.url = url;
    }

    /**
     * Lets a caller supply separate texts for the document and its content.
     */
    public BaseClientResponse(String document,String documentContent, int response,long responseTime,long pageLoadTime,String url){
        this.doc = document;
        this.docContent = documentContent;
        this.responseCode = response;
        this.responseTime = responseTime;
        this.loadTime = pageLoadTime;
        this.url = url;
    }

    public String getDocument(){
        return doc;
    }

    public String getDocumentContent(){
        return docContent;
    }

    public int getResponse(){
        return responseCode;
    }

    public long getResponseTime(){
        return responseTime;
    }

    public long getLoadTime(){
        return loadTime;
    }

    public String getResolvedURL(){
        return url;
    }
}

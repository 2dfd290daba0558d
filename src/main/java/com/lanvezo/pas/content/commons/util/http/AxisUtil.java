package com.lanvezo.pas.content.commons.util.http;

import org.apache.commons.httpclient.params.DefaultHttpParams;
import org.apache.commons.httpclient.params.DefaultHttpParamsFactory;
import org.apache.commons.httpclient.params.HttpParams;

public class AxisUtil {
  /**
   * The method for forcing preemptive authentication with a newly created HttpClient object.
   *
   * Note: This method is obviously specific to the HttpClient API.
   */
  public static void forcePreemptiveAuthentication() {
    DefaultHttpParams.setHttpParamsFactory(new DefaultHttpParamsFactory() {
      protected HttpParams createParams() {
        HttpParams params = super.createParams();
        params.setParameter("http.authentication.preemptive",
            Boolean.TRUE);
        return params;
      }
    });
  }
}

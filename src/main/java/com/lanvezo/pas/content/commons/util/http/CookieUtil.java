package com.lanvezo.pas.content.commons.util.http;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.httpclient.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A utility for converting between <code>Cookie</code> and <code>String</code> arrays.
 *
 * Note: the expiry date is stored as a date and time String representation, to the second.
 *
 */
public class CookieUtil {
  
  public static String[] fromCookie(Cookie c) {
    String[] encoded=new String[10];
    encoded[0]=c.getName();
    encoded[1]=c.getValue();
    encoded[2]=c.getDomain();
    encoded[3]=c.getPath();
    Date d = c.getExpiryDate();
    encoded[4]=d==null?"null":
                       DateFormat.getDateTimeInstance().
                       format(c.getExpiryDate());
    encoded[5]=""+c.getSecure();
    encoded[6]=""+c.isDomainAttributeSpecified();
    encoded[7]=""+c.isPathAttributeSpecified();
    encoded[8]=""+c.getVersion();
    encoded[9]=""+c.getComment();
    return encoded;
  }
  //builds two dimensions from Cookie[]
  public static String[][] fromCookies(Cookie[] c) {
    String s[][] = new String[c.length][6];
    for (int count = 0;count < c.length;count++) {
      s[count]=fromCookie(c[count]);
    }
    return s;
  }
  public static Cookie[] toCookies(String[][] s) throws Exception {
      Cookie[] c = new Cookie[s.length];
      for (int count = 0;count < c.length;count++) {
        c[count]=toCookie(s[count]);
      }
      return c;
  }
  /**
   * Returns a Cookie object, given an array of String elements.
   * 
   * @param encoded - an array of 10 Strings in the following order:
   * name : value : domain : path : expiryDate : secure : domainAttributeSpecified :
   * pathAttributeSpecified : version : comment
   * @return a new instance of a Cookie representing the given elements 
   * @throws <code>Exception</code>
   */
  public static Cookie toCookie(String[] encoded) throws Exception {
    if (encoded.length!=10) throw new Exception("Malformed cookie: length = "+encoded.length);
    String name,value,domain,path,comment;
    name=encoded[0];
    value=encoded[1];
    domain=encoded[2];
    path=encoded[3];
    Date expires;
    boolean secure,isDomainAttributeSpecified,isPathAttributeSpecified;
    int version;
    try {
      expires="null".equals(encoded[4])?null:
                           DateFormat.getDateTimeInstance().
                           parse(encoded[4]);
      secure=Boolean.parseBoolean(encoded[5]);
      isDomainAttributeSpecified=Boolean.parseBoolean(encoded[6]);
      isPathAttributeSpecified=Boolean.parseBoolean(encoded[7]);
      version=Integer.parseInt(encoded[8]);
    } catch (Exception e) {
      throw new Exception("Malformed cookie: "+e.getMessage());
    }
    comment="null".equals(encoded[9])?null:encoded[9];
    Cookie c = new Cookie(name,value,domain,path,expires,secure);

    c.setName(name);
    c.setValue(value);
    c.setDomain(domain);
    c.setPath(path);
    c.setComment(comment);
    c.setVersion(version);
    c.setDomainAttributeSpecified(isDomainAttributeSpecified);
    c.setPathAttributeSpecified(isPathAttributeSpecified);
    c.setSecure(secure);
    c.setExpiryDate(expires);
    return c;
  }

  /**
   * Returns a BasicClientCookie Array, given a two dimensional array of String elements.
   * 
   * @param encodedCookies - A meta array of String arrays in the following order:
   * name : value : domain : path : expiryDate : secure : version : comment
   * @return a new array of BasicClientCookies
   */
  public static BasicClientCookie[] fromStringArray(String[][] encodedCookies) {
    BasicClientCookie[] cookies = new BasicClientCookie[encodedCookies.length];
    
    for (int i = 0; i < encodedCookies.length; i++) {
      String[] encodedCookie = encodedCookies[i];
      BasicClientCookie cookie = new BasicClientCookie(encodedCookie[0],encodedCookie[1]);
      cookie.setDomain(encodedCookie[2]);
      cookie.setPath(encodedCookie[3]);
      try {
        Date expDate = DateFormat.getDateTimeInstance().parse(encodedCookie[4]);
        cookie.setExpiryDate(expDate);
      } catch (ParseException e) {
      }
      cookie.setSecure(Boolean.parseBoolean(encodedCookie[5]));
      cookie.setVersion(Integer.parseInt(encodedCookie[6]));
      cookie.setComment(encodedCookie[7]);
      cookies[i] = cookie;
    }
    
    return cookies;
  }
  
  /**
   * Returns a two dimensional String array  given a BasicClientCookie array
   * 
   * @param cookies - a  array of BasicClientCookies
   * @return a new meta array of String arrays
   */
  public static String[][] toStringArray(BasicClientCookie[] cookies) {
    String[][] encodedCookies = new String[cookies.length][8];
    for (int i = 0; i < cookies.length; i++) {
      encodedCookies[i][0] = cookies[i].getName();
      encodedCookies[i][1] = cookies[i].getValue();
      encodedCookies[i][2] = cookies[i].getDomain();
      encodedCookies[i][3] = cookies[i].getPath();
      Date expDate = cookies[i].getExpiryDate();
      encodedCookies[i][4] = expDate == null ? "null" : DateFormat.getDateTimeInstance().format(expDate);
      encodedCookies[i][5] = "" + cookies[i].isSecure();
      encodedCookies[i][6] = ""+cookies[i].getVersion();
      encodedCookies[i][7] = cookies[i].getComment();
    }
    return encodedCookies;
  }
}

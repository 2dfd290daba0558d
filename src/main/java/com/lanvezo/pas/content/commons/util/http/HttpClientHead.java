/*
 * Issues an HTTP HEAD through the inherited HTTPClient logic and reports the response headers.
 * getMethod builds a HeadMethod that asks the server to close the connection, caughtInitMethod
 * applies the "followRedirects" input, and the addHttpResults override writes every response
 * header into a "header" field. execute runs the base action and, on return code 0, adds a "urls"
 * field from whatever document came back. getActionTemplate declares "followRedirects" plus the
 * "urls" and "header" outputs.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.hp.oo.utils.StringUtils;
import com.iconclude.webservices.extensions.java.interfaces.IActionRegistry;
import com.iconclude.webservices.extensions.java.interfaces.ISessionContext;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.RASBinding;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
 * Issues "HEAD" requests via HTTP.  HTTP HEAD is identical to GET, except 
 * that the server MUST NOT return a message-body in the response. The response
 * headers are placed in the result field named "header".
 * 
 */
public class HttpClientHead extends HTTPClient<HeadMethod> {
  @Override
  protected String getOperationName() {
    return "HEAD";
  }


  public ActionResult execute(ISessionContext sessionContext, ActionRequest anActionRequest,
      IActionRegistry actionRegistry) throws Exception {
    // Unlike the GET action, success is tested with == 0, so a non-zero code falls straight
    // through to the final return.
    ActionResult result = super.execute(sessionContext, anActionRequest, actionRegistry);
    try {
      // Only extract urls if returnCode is OK
      if (result.getReturnCode() == 0) {
    	  // A null document becomes the empty string so getURLs always receives a string, together
    	  // with the "URL" result field.
    	  String document = (String) result.map("document");
          if(document == null) {
            document = "";
          }
    	  //parse and add all urls with base url
          result.add("urls", getURLs(document, (String) result.map("URL")));
      }
    } catch (Exception e) {
      // A failure while extracting URLs is recorded as return code -4 with the exception text;
      // Errors are not caught here.
      result.setReturnCode(-4);
      result.setException(StringUtils.toString(e));
    }
    return result;
  }
  
  public ActionTemplate getActionTemplate() {
    ActionTemplate actionTemplate = new ActionTemplate();
    // The description lists inputs, then results, then responses, matching the fields declared
    // below.
    actionTemplate.setDescription(new StringBuilder()
    .append(getBaseDescription())
    .append(getInputsDescription())
    .append("followRedirects - specifies whether or not the get command should automatically follow redirects.\n")
    .append(getResultsDescription())
    .append("urls - a list of urls linked to by this page. Each url is only listed once.\n")
    .append("header - the response header\n")
    .append(getResponseDescription()).toString());
    
    //add inputs
    RASBinding followRedirectsBinding = RASBindingFactory.createEmptyRASBinding();
    // Both flags are cleared before the binding is registered under "followRedirects".
    followRedirectsBinding.assignTo = false;
    followRedirectsBinding.assignFrom = false;     
    Map parameters = getParameters();
    parameters.add("followRedirects", followRedirectsBinding);    
    actionTemplate.setParameters(parameters);
    
    //add outputs
    Map results = getResultFields();
    results.add("urls", ""); 
    // "header" is declared with an empty default so it appears among the template's outputs.
    results.add("header","");
    actionTemplate.setResultFields(results);
    
    //add responses
    actionTemplate.setResponses(getResponses());
    
    return actionTemplate;
  }

  @Override
  protected HeadMethod getMethod(String url) {
    HeadMethod method = new HeadMethod(url);
    // "Connection: Close" asks the server to drop the connection after this response.
    method.setRequestHeader("Connection", "Close");
    return method;
  }

  @Override
  protected void caughtInitMethod(HeadMethod method, ActionRequest req) {
    method.setFollowRedirects(followRedirects(req));
  }
  
  @Override
  protected void addHttpResults(HeadMethod method, ActionResult result)
  	throws Exception 
  {
    // Each header becomes one "Name: value" line ending in a newline; two headers Content-Type
    // text/html and Content-Length 0 give "Content-Type: text/html\nContent-Length: 0\n", and no
    // headers give the empty string.
    StringBuffer headerBuf = new StringBuffer();
  	Header[] responseHeaders = method.getResponseHeaders();
  	for (Header h : responseHeaders){  
  		headerBuf.append(h.getName()).append(": ").append(h.getValue()).append("\n");  		
  	}
  	result.add("header",headerBuf.toString());
  }

  /**
   * Runs the action once with only a "url" parameter and null session and registry, printing the
   * return code, the exception and the first three entries; an index exception from a shorter
   * result is caught and printed.
   */
  public static void main(String[] args) {
    ActionRequest ar = new ActionRequest();
    Map map = new Map();
    map.add("url","http://10.50.0.162");
    ar.setParameters(map);
    HttpClientHead mw = new HttpClientHead();
    try{
      // null args could cause errors; depending on test
      ActionResult ares = mw.execute(null,ar,null);  // the main test
      System.out.println(ares.getReturnCode());
      System.out.println(ares.getException());
      System.out.println(ares.getEntries()[0].getValue());
      System.out.println(ares.getEntries()[1].getName()+"---"+ares.getEntries()[1].getValue());
      System.out.println(ares.getEntries()[2].getName()+"---"+ares.getEntries()[2].getValue());
      
    } catch (Exception e) {
      e.printStackTrace();

    }
  }
}

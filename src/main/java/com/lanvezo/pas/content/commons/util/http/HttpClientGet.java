/*
 * Issues an HTTP GET through the inherited HTTPClient logic and adds the links found in the
 * returned page. getMethod builds a GetMethod that asks the server to close the connection,
 * caughtInitMethod applies the "followRedirects" input, and execute runs the base action before
 * adding a "urls" field. On a post-processing failure it also records "errorMessage", return code
 * -4 and the exception text. getActionTemplate adds "followRedirects" and "urls" to the base
 * inputs and outputs.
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

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Issues "GET" requests via HTTP (see <a href="http://tools.ietf.org/html/rfc2616#section-9">
 * RFC 2616</a> for details).
 * 
 */
public class HttpClientGet extends HTTPClient<GetMethod> {
  @Override
  protected String getOperationName() {
    return "GET";
  }


  public ActionResult execute(ISessionContext sessionContext, ActionRequest anActionRequest,
      IActionRegistry actionRegistry) throws Exception {
    // Post-processing happens only on return code 0; any other code returns the base result as is.
    ActionResult result = super.execute(sessionContext, anActionRequest, actionRegistry);
    try {
      // Only extract urls if returnCode is OK
      if (result.getReturnCode() != 0) {
        return result;
      }
      // A null document is replaced by the empty string, so getURLs scans nothing and the "URL"
      // result field is still passed along.
      String document = (String) result.map("document");
      if(document == null) {
        document = "";
      }
      result.add("urls", getURLs(document, (String) result.map("URL")));
    } catch (Throwable e)
    {
      // Catching Throwable turns Errors as well as Exceptions into a -4 result; "errorMessage" is
      // null when the throwable carries no message.
      result.add("errorMessage", e.getMessage());
      result.setReturnCode(-4);
      result.setException(StringUtils.toString(e));
    }
    return result;
  }
  
  @Override
public ActionTemplate getActionTemplate() {
    ActionTemplate actionTemplate = new ActionTemplate();
    actionTemplate.setDescription(getBaseDescription()
        + getInputsDescription()
        + "followRedirects - specifies whether or not the get command should automatically " +
            "follow redirects.\n"
        + getResultsDescription()
        + "urls - a list of urls linked to by this page. Each url is only listed once.\n"
        + getResponseDescription());
    RASBinding followRedirectsBinding = RASBindingFactory.createEmptyRASBinding();
    // Both flags are cleared on the binding before it is added as the "followRedirects" input.
    followRedirectsBinding.assignTo = false;
    followRedirectsBinding.assignFrom = false;
    
    Map parameters = getParameters();
    parameters.add("followRedirects", followRedirectsBinding);
    
    actionTemplate.setParameters(parameters);
    Map results = getResultFields();
    results.add("urls", "");
    actionTemplate.setResultFields(results);
    actionTemplate.setResponses(getResponses());
    return actionTemplate;
  }

  @Override
  protected GetMethod getMethod(String url) {
    GetMethod get = new GetMethod(url);
    // "Connection: Close" keeps the connection from being reused after this response.
    get.setRequestHeader("Connection","Close");

    return get;
  }

  @Override
  protected void caughtInitMethod(GetMethod method, ActionRequest parameters) {
    method.setFollowRedirects(followRedirects(parameters));
  }

  /**
   * Runs the action once with a single "url" parameter and null session and registry, printing the
   * return code, the exception and the first three entries; an index exception from a shorter
   * result is caught and printed.
   */
  public static void main(String[] args) {
    ActionRequest ar = new ActionRequest();
    Map map = new Map();
    map.add("url","http://192.168.1.42:8888/SiteScope/cgi/go.exe/SiteScope?page=monitor&operation=RefreshMonitor&refresh=true&group=Applications.1&id=8&account=administrator");
    ar.setParameters(map);
    HttpClientGet mw = new HttpClientGet();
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

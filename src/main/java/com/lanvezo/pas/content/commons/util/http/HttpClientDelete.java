/*
 * Sends an HTTP DELETE through the inherited HTTPClient logic and enriches the result afterwards.
 * getMethod builds a DeleteMethod that asks the server to close the connection, caughtInitMethod
 * applies the "followRedirects" input to it, and execute runs the base action before adding a
 * "urls" field taken from the returned document. getActionTemplate extends the base inputs and
 * outputs with "followRedirects" and "urls".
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

import org.apache.commons.httpclient.methods.DeleteMethod;

/**
 * Issues "DELETE" requests via HTTP.  HTTP DELETE uses the same rules that HTTP GET uses,
 * but results in deletion of the URI, not retrieval.
 * 
 */
public class HttpClientDelete extends HTTPClient<DeleteMethod> {
  @Override
  protected String getOperationName() {
    return "DELETE";
  }


  public ActionResult execute(ISessionContext sessionContext, ActionRequest anActionRequest,
      IActionRegistry actionRegistry) throws Exception {
    // URLs are extracted only when the base action returned 0; any other code is returned
    // unchanged. Only Exception subclasses are caught below, so an Error from extraction still
    // propagates.
    ActionResult result = super.execute(sessionContext, anActionRequest, actionRegistry);
    try {
      // Only extract urls if returnCode is OK
      if (result.getReturnCode() != 0) {
        return result;
      }
      // A missing document becomes the empty string so getURLs always receives a string, paired
      // with the "URL" result field.
      String document = (String) result.map("document");
      if(document == null) {
        document = "";
      }
      result.add("urls", getURLs(document, (String) result.map("URL")));
    } catch (Exception e) {
      // A failed extraction keeps the base result but marks it with return code -4 and the
      // exception text.
      result.setReturnCode(-4);
      result.setException(StringUtils.toString(e));
    }
    return result;
  }
  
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
    // Both binding flags are cleared before the binding is registered under "followRedirects".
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
  protected DeleteMethod getMethod(String url) {
    DeleteMethod get = new DeleteMethod(url);
    // "Connection: Close" asks the server to drop the connection after this single response.
    get.setRequestHeader("Connection", "Close");
    return get;
  }

  @Override
  protected void caughtInitMethod(DeleteMethod method, ActionRequest parameters) {
    method.setFollowRedirects(followRedirects(parameters));
  }

  /**
   * Runs the action once with only a "url" parameter and a null session and registry, then prints
   * the return code, the exception and the first three result entries; fewer than three entries
   * raise an index exception, which the catch prints.
   */
  public static void main(String[] args) {
    ActionRequest ar = new ActionRequest();
    Map map = new Map();
    map.add("url","http://10.51.0.153:8032/test.txt");
    ar.setParameters(map);
    HttpClientDelete mw = new HttpClientDelete();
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

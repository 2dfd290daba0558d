/*
 * Sends an HTTP TRACE request and, on success, adds a "urls" result taken from the returned
 * document. execute runs the inherited request, then passes the "document" and "URL" result
 * entries to the inherited getURLs. getMethod builds the TraceMethod with a closing connection
 * header, and caughtInitMethod applies the redirect setting.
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

import org.apache.commons.httpclient.methods.TraceMethod;

public class HttpClientTrace extends HTTPClient<TraceMethod> {
    protected String getOperationName() {
		return "TRACE";
	}
	public ActionResult execute( ISessionContext iSessionContext, ActionRequest anActionRequest, IActionRegistry iActionRegistry ) throws Exception{
		ActionResult result=super.execute(iSessionContext, anActionRequest, iActionRegistry);

		try{
			// A non-zero return code from the base execute is passed back untouched, with no urls
			// entry added.
			if(result.getReturnCode() != 0){
				return result;
			}

			String document = (String)result.map("document");
			// A missing document is treated as empty, so getURLs always receives a string.
			if(document==null)
				document="";
			result.add("urls", getURLs(document,(String)result.map("URL")));

		} catch(Exception e) {
			// Any failure while extracting the links sets return code -4 and the exception text,
			// but keeps the entries the result already holds.
			result.setReturnCode(-4);
			result.setException(StringUtils.toString(e));
		}
		return result;
	}
	public ActionTemplate getActionTemplate() {
        ActionTemplate actionTemplate = new ActionTemplate();
        actionTemplate.setDescription(
        		getBaseDescription() +
                getInputsDescription() +
                "followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +
                getResultsDescription() +
                "urls - a list of urls linked to by this page. Each url is only listed once.\n" +
                getResponseDescription());

        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignTo = false;
        binding.assignFrom = false;
        Map parameters = getParameters();
        parameters.add("followRedirects", binding);
        actionTemplate.setParameters(parameters);

        // Adds "urls", with an empty default, to the inherited result fields.
        Map results = getResultFields();
        results.add("urls", "");
        actionTemplate.setResultFields(results);

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    @Override
    protected TraceMethod getMethod(String url) {
        TraceMethod get = new TraceMethod(url);
        get.setRequestHeader("Connection", "Close");
        return get;
    }

    @Override
    protected void caughtInitMethod(TraceMethod method, ActionRequest parameters) {
        // Redirect following comes from the inherited followRedirects helper applied to the
        // request.
        method.setFollowRedirects(followRedirects(parameters));
    }


    /**
     * Sample driver: runs execute with an empty parameter map, with no url set, and a null session
     * context and registry, then prints the return code, the exception and the first three result
     * entries.
     */
    public static void main(String[] args) {
		ActionRequest ar = new ActionRequest();
		Map map=new Map();
		ar.setParameters(map);
		HttpClientTrace mw=new HttpClientTrace();
		try{
			ActionResult ares =mw.execute(null,ar,null);
			System.out.println(ares.getReturnCode());
			System.out.println(ares.getException());
			System.out.println(ares.getEntries()[0].getValue());
			System.out.println(ares.getEntries()[1].getName()+"---"+ares.getEntries()[1].getValue());
			System.out.println(ares.getEntries()[2].getName()+"---"+ares.getEntries()[2].getValue());

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

/*
 * Sends an HTTP OPTIONS request and reports the server's allowed methods as one comma-separated
 * "allowedMethods" result. getMethod builds the OptionsMethod with a closing connection header,
 * and caughtInitMethod applies the redirect setting. addHttpResults copies the allowed methods
 * from the method into the result, while execute simply delegates to the inherited implementation.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.iconclude.webservices.extensions.java.interfaces.IActionRegistry;
import com.iconclude.webservices.extensions.java.interfaces.ISessionContext;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.RASBinding;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;

import java.util.Enumeration;

import org.apache.commons.httpclient.methods.OptionsMethod;

public class HttpClientOptions extends HTTPClient<OptionsMethod> {
	protected String getOperationName() {
		return "OPTIONS";
		
	}
	public ActionResult execute(ISessionContext iSessionContext,ActionRequest anActionRequest,IActionRegistry iActionRegistry) throws Exception{
		return super.execute(iSessionContext,anActionRequest,iActionRegistry);
	}

	protected void caughtInitMethod( OptionsMethod method, ActionRequest req ){
		// Redirect following comes from the inherited followRedirects helper applied to the
		// request.
		method.setFollowRedirects(followRedirects( req ) );
	}

	protected void addHttpResults( OptionsMethod method, ActionResult result ) throws Exception {
		// Appends each value from getAllowedMethods followed by a comma, then strips the last
		// comma. For example, GET, HEAD and OPTIONS give "GET,HEAD,OPTIONS,", which is stored as
		// "GET,HEAD,OPTIONS". With no methods the string stays empty.
		StringBuffer allowedBuf=new StringBuffer(); 
		Enumeration allowedMethods = method.getAllowedMethods();
		while(allowedMethods.hasMoreElements()){
			allowedBuf.append(allowedMethods.nextElement()).append(",");
		}
		String allowed=allowedBuf.toString();
		// drop the trailing comma
		if(allowed.length()>1)
			allowed=allowed.substring(0,allowed.length()-1);
		result.add( "allowedMethods", allowed);
	}

	public ActionTemplate getActionTemplate(){
		ActionTemplate actionTemplate = new ActionTemplate();
		actionTemplate.setDescription( getBaseDescription() +
										getInputsDescription() +
										"followRedirects - specifies whether or not the get command should automatically follow redirects.\n" +
										getResultsDescription() +
										"urls - a list of urls linked to by this page. Each url is only listed once.\n"+
										"allowedMethods - a list of allowed HTTP methods\n" +
										getResponseDescription());

		RASBinding binding =  RASBindingFactory.createEmptyRASBinding();
		binding.assignTo = false;
		binding.assignFrom = false;
		Map parameters = getParameters();
		parameters.add( "followRedirects",  binding );
		actionTemplate.setParameters( parameters );

		// Besides the inherited result fields, declares "urls" and "allowedMethods", both with
		// empty defaults.
		Map results=getResultFields();
		results.add( "urls", "" );
		results.add( "allowedMethods", "" );
		actionTemplate.setResultFields(results );

		actionTemplate.setResponses( getResponses() );

		return actionTemplate;
    }
    @Override
    protected OptionsMethod getMethod(String url) {
        OptionsMethod method=new OptionsMethod(url);
        // Asks the server to close the connection after replying.
        method.setRequestHeader("Connection", "Close");
        return method;
    }
	
	/**
	 * Sample driver: sends OPTIONS to one URL with a null session context and registry, then
	 * prints the return code, the exception and the first three result entries.
	 */
	public static void main(String[] args) {
		ActionRequest ar = new ActionRequest();
		Map map=new Map();
		map.add("url","http://optionsserver.example/");
		ar.setParameters(map);
		HttpClientOptions mw=new HttpClientOptions();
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

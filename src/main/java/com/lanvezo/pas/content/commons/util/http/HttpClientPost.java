/*
 * Sends an HTTP POST whose body is a form built from two delimited lists, input names and input
 * values, paired by position. caughtInitMethod splits both lists, checks that they have the same
 * number of elements and sets the pairs as the request body. getMethod builds the PostMethod with
 * a closing connection header, and getActionTemplate adds the two lists and the delimiter to the
 * inputs.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.hp.oo.utils.ListProc;
import com.hp.oo.utils.StringUtils;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.RASBinding;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;

import java.util.ArrayList;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpClientPost extends HTTPClient<PostMethod> {
    protected String getOperationName(){
        return "POST";
    }

	public ActionTemplate getActionTemplate() {
        ActionTemplate actionTemplate = new ActionTemplate();
        actionTemplate.setDescription(getBaseDescription()+  getInputsDescription()
			+"inputNameList - A list containing the names of inputs that should be used for the post operation\n"
			+"inputValueList - A list containing the values of inputs that should be used for the operation MUST be the same length as the list of names\n" +
			"delimiter - A delimiter that seperates the elements in the name and value list.\n"
			+getResultsDescription()+getResponseDescription());

        // One binding is shared by all three added parameters.
        RASBinding binding = RASBindingFactory.createEmptyRASBinding(true,false);
        binding.assignFrom=false;
        binding.assignTo=false;
        Map parameters = getParameters();
		parameters.add("inputValueList", binding);

        parameters.add("inputNameList", binding);
        parameters.add("delimiter", binding);
        actionTemplate.setParameters(parameters);

        actionTemplate.setResultFields(getResultFields());

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }


    /**
     * Both lists must be non-empty; if either one is empty the method throws "Required input not
     * provided".
     */
    @Override
    protected void caughtInitMethod(PostMethod method, ActionRequest parameters) throws Exception{
		String delimiter = StringUtils.resolveString(parameters,"delimiter");
		String inputNameList = StringUtils.resolveString(parameters,"inputNameList");
        String inputValueList = StringUtils.resolveString(parameters, "inputValueList");

        // Only a null or empty delimiter falls back to a comma. It is not trimmed, so a single
        // space is a valid delimiter here.
        if(delimiter == null || delimiter.equals(""))
            delimiter = ",";

        if(inputNameList.length() > 0 && inputValueList.length() > 0){
            ArrayList<String> inputs = ListProc.toList(inputNameList, delimiter);
            ArrayList<String> values =ListProc.toList(inputValueList, delimiter);

            // For example, names "a,b" with values "1,2" give the pairs a=1 and b=2, while values
            // "1" alone throw.
            if(inputs.size() != values.size())
                throw new Exception("Invalid inputs: input name list and input value list must have the same length");
            NameValuePair[] postInputs = new NameValuePair[inputs.size()];
            for (int count = 0; count < postInputs.length; count++) {
                postInputs[count] = new NameValuePair(inputs.get(count), values.get(count));
            }

            // An array of NameValuePair makes the body a URL-encoded form, with the pairs in list
            // order.
            method.setRequestBody(postInputs);
            // Returning skips the throw below, which runs only when a list is empty.
            return;
        }
        throw new Exception("Required input not provided: input names and values are required");
	}

    @Override
    protected PostMethod getMethod(String url) {
        PostMethod post = new PostMethod(url);
        post.setRequestHeader("Connection", "Close");
        return post;
    }
}

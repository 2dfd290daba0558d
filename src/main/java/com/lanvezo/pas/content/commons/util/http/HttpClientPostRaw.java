/*
 * Posts one document, unchanged, as the request body with the content type the caller gives.
 * caughtInitMethod chooses the charset from the characterSet input, else from a charset inside the
 * content type, else ISO-8859-1, and encodes the document with it. getMethod builds the PostMethod
 * with a closing connection header.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.hp.oo.utils.StringUtils;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.RASBinding;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class HttpClientPostRaw extends HTTPClient<PostMethod> {
    protected String getOperationName() {
        return "POST";
    }

    @Override
    public ActionTemplate getActionTemplate() {
        ActionTemplate actionTemplate = new ActionTemplate();
        actionTemplate.setDescription(getBaseDescription() +
                "The data to be sent is contained in a document, which the server stores in a temporary location." +
                getInputsDescription() +
                "contentType - The content type\n" +
                "postDocument - the document to post (as is)\n" +
                getResultsDescription() +
                getResponseDescription());

        // One binding is shared by url, postDocument and contentType, which are added beside the
        // inherited parameters.
        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignFrom = false;
        binding.assignTo = false;
        Map parameters = getParameters();
        parameters.add("url", binding);
        parameters.add("postDocument", binding);
        parameters.add("contentType", binding);
        actionTemplate.setParameters(parameters);

        actionTemplate.setResultFields(getResultFields());

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }


    @Override
    protected void caughtInitMethod(PostMethod method, ActionRequest parameters) throws Exception {
        String data = StringUtils.resolveString(parameters, "postDocument");
        String contentType = StringUtils.resolveString(parameters, "contentType");
        String charset = StringUtils.resolveString(parameters, "characterSet");
        // fall back to the charset given in the content type, then to ISO-8859-1
        if (StringUtils.isNull(charset)) {
            if (contentType.contains("charset")) {
                // Takes the text from the first "charset" onward, then the piece after the first
                // '='. For "text/xml; charset=UTF-8", temp is "charset=UTF-8" and charset becomes
                // "UTF-8".
                String temp = contentType.substring(contentType.indexOf("charset"));
                if (temp.contains("=")) {
                    charset = temp.split("=")[1];
                }
            }
            if (StringUtils.isNull(charset)) {
                charset = "ISO-8859-1";
            }
        }

        // The entity gets no content type, only the charset that turns the document into bytes, so
        // the caller's Content-Type is added as a header below, unchanged.
        method.setRequestEntity(new StringRequestEntity(data, null, charset));
        method.addRequestHeader("Content-Type", contentType);
    }

    @Override
    protected PostMethod getMethod(String url) {
        // Asks the server to close the connection after replying.
        PostMethod post = new PostMethod(url);
        post.setRequestHeader("Connection", "Close");
        return post;
    }
}

/*
 * Sends an HTTP PUT whose body is a file, a literal string or nothing. getMethod builds the
 * PutMethod with chunked body transfer and a closing connection header. caughtInitMethod turns off
 * redirect following and chooses the body from the "file" and "string" inputs, rejecting a request
 * that sets both. The template describes only the file input beside the inherited ones.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.hp.oo.utils.StringUtils;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.RASBinding;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;

import java.io.File;

import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class HttpClientPut extends HTTPClient<PutMethod> {
    protected String getOperationName() {
        return "PUT";
    }

    public ActionTemplate getActionTemplate() {
        ActionTemplate actionTemplate = new ActionTemplate();

        actionTemplate.setDescription(getBaseDescription() + getInputsDescription() + "file" + " - The file to put on the specified url.\n" + getResultsDescription() + getResponseDescription());

        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignFrom = false;
        binding.assignTo = false;
        Map parameters = getParameters();
        parameters.add("file", binding);
        actionTemplate.setParameters(parameters);

        actionTemplate.setResultFields(getResultFields());

        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    @Override
    protected PutMethod getMethod(String url) {
        PutMethod put = new PutMethod(url);
        put.setRequestHeader("Connection", "Close");
        // Chunked transfer encoding sends the body without needing a Content-Length up front.
        put.setContentChunked(true);
        return put;
    }

    @Override
    protected void caughtInitMethod(PutMethod method, ActionRequest parameters) throws Exception {
        // an entity enclosing method cannot follow redirects by itself: a 3xx comes back as REDIRECTION
        method.setFollowRedirects(false);
        String string=StringUtils.resolveString(parameters,"string");
        String file=StringUtils.resolveString(parameters,"file");
        // There are three cases: neither input set gives an empty string body, both set throws,
        // and exactly one set becomes the body. A null and an empty string count the same.
        if ((file == null || file.equals("")) && (string == null || string.equals("")))
            method.setRequestEntity(new StringRequestEntity("", null, null));
        else if (file != null && !file.equals("") && string != null && !string.equals(""))
            throw new Exception("A value must be specified to a single one of the 'file' and 'string' inputs, not to both!");
        else {
            // Here at most one of the two inputs is set, so only one entity is ever assigned.
            if (string != null && !string.equals(""))
                method.setRequestEntity(new StringRequestEntity(string, null, null));
            if (file != null && file.compareTo("") != 0) {
                // The body is the file read from that path, with a null content type.
                method.setRequestEntity(new FileRequestEntity(new File(file), null));
            }
        }
    }

    /**
     * Sample driver: puts one local file to a URL with a null session context and registry, then
     * prints the return code, the exception and the first three result entries.
     */
    public static void main(String[] args) {
        ActionRequest ar = new ActionRequest();
        Map map = new Map();
        map.add("file", "C:\\temp\\upload.txt");
        map.add("url", "http://testserver.example:8032/test.txt");
        ar.setParameters(map);

        HttpClientPut mw = new HttpClientPut();
        try {
            ActionResult ares = mw.execute(null, ar, null);
            System.out.println(ares.getReturnCode());
            System.out.println(ares.getException());
            System.out.println(ares.getEntries()[0].getValue());
            System.out.println(ares.getEntries()[1].getName() + "---" + ares.getEntries()[1].getValue());
            System.out.println(ares.getEntries()[2].getName() + "---" + ares.getEntries()[2].getValue());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

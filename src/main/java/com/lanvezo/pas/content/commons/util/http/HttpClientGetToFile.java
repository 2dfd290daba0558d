/*
 * Downloads a URL with GET and writes the body to the file named by the "file" input instead of
 * returning it as the document. getBaseClientInstance supplies an anonymous BaseClient: its
 * processIncoming streams the body to that file, decodes the file back into the docContent buffer
 * using the response charset, and returns a notice holding the file's absolute path. Its execute
 * then rebuilds the response with that decoded text as the second constructor argument. The
 * template adds "followRedirects" and "file" inputs, and execute adds no result fields of its own.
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
import com.iconclude.webservices.extensions.java.util.ActionRequestUtils;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClient;
import com.lanvezo.pas.content.commons.util.http.impl.BaseClientResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpClientGetToFile extends HTTPClient<GetMethod> {

  /**
   * Lives on the action instance and is shared with the anonymous client; each processIncoming
   * replaces it, so it holds the text of the latest download only.
   */
  private StringBuffer docContent = new StringBuffer("");
  /**
   * Returns "GET"
   */
  @Override
  protected String getOperationName() {
    return "GET";
  }

  /**
   * Returns an implementation of BaseClient that writes the downloaded data to the
   * requested file and returns a string that tells the user where to find it.
   */
  protected BaseClient getBaseClientInstance(ActionRequest req) {
    // The destination is resolved once from the "file" input when the client is created; every
    // processIncoming on that client writes to the same file.
    File dest = new File(ActionRequestUtils.
        resolveStringParam(req, "file"));
    return new BaseClient() {
      public <K extends HttpMethodBase> BaseClientResponse execute(K base, URL url, String username, String password) throws Exception {
        BaseClientResponse response = super.execute(base, url, username, password);
        // Built after super.execute returns, so docContent already reflects any processIncoming
        // run during it; the document stays the path notice while the decoded file text goes in
        // the second argument.
        return new BaseClientResponse(response.getDocument(), docContent.toString(), response.getResponse(), response.getResponseTime(), response.getLoadTime(), response.getResolvedURL());
      }
      @Override
      public String processIncoming(InputStream docStream, String charset)
          throws IOException {
        // Opening a FileOutputStream this way truncates an existing file rather than appending.
        FileOutputStream fw = new FileOutputStream(dest);
        try {
          int b;
          byte[] buffer = new byte[1024];
          while (true) {
            // Each read returns up to 1024 bytes, or -1 at end of stream; a 2500-byte body is
            // written as 1024, 1024 and 452 bytes, then -1 flushes and ends the loop.
            b = docStream.read(buffer, 0, buffer.length);
            if (b < 0) {
              fw.flush();
              break;
            }
            fw.write(buffer, 0, b);
          }
        } finally {
          // Closing in finally releases the file even when a read or write throws.
          fw.close();
        }
        docContent = new StringBuffer("");
        // The bytes just written are decoded one char at a time with the charset passed in; the
        // finally closes the reader if decoding fails.
        InputStreamReader fr = new InputStreamReader(new FileInputStream(dest), charset);
        int ch;
        try {
          while ((ch = fr.read()) != -1) {
            docContent.append((char)ch);
          }
        } finally {
          fr.close();
        }
        return "Document is not returned. Document was written to: "+dest.getAbsolutePath();
      }
    };
  }

  /**
   * Performs the execute operation and sets an unexpected error return code
   * if post-processing of the result fails.
   */
  public ActionResult execute(ISessionContext sessionContext, ActionRequest anActionRequest, IActionRegistry actionRegistry) throws Exception {
    ActionResult result = super.execute(sessionContext, anActionRequest, actionRegistry);
    try {
      // A non-zero return code is passed through unchanged; any Exception in the later steps sets
      // return code -4 and the exception text.
      if (result.getReturnCode() != 0) {
        return result;
      }
      String document = (String) result.map("document");
      if(document == null) {
        document = "";
      }
    } catch (Exception e) {
      result.setReturnCode(-4);
      result.setException(StringUtils.toString(e));
    }
    return result;
  }

  /**
   * Returns an ActionTemplate that adds the following inputs to the default HTTPClient ones:
   *   -"followRedirects" : Whether or not the get command should automatically follow redirects.
   *   -"file" : The file in which to store the read data from the specified url.
   * The outputs are the default HTTPClient ActionTemplate outputs.
   */
  @Override
  public ActionTemplate getActionTemplate() {
    ActionTemplate actionTemplate = new ActionTemplate();
    actionTemplate.setDescription(getBaseDescription()
        + getInputsDescription()
        + "followRedirects - specifies whether or not the get command should automatically " +
            "follow redirects.\n"
        + "file - The file in which to store the read data from the specified utl.\n"
        + getResultsDescription()
        + getResponseDescription());

    RASBinding fileBinding = RASBindingFactory.createEmptyRASBinding();
    // This binding uses the two-argument factory, while the "file" binding takes the no-argument
    // form.
    RASBinding followRedirectsBinding = RASBindingFactory.createEmptyRASBinding(true, false);

    Map parameters = getParameters();
    parameters.add("followRedirects", followRedirectsBinding);
    parameters.add("file", fileBinding);
    actionTemplate.setParameters(parameters);

    Map results = getResultFields();
    actionTemplate.setResultFields(results);
    actionTemplate.setResponses(getResponses());
    return actionTemplate;
  }
  @Override
  protected GetMethod getMethod(String url) {
    // A plain GetMethod: unlike the other GET action, no "Connection: Close" header is set here.
    return new GetMethod(url);
  }
  @Override
  protected void caughtInitMethod(GetMethod method, ActionRequest parameters) {
    // Applies the "followRedirects" input to the request before it is sent.
    method.setFollowRedirects(followRedirects(parameters));
  }
}

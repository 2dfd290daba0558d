/*
 * Fetches the URL given as the first argument with a GET through the newer client inputs and
 * executor, then prints the status code, httpResult, document and error message of the answer.
 */
import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.content.http.OOHttpClientInputsTen;
import com.hp.oo.content.http.OOHttpClientRequestExecutorTen;
import com.hp.oo.content.http.utils.HttpUtilsTen;
import com.hp.oo.entities.http.OOCertificate;
import com.hp.oo.entities.http.OOExtraConfig;
import com.hp.oo.entities.http.OOHttp;
import com.hp.oo.entities.http.OOProxy;
import com.hp.oo.entities.http.OOUri;

/** GETs the URL given through the client API and prints the status code, httpResult and document. */
public class GetUrl {
    public static void main(String[] args) throws Exception {
        // Proxy, certificate and extra config are built empty, so every field they hold is null;
        // running with no argument fails here on args[0].
        OOHttp http = new OOHttp(new OOUri(args[0]), new OOProxy(), new OOCertificate(), new OOExtraConfig());
        OOHttpClientInputsTen inputs = HttpUtilsTen.getOOHttpClientInputs(http, OOHttpClientInputsTen.Method.GET);
        OOHttpClientResponse response = new OOHttpClientRequestExecutorTen().executeRequest(inputs);
        System.out.println("statusCode: " + response.getStatusCode());
        System.out.println("httpResult: " + response.getHttpResult());
        System.out.println("document: " + response.getDocument());
        System.out.println("errorMessage: " + response.getErrorMessage());
    }
}

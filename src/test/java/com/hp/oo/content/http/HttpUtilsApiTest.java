/*
 * Plugs the earlier client API into the jobs that ClientJobs runs. inputs turns an OOHttp and a
 * method name into OOHttpClientInputs through HttpUtils, then copies over the settings HttpUtils
 * leaves out. execute sends those inputs with a fresh OOHttpClientRequestExecutor.
 */
package com.hp.oo.content.http;

import com.hp.oo.content.commons.util.http.OOHttpClientInputs;
import com.hp.oo.content.commons.util.http.OOHttpClientInputsBase;
import com.hp.oo.content.commons.util.http.OOHttpClientRequestExecutor;
import com.hp.oo.content.commons.util.http.OOHttpClientResponse;
import com.hp.oo.entities.http.OOExtraConfig;
import com.hp.oo.entities.http.OOHttp;
import com.hp.oo.utils.HttpUtils;

/** The jobs through the earlier generation: HttpUtils and OOHttpClientRequestExecutor. */
class HttpUtilsApiTest extends ClientJobs {

    HttpUtilsApiTest() throws Exception {
    }

    @Override
    OOHttpClientInputsBase inputs(OOHttp http, String method, String rawString, String rawFile) throws Exception {
        // valueOf throws IllegalArgumentException for a name the earlier enum lacks, so the jobs
        // can only ask for methods it declares.
        OOHttpClientInputs.Method earlierMethod = OOHttpClientInputs.Method.valueOf(method);
        OOHttpClientInputs inputs = rawString != null || rawFile != null
                ? HttpUtils.getPostRawInputsHttpClientInputs(http, earlierMethod, rawString, rawFile)
                : HttpUtils.getOOHttpClientInputs(http, earlierMethod);
        // what HttpUtils does not carry over, the caller sets itself
        OOExtraConfig extra = http.getOOExtraConfig();
        inputs.setSoTimeout(extra.getSocketTimeout());
        // parseBoolean gives false for null or for any text but "true" in any case, so redirects
        // stay off unless the extra config says true.
        inputs.setFollowRedirects(Boolean.parseBoolean(extra.getFollowRedirects()));
        inputs.setUserAgent(extra.getUserAgent());
        inputs.setX509HostnameVerifierStr(http.getOOCertificate().getX509HostnameVerifier());
        if (http.getOOAuthentication() != null) {
            inputs.setDomain(http.getOOAuthentication().getDomain());
        }
        return inputs;
    }

    @Override
    OOHttpClientResponse execute(OOHttpClientInputsBase inputs) throws Exception {
        // The cast holds because inputs above only returns OOHttpClientInputs; inputs of the other
        // API would throw ClassCastException here.
        return new OOHttpClientRequestExecutor().executeRequest((OOHttpClientInputs) inputs);
    }
}

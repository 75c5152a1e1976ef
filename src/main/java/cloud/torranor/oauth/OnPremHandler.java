/*
 * Requests a client-credentials token from an OAuth server by posting the client id and secret as
 * a form, then returns the access_token field of the JSON reply. Host and port come from
 * authentication_uri, while the path is fixed.
 */
package cloud.torranor.oauth;

import cloud.torranor.agent.ConfigAgent;
import cloud.torranor.agent.HttpConnectionManager;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OnPremHandler implements OAuthHandler {

    @Override
    public String getOAuthToken(JsonObject credObj) throws Exception{

        URL authUrl = new URL(credObj.get("authentication_uri").getAsString());
        // Build the fully qualified OAuth server URI; the token request goes in the form body.

        URIBuilder oAuthUriBuilder = new URIBuilder();
        // Any path in authentication_uri is dropped; without a port in it the port comes from the
        // scheme, 80 for http and 443 otherwise.
        URI oAuthServerUri = oAuthUriBuilder.
                setScheme(authUrl.getProtocol()).
                setHost(authUrl.getHost()).
                setPort(authUrl.getPort() != -1 ? authUrl.getPort() : authUrl.getProtocol().equals("http") ? 80 : 443).
                setPath("/oauthserver/oauth/token").build();

        // Reuses the agent's client factory, so the token request gets the same TLS setup and
        // connection limit as the config fetch.
        try (CloseableHttpClient httpClient = HttpConnectionManager.createHttpClient()) {
            HttpPost request = new HttpPost(oAuthServerUri);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // The body carries grant_type=client_credentials plus client_id and client_secret, the
            // secret taken from the client_password field, encoded as UTF-8.
            request.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                    new BasicNameValuePair("grant_type", "client_credentials"),
                    new BasicNameValuePair("client_id", credObj.get("client_id").getAsString()),
                    new BasicNameValuePair("client_secret", credObj.get("client_password").getAsString())), StandardCharsets.UTF_8));
            HttpResponse response = httpClient.execute(request);

            if(response == null) {
                throw new Exception("No response from OAuth Server");
            }

            int httpOAuthResponseCode = response.getStatusLine().getStatusCode();
            // Besides 200 to 299, codes 304 and 1223 are also accepted and fall through to parsing
            // the body.
            if(((httpOAuthResponseCode < 200 || httpOAuthResponseCode >= 300)
                    && httpOAuthResponseCode != 304 && httpOAuthResponseCode != 1223)) {
                throw new Exception("Invalid status code [" + httpOAuthResponseCode + "] from OAuth Server");
            }

            String json = EntityUtils.toString(response.getEntity(), "UTF-8");
            // A reply without an access_token field, or a body that is not a JSON object, throws
            // here instead of returning null.
            return ConfigAgent.jsonParser.parse(json).getAsJsonObject().get("access_token").getAsString();
        }
    }

}

/*
 * Fetches an application's configuration as JSON from a config server, authenticating with a
 * bearer token. Either constructor fixes the server credentials and the space and application
 * identifiers used to build the request path. loadConfigFromServer then gets a token through
 * OAuthUtil, sends one GET with a fresh client from createHttpClient and parses the body. Any
 * failure is logged and turned into a null result, so callers must check for null.
 * createHttpClient is static and is also used to make the on-prem token request.
 */
package cloud.torranor.agent;

import cloud.torranor.oauth.OAuthUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import org.apache.http.util.EntityUtils;

public class HttpConnectionManager {
    private JsonObject configServerCred;
    private String spaceId = null;
    private String spaceName = null;
    private String applicationId = null;
    private String applicationName;
    private OAuthUtil oAuthUtil;

    /**
     * Takes the credential object itself, holding config_uri and the OAuth fields; space name,
     * space id and application id stay null, so the log line shows only the application name.
     */
    public HttpConnectionManager(JsonObject credObj, String applicationName){
        this.applicationName = applicationName;
        configServerCred = credObj;
        oAuthUtil = new OAuthUtil(configServerCred);
    }

    public HttpConnectionManager(JsonObject credObj, String spaceId, String spaceName, String applicationId, String applicationName) {
        this.spaceId = spaceId;
        this.spaceName = spaceName;
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        // Credentials are read from the first entry of the ConfigServerService array, under its
        // credentials key; a missing key or an empty array throws here in the constructor.
        this.configServerCred = credObj.get("ConfigServerService").getAsJsonArray().get(0).getAsJsonObject().get("credentials").getAsJsonObject();
        oAuthUtil = new OAuthUtil(configServerCred);
    }

    public JsonObject loadConfigFromServer(){
        try {
            URL configUrl = new URL(configServerCred.get("config_uri").getAsString());
            // Connect to the configuration server and fetch the configuration.
            URIBuilder configServerUriBuilder = new URIBuilder();
            // Without a port in config_uri the port follows the scheme, http giving 80 and anything
            // else 443.
            configServerUriBuilder.
                    setScheme(configUrl.getProtocol()).setHost(configUrl.getHost()).setPort(configUrl.getPort() != -1 ? configUrl.getPort() : configUrl.getProtocol().equals("http")? 80: 443);
            if (StringUtils.isEmpty(configUrl.getPath())) {
                configServerUriBuilder.setPath("/all/" + spaceId + "/" + applicationId);
            } else {
                configServerUriBuilder.setPath(configUrl.getPath() + "/" + applicationName);
            }
            URI configServerUri = configServerUriBuilder.build();

            // A new client is created and closed on each call, so its connection pool lives only
            // for this one request.
            try (CloseableHttpClient httpClient = createHttpClient()) {
                if(spaceName == null) {
                    LogUtil.info(String.format("Attempt to get config from config server [%s]: %s\n", applicationName, configUrl.toString()));
                }
                else {
                    LogUtil.info(String.format("Attempt to get config from config server [%s/%s]: %s\n", spaceName, applicationName, configUrl.toString()));
                }
                HttpGet request = new HttpGet(configServerUri);
                String oauthToken = oAuthUtil.getOAuthToken();
                request.addHeader("Authorization", "Bearer " + oauthToken);
                HttpResponse response = httpClient.execute(request);
                int httpStatusCode = response.getStatusLine().getStatusCode();
                // Any status outside 200 to 299 is thrown here and caught below, ending in a null
                // return instead of a parse of an error body.
                if(httpStatusCode < 200 || httpStatusCode >= 300) {
                    throw new Exception("Invalid status code [" + httpStatusCode + "] from Config Server");
                }
                String json = EntityUtils.toString(response.getEntity(), "UTF-8");
                // A body that does not parse as a JSON object throws and also ends in null.
                return ConfigAgent.jsonParser.parse(json).getAsJsonObject();
            }
        } catch(MalformedURLException e) {
            LogUtil.error("MalformedURLException", e);
        } catch (KeyStoreException e) {
            LogUtil.error("byPassSSLValidation KeyStoreException", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error("byPassSSLValidation NoSuchAlgorithmException", e);
        } catch (KeyManagementException e) {
            LogUtil.error("byPassSSLValidation KeyManagementException", e);
        } catch (IOException e) {
            LogUtil.error("httpConnectionForConfigServer IOException", e);
        } catch (Exception e) {
            LogUtil.error("httpConnectionForConfigServer Exception", e);
        }
        // Reached only after an exception was logged; a successful fetch returns from inside the
        // try.
        return null;
    }

    /**
     * Builds a client that handles both http and https, using the default TLS socket factory for
     * https, with at most 10 pooled connections in total.
     */
    public static CloseableHttpClient createHttpClient() throws Exception {
        SSLConnectionSocketFactory sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", new PlainConnectionSocketFactory()).register("https", sslConnectionSocketFactory).build();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
        cm.setMaxTotal(10);
        return HttpClients.custom().setSSLSocketFactory(sslConnectionSocketFactory).setConnectionManager(cm).build();
    }
}

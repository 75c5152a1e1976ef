/*
 * Obtains an access token from Azure AD with the client-credentials flow, using the
 * authentication_uri, client_id and client_password fields of the credential object.
 */
package cloud.torranor.oauth;

import com.google.gson.JsonObject;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AzureADHandler implements OAuthHandler{

    @Override
    public String getOAuthToken(JsonObject credObj) throws Exception{
        // Read the client credentials
        String authenticationUri = credObj.get("authentication_uri").getAsString();
        String clientId = credObj.get("client_id").getAsString();
        String clientSecret = credObj.get("client_password").getAsString();

        ExecutorService service = Executors.newFixedThreadPool(1);
        AuthenticationContext context = new AuthenticationContext(authenticationUri, false, service);
        // Wait 10 seconds before requesting the token
        Thread.sleep(10000);
        // The client id also serves as the resource the token is requested for; no callback is
        // passed, so the result arrives only through the future.
        Future<AuthenticationResult> future = context.acquireToken(clientId,
                new ClientCredential(clientId, clientSecret),
                null);
        AuthenticationResult result;
        try {
            // Blocks until the token arrives; a failure inside the library surfaces here as an
            // ExecutionException and leaves getOAuthToken by throwing.
            result = future.get();
        } finally {
            // The pool serves this one request; its thread would otherwise keep the process alive.
            service.shutdown();
        }
        return result.getAccessToken();
    }

}

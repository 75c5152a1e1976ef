/*
 * Contract for turning a credential object into an OAuth access token.
 */
package cloud.torranor.oauth;

import com.google.gson.JsonObject;

public interface OAuthHandler {
    String getOAuthToken(JsonObject credObj) throws Exception;
}

/*
 * Picks an OAuthHandler by the oauth_type field of the credentials and asks it for a token.
 */
package cloud.torranor.oauth;

import cloud.torranor.agent.LogUtil;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class OAuthUtil {

    private Map<String, OAuthHandler> oauthHandlers;
    private JsonObject configServerCred;

    public OAuthUtil(JsonObject configServerCred){
        this.oauthHandlers = new HashMap<>();
        this.oauthHandlers.put("azure-ad", new AzureADHandler());
        OnPremHandler onPremHandler = new OnPremHandler();
        this.oauthHandlers.put("on-prem", onPremHandler);
        // on-prem and default share one OnPremHandler instance, so a missing oauth_type behaves
        // like on-prem.
        this.oauthHandlers.put("default", onPremHandler);
        this.configServerCred = configServerCred;

    }

    public String getOAuthToken() throws Exception{

        String oauthType = "default";
        if(configServerCred.get("oauth_type") != null){
            oauthType = configServerCred.get("oauth_type").getAsString();
        }

        LogUtil.info("Using [" + oauthType + "] OAuth Server");

        // An oauth_type outside azure-ad, on-prem and default finds no handler, and the next line
        // then throws NullPointerException.
        OAuthHandler handler = this.oauthHandlers.get(oauthType);
        return handler.getOAuthToken(this.configServerCred);
    }

}

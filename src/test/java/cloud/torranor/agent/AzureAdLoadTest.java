/*
 * Binds the config server with oauth_type azure-ad, so the token comes from the stub's HTTPS
 * endpoint. The test expects orders-db's credentials to load and every thread named pool-… to end
 * within five seconds of waiting.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AzureAdLoadTest {

    @Test
    void azureAdTokenGetsTheConfig() throws Exception {
        // The HTTPS endpoint serves the certificate in stubs/localhost.p12, so the JVM is told to
        // trust that store before any connection is made.
        System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Process stub = ConfigServerStub.start();
        try {
            ConfigServerStub.setPcfEnvironment("\"config_uri\": \"http://localhost/config\", \"oauth_type\": \"azure-ad\","
                    + " \"authentication_uri\": \"https://localhost:8443/orders-tenant\", \"client_id\": \"orders-app\", \"client_password\": \"orders-secret\"",
                    ConfigServerStub.ORDERS_DB_BINDING);
            ConfigAgent.loadConfig(Map.of());
            assertEquals("postgres://db.internal/orders", ConfigAgent.getCreds("orders-db").get("uri").getAsString());
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("pool-")) {
                    thread.join(5000);
                    assertFalse(thread.isAlive(), "token pool thread still alive: " + thread.getName());
                }
            }
        } finally {
            ConfigServerStub.stop(stub);
        }
    }
}

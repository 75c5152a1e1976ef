/*
 * With a wrong client_password the stub refuses the token, so a direct HttpConnectionManager load
 * returns null and the full load leaves orders-db empty. A second load after the secret is
 * corrected is expected to change nothing.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PcfWrongSecretTest {

    @Test
    void wrongSecretGetsNoConfigAndTheLoadStillCompletes() throws Exception {
        Process stub = ConfigServerStub.start();
        try {
            ConfigServerStub.setPcfEnvironment(ConfigServerStub.ON_PREM_CREDENTIALS + ", \"client_password\": \"wrong\"",
                    ConfigServerStub.ORDERS_DB_BINDING);
            // These arguments repeat the ids and names that setPcfEnvironment writes into
            // VCAP_APPLICATION.
            assertNull(new HttpConnectionManager(JsonParser.parseString(ConfigAgent.getEnvVar("VCAP_SERVICES")).getAsJsonObject(),
                    "space-1", "dev", "app-1", "orders").loadConfigFromServer());

            ConfigAgent.loadConfig(Map.of());
            assertNull(ConfigAgent.getCreds("orders-db"));

            // The load completed, so a later call loads nothing, even with the right secret.
            ConfigServerStub.setPcfEnvironment(ConfigServerStub.ON_PREM_CREDENTIALS + ", \"client_password\": \"orders-secret\"",
                    ConfigServerStub.ORDERS_DB_BINDING);
            ConfigAgent.loadConfig(Map.of());
            assertNull(ConfigAgent.getCreds("orders-db"));
        } finally {
            ConfigServerStub.stop(stub);
        }
    }
}

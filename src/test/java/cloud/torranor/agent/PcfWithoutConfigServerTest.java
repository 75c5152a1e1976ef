/*
 * Loads with a VCAP_SERVICES that has no ConfigServerService binding and expects orders-db to stay
 * empty. It then restores the full value and expects a second loadConfig to change nothing.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PcfWithoutConfigServerTest {

    @Test
    void withoutConfigServerServiceTheServerIsSkippedAndTheLoadCompletes() throws Exception {
        Process stub = ConfigServerStub.start();
        try {
            ConfigServerStub.setPcfEnvironment(ConfigServerStub.ON_PREM_CREDENTIALS + ", \"client_password\": \"orders-secret\"",
                    ConfigServerStub.ORDERS_DB_BINDING);
            // The full value is saved first so it can be put back after the first load.
            String withConfigServer = ConfigAgent.getEnvVar("VCAP_SERVICES");
            ConfigAgent.__getEnvMap().put("VCAP_SERVICES", "{" + ConfigServerStub.ORDERS_DB_BINDING + "}");
            ConfigAgent.loadConfig(Map.of());
            assertNull(ConfigAgent.getCreds("orders-db"));

            // The load completed, so binding the config server afterwards loads nothing.
            ConfigAgent.__getEnvMap().put("VCAP_SERVICES", withConfigServer);
            ConfigAgent.loadConfig(Map.of());
            assertNull(ConfigAgent.getCreds("orders-db"));
        } finally {
            ConfigServerStub.stop(stub);
        }
    }
}

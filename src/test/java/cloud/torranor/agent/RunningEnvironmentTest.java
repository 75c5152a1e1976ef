/*
 * Checks how getRunningEnvironment picks a platform from ConfigAgent's environment map. It also
 * checks that a load with an empty map counts as the load, so a later load of a real services file
 * stores nothing.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunningEnvironmentTest {

    @BeforeEach
    void clearPlatformVariables() {
        // Removing through keySet changes the map itself, so each test starts with none of the
        // three variables.
        ConfigAgent.__getEnvMap().keySet().removeAll(List.of("VCAP_APPLICATION", "VCAP_SERVICES", "KUBERNETES_SERVICE_HOST"));
    }

    @Test
    void choosesPlatformFromVariables() {
        Map<String, String> env = ConfigAgent.__getEnvMap();
        // Expected order: VCAP_APPLICATION alone still gives local, KUBERNETES_SERVICE_HOST gives
        // aks, and both VCAP variables give pcf whether or not KUBERNETES_SERVICE_HOST is set.
        assertEquals("local", ConfigAgent.getRunningEnvironment());
        env.put("VCAP_APPLICATION", "{}");
        assertEquals("local", ConfigAgent.getRunningEnvironment());
        env.put("KUBERNETES_SERVICE_HOST", "10.0.0.1");
        assertEquals("aks", ConfigAgent.getRunningEnvironment());
        env.put("VCAP_SERVICES", "{}");
        assertEquals("pcf", ConfigAgent.getRunningEnvironment());
        env.remove("KUBERNETES_SERVICE_HOST");
        assertEquals("pcf", ConfigAgent.getRunningEnvironment());
    }

    @Test
    void emptyMapLoadsNothingAndCountsAsTheLoad(@TempDir Path dir) throws Exception {
        ConfigAgent.loadConfig(new HashMap<String, Object>());
        assertTrue(ConfigAgent.__getCredMap().isEmpty());

        Files.writeString(dir.resolve("services.json"), "{\"redis\": [{\"name\": \"cache\", \"credentials\": {}}]}");
        ConfigAgent.loadConfig(Map.of(Constants.LOCAL_PATH_SERVICE, dir.resolve("services.json").toString()));
        assertTrue(ConfigAgent.__getCredMap().isEmpty());
    }
}

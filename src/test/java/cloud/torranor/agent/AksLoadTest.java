/*
 * Sets up an AKS-style run before one loadConfig with an empty map. Each credential field is
 * written as a file under /etc/cloud-service-instances/SERVICE/FIELD, the local config server
 * process is started, and Kubernetes and hostname variables go into ConfigAgent's environment map.
 * The test expects the environment to be aks, orders-db to gain a uri it was only given a token
 * for, and plain mounted fields to come back as JSON. It also expects file-service bindings
 * written under /etc/torranor-test-files with their paths in configPaths. cleanUp stops the server
 * and deletes both folders.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AksLoadTest {

    static final Path INSTANCES = Paths.get("/etc/cloud-service-instances");
    static final Path FILES = Paths.get("/etc/torranor-test-files");
    static Process stub;

    @BeforeAll
    static void load() throws Exception {
        stub = ConfigServerStub.start();
        // The trailing newline lets the test check that config_uri comes back without it.
        mount("config-service/config_uri", "http://localhost:80/config\n");
        mount("config-service/authentication_uri", "http://localhost:80");
        mount("config-service/client_id", "orders-app");
        mount("config-service/client_password", "orders-secret");
        mount("orders-db/token", "tok-orders-db");
        mount("certs/token", "tok-certs");
        mount("keys/token", "tok-keys");
        mount("cache/host", "cache.local");
        // cache/..data is an empty folder next to cache/host, and cache's credentials are still
        // expected to be only {host}.
        Files.createDirectories(INSTANCES.resolve("cache/..data"));
        Map<String, String> env = ConfigAgent.__getEnvMap();
        env.put("KUBERNETES_SERVICE_HOST", "kubernetes.default.svc");
        env.put("HOSTNAME", "orders-deployment-7f9c-abcde");
        // This value ends in a slash, yet the files are expected directly under
        // /etc/torranor-test-files.
        env.put("CONFIGSERVER_PATH", "torranor-test-files/");
        ConfigAgent.loadConfig(Map.of());
    }

    static void mount(String field, String value) throws Exception {
        Files.createDirectories(INSTANCES.resolve(field).getParent());
        Files.writeString(INSTANCES.resolve(field), value);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        ConfigServerStub.stop(stub);
        ConfigServerStub.deleteTree(INSTANCES);
        ConfigServerStub.deleteTree(FILES);
    }

    @Test
    void mountedInstancesGetTheServersCredentialsFilesAndStaticConfigs() throws Exception {
        assertEquals("aks", ConfigAgent.getRunningEnvironment());
        assertEquals("postgres://db.internal/orders", ConfigAgent.getCreds("orders-db").get("uri").getAsString());
        assertEquals(JsonParser.parseString("{\"host\": \"cache.local\"}"), ConfigAgent.getCreds("cache"));
        assertEquals("http://localhost:80/config", ConfigAgent.getCreds("config-service").get("config_uri").getAsString());
        assertEquals("port=8080", ConfigAgent.getConfig("app.properties"));

        JsonObject certs = ConfigAgent.getCreds("certs");
        assertEquals("payments", certs.get("owner").getAsString());
        assertEquals(Set.of("ca.pem", "key.bin"), certs.getAsJsonObject("configPaths").keySet());
        assertEquals(FILES.resolve("ca.pem").toString(), certs.getAsJsonObject("configPaths").get("ca.pem").getAsString());
        assertArrayEquals(new byte[] {0, -1, 127}, Files.readAllBytes(FILES.resolve("key.bin")));
        // keys is expected to keep only configPaths, so its mounted token is not among its fields.
        assertEquals(Set.of("configPaths"), ConfigAgent.getCreds("keys").keySet());
    }
}

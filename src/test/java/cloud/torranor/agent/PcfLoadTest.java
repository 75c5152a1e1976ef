/*
 * Runs a full PCF load against the local server. VCAP_SERVICES binds the config server with the
 * right secret, orders-db by token, legacy-db with a token and a uri, cache with plain fields, and
 * two file-service bindings. CONFIGSERVER_PATH names the folder for written files. The tests
 * expect token bindings to be filled from the server and plain credentials to be kept. They also
 * expect file bindings written under /home/vcap/app/torranor-test-files with their paths in
 * configPaths, and nothing written outside that folder.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PcfLoadTest {

    static final Path HOME_VCAP = Paths.get("/home/vcap");
    static final Path FILES = Paths.get("/home/vcap/app/torranor-test-files");
    static boolean createdHomeVcap;
    static Process stub;

    @BeforeAll
    static void load() throws Exception {
        // Checked before anything is written, so cleanUp removes all of /home/vcap only when this
        // run created it and otherwise removes just the files folder.
        createdHomeVcap = !Files.exists(HOME_VCAP);
        stub = ConfigServerStub.start();
        ConfigServerStub.setPcfEnvironment(ConfigServerStub.ON_PREM_CREDENTIALS + ", \"client_password\": \"orders-secret\"",
                ConfigServerStub.ORDERS_DB_BINDING + ", \"mysql\": [{\"name\": \"legacy-db\", \"credentials\": {\"token\": \"tok-unknown\", \"uri\": \"mysql://legacy\"}}],"
                        + " \"redis\": [{\"name\": \"cache\", \"credentials\": {\"host\": \"cache.local\"}}],"
                        + " \"file-service\": [{\"name\": \"certs\", \"credentials\": {\"token\": \"tok-certs\"}},"
                        + " {\"name\": \"keys\", \"credentials\": {\"token\": \"tok-keys\"}}]");
        ConfigAgent.__getEnvMap().put("CONFIGSERVER_PATH", "torranor-test-files");
        ConfigAgent.loadConfig(Map.of());
    }

    @AfterAll
    static void cleanUp() throws Exception {
        ConfigServerStub.stop(stub);
        ConfigServerStub.deleteTree(createdHomeVcap ? HOME_VCAP : FILES);
    }

    @Test
    void bindingsGetTheServersCredentialsAndStaticConfigs() {
        assertEquals("postgres://db.internal/orders", ConfigAgent.getCreds("orders-db").get("uri").getAsString());
        // legacy-db has both a token and a uri, and the test expects its own uri to be kept.
        assertEquals("mysql://legacy", ConfigAgent.getCreds("legacy-db").get("uri").getAsString());
        assertEquals("cache.local", ConfigAgent.getCreds("cache").get("host").getAsString());
        assertEquals("port=8080", ConfigAgent.getConfig("app.properties"));
        assertEquals(ConfigAgent.getEnvVar("VCAP_SERVICES"), ConfigAgent.getVCAP_SERVICES());
    }

    @Test
    void fileBindingWritesEachFileAndRefusesNamesOutsideItsFolder() throws Exception {
        JsonObject certs = ConfigAgent.getCreds("certs");
        assertEquals("payments", certs.get("owner").getAsString());
        JsonObject configPaths = certs.getAsJsonObject("configPaths");
        assertEquals(Set.of("ca.pem", "key.bin"), configPaths.keySet());
        assertEquals(FILES.resolve("ca.pem").toString(), configPaths.get("ca.pem").getAsString());
        // getBytes uses the platform charset, which makes no difference for these ASCII bytes.
        assertArrayEquals("hi\n".getBytes(), Files.readAllBytes(FILES.resolve("ca.pem")));
        assertArrayEquals(new byte[] {0, -1, 127}, Files.readAllBytes(FILES.resolve("key.bin")));
        // escape.txt would sit one level above the files folder, and the test expects no such
        // file.
        assertFalse(Files.exists(FILES.resolveSibling("escape.txt")));
        assertEquals(Set.of("configPaths"), ConfigAgent.getCreds("keys").keySet());
    }
}

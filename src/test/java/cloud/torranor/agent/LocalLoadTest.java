/*
 * Loads the local setup once from files in a JUnit temporary folder: an env JSON, a services JSON
 * with two postgres bindings and one redis binding, and two static files. The test expects env
 * vars to come from the file and one credentials entry per binding name, three in all. It also
 * expects getVCAP_SERVICES to equal the services file as JSON and each static file to come back as
 * text.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalLoadTest {

    @TempDir
    static Path dir;

    static final String SERVICES = "{\"postgres\": [{\"name\": \"orders-db\", \"credentials\": {\"uri\": \"postgres://db/orders\"}},"
            + " {\"name\": \"users-db\", \"credentials\": {\"uri\": \"postgres://db/users\"}}],"
            + " \"redis\": [{\"name\": \"cache\", \"credentials\": {\"host\": \"cache.local\", \"port\": 6379}}]}";

    @BeforeAll
    static void load() throws Exception {
        Files.writeString(dir.resolve("env.json"), "{\"HOME\": \"/from/file\", \"LOG_LEVEL\": \"debug\"}");
        Files.writeString(dir.resolve("services.json"), SERVICES);
        // The trailing newline is written on purpose, because getConfig is expected to return the
        // text without it.
        Files.writeString(dir.resolve("app.json"), "{\"timeout\": 30}\n");
        Files.writeString(dir.resolve("banner.txt"), "line one\nline two");
        ConfigAgent.loadConfig(Map.of(
                Constants.LOCAL_PATH_ENV, dir.resolve("env.json").toString(),
                Constants.LOCAL_PATH_SERVICE, dir.resolve("services.json").toString(),
                Constants.LOCAL_PATH_STATIC, Map.of(
                        "app", dir.resolve("app.json").toString(),
                        "banner", dir.resolve("banner.txt").toString())));
    }

    @Test
    void loadsEnvironmentServicesAndStaticFiles() {
        assertEquals("/from/file", ConfigAgent.getEnvVar("HOME"));
        assertEquals("debug", ConfigAgent.getEnvVar("LOG_LEVEL"));

        assertEquals(3, ConfigAgent.__getCredMap().size());
        assertEquals("postgres://db/orders", ConfigAgent.getCreds("orders-db").get("uri").getAsString());
        assertEquals("postgres://db/users", ConfigAgent.getCreds("users-db").get("uri").getAsString());
        assertEquals(6379, ConfigAgent.getCreds("cache").get("port").getAsInt());
        assertEquals(JsonParser.parseString(SERVICES), JsonParser.parseString(ConfigAgent.getVCAP_SERVICES()));

        assertEquals("{\"timeout\": 30}", ConfigAgent.getConfig("app"));
        // Lines are expected to be joined with the platform separator, so on Windows the file's \n
        // comes back as \r\n.
        assertEquals("line one" + System.lineSeparator() + "line two", ConfigAgent.getConfig("banner"));
    }
}

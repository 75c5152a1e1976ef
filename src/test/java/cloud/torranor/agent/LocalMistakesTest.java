/*
 * Loads with an env file and one static file that do not exist, while capturing System.err. The
 * test expects each miss to be logged with its method name and FileNotFoundException, and the
 * services file and the other static file to load anyway. A static config whose file was missing
 * is expected to read back as null.
 */
package cloud.torranor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalMistakesTest {

    @Test
    void missingFilesAreLoggedAndTheOthersStillLoad(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("services.json"), "{\"redis\": [{\"name\": \"cache\", \"credentials\": {\"host\": \"cache.local\"}}]}");
        Files.writeString(dir.resolve("app.json"), "{}");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Autoflush puts everything written during the load into err before it is read, and the
        // finally restores the real stderr even if loadConfig throws.
        System.setErr(new PrintStream(err, true));
        try {
            ConfigAgent.loadConfig(Map.of(
                    Constants.LOCAL_PATH_ENV, dir.resolve("missing-env.json").toString(),
                    Constants.LOCAL_PATH_SERVICE, dir.resolve("services.json").toString(),
                    Constants.LOCAL_PATH_STATIC, Map.of(
                            "app", dir.resolve("app.json").toString(),
                            "gone", dir.resolve("gone.json").toString())));
        } finally {
            System.setErr(stderr);
        }

        assertTrue(err.toString().contains("storeLocalEnvVar FileNotFoundException"), err.toString());
        assertTrue(err.toString().contains("storeLocalStaticConfig FileNotFoundException"), err.toString());
        assertEquals("cache.local", ConfigAgent.getCreds("cache").get("host").getAsString());
        assertEquals("{}", ConfigAgent.getConfig("app"));
        assertNull(ConfigAgent.getConfig("gone"));
    }
}

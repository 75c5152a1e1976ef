/*
 * Helpers shared by the tests. start runs stubs/ConfigServer.java in a child JVM from the same
 * java binary and waits for its HTTPS port, and stop kills it and waits for it to exit.
 * setPcfEnvironment writes VCAP_APPLICATION and VCAP_SERVICES into ConfigAgent's environment map,
 * and deleteTree removes a folder. The two constants are JSON fragments that callers splice into
 * VCAP_SERVICES.
 */
package cloud.torranor.agent;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs stubs/ConfigServer.java on the data in src/test/resources/server, and sets up the PCF
 * variables that point the agent at it.
 */
final class ConfigServerStub {

    static final String ON_PREM_CREDENTIALS = "\"config_uri\": \"http://localhost/config\", \"authentication_uri\": \"http://localhost\", \"client_id\": \"orders-app\"";
    static final String ORDERS_DB_BINDING = "\"postgres\": [{\"name\": \"orders-db\", \"credentials\": {\"token\": \"tok-orders-db\"}}]";

    static Process start() throws Exception {
        Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ConfigServer.java", "src/test/resources/server").inheritIO().start();
        // Polls port 8443 up to 300 times with 100 ms sleeps, about 30 seconds. Probing only 8443
        // is enough because the server binds port 80 before it.
        for (int n = 0; n < 300; n++) {
            try (Socket started = new Socket("localhost", 8443)) {
                return stub;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        stub.destroy();
        throw new IllegalStateException("stubs/ConfigServer.java did not start");
    }

    static void stop(Process stub) throws InterruptedException {
        stub.destroy();
        stub.waitFor();
    }

    static void setPcfEnvironment(String configServerCredentials, String otherServices) {
        ConfigAgent.__getEnvMap().put("VCAP_APPLICATION",
                "{\"space_id\": \"space-1\", \"space_name\": \"dev\", \"application_id\": \"app-1\", \"application_name\": \"orders\"}");
        // configServerCredentials lands inside the credentials object and otherServices after the
        // binding as more top-level keys, so both must be comma-separated JSON members without
        // braces.
        ConfigAgent.__getEnvMap().put("VCAP_SERVICES", "{\"ConfigServerService\": [{\"name\": \"config-server\", \"credentials\": {"
                + configServerCredentials + "}}], " + otherServices + "}");
    }

    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts children before parents, so each folder is already empty when it
            // is deleted. A failed delete is ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}

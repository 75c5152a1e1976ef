/*
 * Turns KEY=VALUE arguments into the path map that ConfigAgent.loadConfig takes, calls it once,
 * then prints the running environment, each stored credential set, each variable named by env= and
 * each config named by config= or static.NAME=. The static.NAME entries are gathered into their
 * own map, which goes under Constants.LOCAL_PATH_STATIC only when at least one was given. All
 * other keys go into the path map as plain strings.
 */
import cloud.torranor.agent.ConfigAgent;
import cloud.torranor.agent.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example start of a service: builds the path map from its arguments (environment=FILE,
 * services=FILE, static.NAME=FILE, env=VAR, config=NAME), loads once and prints what was loaded.
 */
public class LoadConfig {

    public static void main(String[] args) {
        Map<String, Object> paths = new HashMap<String, Object>();
        Map<String, String> staticPaths = new HashMap<String, String>();
        List<String> envVars = new ArrayList<String>();
        List<String> configs = new ArrayList<String>();
        for (String arg : args) {
            // The split is at the first '=', so config=a=b gives key config and value a=b.
            String key = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            if (key.startsWith("static.")) {
                staticPaths.put(key.substring("static.".length()), value);
                // A static file is also queued for printing under its NAME, so static.app=app.json
                // later prints config app.
                configs.add(key.substring("static.".length()));
            } else if (key.equals("env")) {
                envVars.add(value);
            } else if (key.equals("config")) {
                configs.add(value);
            } else {
                paths.put(key, value);
            }
        }
        if (!staticPaths.isEmpty()) {
            paths.put(Constants.LOCAL_PATH_STATIC, staticPaths);
        }

        ConfigAgent.loadConfig(paths);

        System.out.println("environment: " + ConfigAgent.getRunningEnvironment());
        ConfigAgent.__getCredMap().forEach((name, creds) -> System.out.println("creds " + name + ": " + creds));
        envVars.forEach(var -> System.out.println("env " + var + ": " + ConfigAgent.getEnvVar(var)));
        configs.forEach(name -> System.out.println("config " + name + ":\n" + ConfigAgent.getConfig(name)));
    }
}

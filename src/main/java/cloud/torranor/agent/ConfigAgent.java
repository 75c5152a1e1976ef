/*
 * Loads application configuration once per process into three static maps, which callers then read
 * through the static getters: environment variables, service credentials keyed by instance name,
 * and static config text keyed by name. loadConfig picks a source using getRunningEnvironment. For
 * local, it reads JSON files named in the caller's path map. For pcf and aks, it reads the service
 * bindings plus a response returned by HttpConnectionManager. That response is split two ways:
 * credentials, where file-type tokens are written to disk and replaced by their paths, and static
 * config entries. Getters return null for names that no finished load step has stored.
 */
package cloud.torranor.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigAgent {

    /**
     * Set only when a load path finishes. Once true, loadConfig returns at once. An exception
     * inside loadConfig leaves it false, so a later call tries again.
     */
    private static boolean initialized = false;

    // For Application that resides within PCF Environment
    private static String spaceId = "";
    /**
     * Filled from VCAP_APPLICATION in the pcf branch and passed to HttpConnectionManager; they
     * stay empty in the other environments.
     */
    private static String applicationId = "";
    private static String spaceName = "";
    private static String applicationName = "";

    /**
     * Shared parser for the VCAP strings; the local file loaders create their own parser.
     */
    public static JsonParser jsonParser = new JsonParser();
    // VCAP_SERVICES and VCAP_APPLICATION Raw String
    private static String VCAP_SERVICES = "";
    /**
     * Raw JSON text. On pcf it is taken straight from the variables. On local it is the
     * re-serialized environment and service files, so its whitespace may differ from the file.
     */
    private static String VCAP_APPLICATION = "";

    /**
     * Copy of the process environment taken at class load. Because it is a mutable copy,
     * storeLocalEnvVar can add or overwrite entries that getEnvVar and getRunningEnvironment later
     * see.
     */
    private static Map<String, String> envVarMap = new HashMap<String, String>(System.getenv());
    /**
     * Maps a service instance name to its credentials object; a later binding with the same name
     * replaces an earlier one.
     */
    private static Map<String, JsonObject> credentialMap = new HashMap<String, JsonObject>();
    /**
     * Maps a static config name to its content string; local files are stored as raw text without
     * parsing.
     */
    private static Map<String, String> staticConfigFileMap = new HashMap<String, String>();

    public static String getVCAP_SERVICES() {
        return VCAP_SERVICES;
    }

    protected static void setVCAP_SERVICES(String vCAP_SERVICES) {
        VCAP_SERVICES = vCAP_SERVICES;
    }

    public static String getVCAP_APPLICATION() {
        return VCAP_APPLICATION;
    }

    protected static void setVCAP_APPLICATION(String vCAP_APPLICATION) {
        VCAP_APPLICATION = vCAP_APPLICATION;
    }

    /**
     * Returns null for unknown names. Because it reads the map copy, it includes values loaded
     * from a local environment file.
     */
    public static String getEnvVar(String varName) {
        return envVarMap.get(varName);
    }

    /**
     * Null when no binding of that name was loaded. For file-type tokens the object holds the
     * miscellaneous fields plus a configPaths object that maps each file name to the path it was
     * written to.
     */
    public static JsonObject getCreds(String serviceInstanceName) {
        return credentialMap.get(serviceInstanceName);
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect later getEnvVar
     * and getRunningEnvironment results.
     */
    public static Map<String, String> __getEnvMap() {
        return envVarMap;
    }

    public static Map<String, JsonObject> __getCredMap() {
        return credentialMap;
    }

    public static String getConfig(String name) {
        return staticConfigFileMap.get(name);
    }

    /**
     * Example: with VCAP_APPLICATION set, VCAP_SERVICES empty and KUBERNETES_SERVICE_HOST set, the
     * first test fails and "aks" is returned. When both VCAP values are present they win over the
     * Kubernetes variable.
     */
    public static String getRunningEnvironment() {
        String vcapApp = getEnvVar("VCAP_APPLICATION");
        String vcapService = getEnvVar("VCAP_SERVICES");
        String k8sServiceHost = getEnvVar("KUBERNETES_SERVICE_HOST");
        if (StringUtils.isNotEmpty(vcapApp) && StringUtils.isNotEmpty(vcapService)) {
            return "pcf";
        } else if (StringUtils.isNotEmpty(k8sServiceHost)) {
            return "aks";
        } else {
            return "local";
        }
    }

    public static void loadConfig(final Map<String, Object> defaultConfigPaths) {
        // The first call to finish decides the loaded state; later calls are no-ops whatever paths
        // they pass.
        if (initialized) {
            return;
        }

        JsonObject configServerResponse = null;

        try {

            String env = getRunningEnvironment();
            if (env.equals("local")) {
                // With no paths given, the local environment counts as fully loaded with empty
                // maps.
                if (defaultConfigPaths == null || defaultConfigPaths.isEmpty()) {
                    LogUtil.info("No local config file paths specified");
                    initialized = true;
                    return;
                }
                // The environment file is read first, so its entries are in envVarMap before the
                // other loaders run. The two file paths must be Strings and the static entry a Map
                // of name to path; any other type throws ClassCastException, which the outer catch
                // logs.
                LogUtil.info("Attempt to get config from local path...");
                // Load environment JSON and store into envVarMap
                storeLocalEnvVar((String) defaultConfigPaths.get(Constants.LOCAL_PATH_ENV));

                // Load service JSON and store into credentialMap
                storeLocalServiceContent((String) defaultConfigPaths.get(Constants.LOCAL_PATH_SERVICE));

                // Load other static config JSONs and store into staticConfigFileMap
                storeLocalStaticConfig((Map<String, String>) defaultConfigPaths.get(Constants.LOCAL_PATH_STATIC));

                initialized = true;

                LogUtil.info("Config Loading Completed");

                return;

            } else if (env.equals("pcf")) {
                // getRunningEnvironment has already checked both variables are non-empty. A value
                // that is not a JSON object throws here, and the outer catch ends loading.
                JsonObject vcapAppJson = jsonParser.parse(getEnvVar(Constants.VCAP_APP_KEY)).getAsJsonObject();
                JsonObject vcapServiceJson = jsonParser.parse(getEnvVar(Constants.VCAP_SERVICE_KEY)).getAsJsonObject();
                setVCAP_APPLICATION(getEnvVar(Constants.VCAP_APP_KEY));
                setVCAP_SERVICES(getEnvVar(Constants.VCAP_SERVICE_KEY));
                // Only this service label decides whether the config server is contacted; without
                // it the raw VCAP strings are still recorded.
                if (!vcapServiceJson.has(Constants.CONFIG_SERVER_SERVICE_KEY)) {
                    LogUtil.info("App is not binded to ConfigService, skip config loading");
                    initialized = true;
                    return;
                }
                // space_name and application_name are read along with their ids and are expected
                // whenever the id key exists.
                if (vcapAppJson.has(Constants.APP_SPACE_ID_KEY)) {
                    spaceId = vcapAppJson.get(Constants.APP_SPACE_ID_KEY).getAsString();
                    spaceName = vcapAppJson.get("space_name").getAsString();
                }
                if (vcapAppJson.has(Constants.APP_ID_KEY)) {
                    applicationId = vcapAppJson.get(Constants.APP_ID_KEY).getAsString();
                    applicationName = vcapAppJson.get("application_name").getAsString();
                }

                HttpConnectionManager httpConnMgr = new HttpConnectionManager(vcapServiceJson, spaceId, spaceName,
                        applicationId, applicationName);

                configServerResponse = httpConnMgr.loadConfigFromServer();

                // A null or empty response leaves the credential and static maps untouched but
                // still marks loading complete.
                if (configServerResponse != null && configServerResponse.entrySet().size() > 0) {
                    storePCFServiceCredentials(configServerResponse);

                    storeConfigServerStaticConfig(configServerResponse);
                }

                LogUtil.info("Config Loading Completed");

                initialized = true;

                return;

            } else if (env.equals("aks")) {

                // Each subdirectory here is one mounted service instance named after the
                // directory, and each file inside it is one credential field whose text is the
                // value.
                String serviceInstanceBasePath = "/etc/cloud-service-instances";

                // Example: HOSTNAME "orders-deployment-5d9c-x7k2q" gives "orders". A HOSTNAME
                // without "-deployment" gives index -1, substring throws, and the outer catch logs
                // it.
                String applicationName = getEnvVar("HOSTNAME").substring(0, getEnvVar("HOSTNAME").lastIndexOf("-deployment"));

                final File configServiceFolder = new File(serviceInstanceBasePath, "config-service");

                // Returns without setting initialized, so a later call checks for the folder
                // again.
                if (!configServiceFolder.exists() || !configServiceFolder.isDirectory()) {
                    LogUtil.info("App is not binded to ConfigService, skip config loading");
                    return;
                }

                JsonObject serviceInstances = new JsonObject();
                // Builds objects shaped like VCAP_SERVICES bindings, with both instance_name and
                // name set to the directory name, so credentials can be handled much as on pcf.
                for (File siFile : new File(serviceInstanceBasePath).listFiles()) {
                    JsonObject si = new JsonObject();
                    si.add("instance_name", new JsonPrimitive(siFile.getName()));
                    si.add("name", new JsonPrimitive(siFile.getName()));
                    JsonObject siCredentials = new JsonObject();
                    for (File siField : siFile.listFiles()) {
                        // Skips names beginning with "..", such as the hidden entries Kubernetes
                        // creates in mounted volumes.
                        if (siField.getName().startsWith("..")) {
                            continue;
                        }
                        siCredentials.add(siField.getName(), new JsonPrimitive(readFile(siField)));
                    }
                    si.add(Constants.SERVICE_INSTANCE_CRED_KEY, siCredentials);

                    serviceInstances.add(siFile.getName(), si);
                }

                // Only the config-service instance's credentials go to the connection manager,
                // together with the name derived from HOSTNAME.
                HttpConnectionManager httpConnMgr = new HttpConnectionManager(serviceInstances.getAsJsonObject("config-service").getAsJsonObject(Constants.SERVICE_INSTANCE_CRED_KEY), applicationName);

                configServerResponse = httpConnMgr.loadConfigFromServer();

                if (configServerResponse != null && configServerResponse.entrySet().size() > 0) {
                    storeAKSServiceCredentials(serviceInstances, configServerResponse);

                    storeConfigServerStaticConfig(configServerResponse);
                }

                LogUtil.info("Config Loading Completed");

                initialized = true;

                return;

            } else {

                throw new Exception("Unsupported Platform");

            }

        } catch (Exception e) {

            // Every branch's failures end here: the error is logged, initialized stays false, and
            // whatever the maps received before the failure stays in them.
            LogUtil.error(e);
        }

    }

    /**
     * Re-parses VCAP_SERVICES from envVarMap and stores one entry per binding, in one of three
     * cases. A binding without a credentials token keeps its own credentials. For a token whose
     * entry is missing or whose resource_type lacks the file_ prefix, the token entry is stored,
     * falling back to the binding's credentials. For a file_ type, the files are written to disk
     * and their paths are stored. Does nothing when the response has no tokens object.
     */
    private static void storePCFServiceCredentials(JsonObject configServerResponse) {
        if (!configServerResponse.has(Constants.CONFIG_SERVER_TOKEN_KEY)) {
            return;
        }

        JsonObject tokensJson = configServerResponse.get(Constants.CONFIG_SERVER_TOKEN_KEY).getAsJsonObject();
        JsonObject vcapServiceJson = jsonParser.parse(getEnvVar(Constants.VCAP_SERVICE_KEY)).getAsJsonObject();

        for (Map.Entry<String, JsonElement> service : vcapServiceJson.entrySet()) {
            // Each VCAP_SERVICES value must be an array of bindings; a non-array throws.
            JsonArray bindingArr = service.getValue().getAsJsonArray();
            for (int n = 0; n < bindingArr.size(); n++) {
                JsonObject serviceBinding = bindingArr.get(n).getAsJsonObject();
                if (!serviceBinding.has(Constants.SERVICE_INSTANCE_CRED_KEY)
                        || !serviceBinding.get(Constants.SERVICE_INSTANCE_CRED_KEY).getAsJsonObject()
                        .has(Constants.SERVICE_INSTANCE_TOKEN_KEY)) {
                    credentialMap.put(serviceBinding.get(Constants.SERVICE_INSTANCE_NAME_KEY).getAsString(),
                            serviceBinding.get(Constants.SERVICE_INSTANCE_CRED_KEY).getAsJsonObject());
                    continue;
                }
                String token = serviceBinding.get(Constants.SERVICE_INSTANCE_CRED_KEY).getAsJsonObject()
                        .get(Constants.SERVICE_INSTANCE_TOKEN_KEY).getAsString();
                JsonObject bindingCredentials = tokensJson.has(token) ? tokensJson.get(token).getAsJsonObject() : null;
                if (bindingCredentials == null || !bindingCredentials.has(Constants.SERVICE_INSTANCE_TYPE_KEY) || !bindingCredentials
                        .get(Constants.SERVICE_INSTANCE_TYPE_KEY).getAsString().startsWith("file_")) {
                    credentialMap.put(serviceBinding.get(Constants.SERVICE_INSTANCE_NAME_KEY).getAsString(),
                            tokensJson.has(token) ? tokensJson.get(token).getAsJsonObject()
                                    : serviceBinding.get(Constants.SERVICE_INSTANCE_CRED_KEY).getAsJsonObject());
                } else {
                    // Requires the token entry to have a files array; without one this throws and
                    // stops the rest of the loading. A missing miscellaneous object counts as empty.
                    JsonObject miscObj = bindingCredentials.has(Constants.SERVICE_INSTANCE_MISC_KEY)
                            ? bindingCredentials.get(Constants.SERVICE_INSTANCE_MISC_KEY).getAsJsonObject() : new JsonObject();
                    JsonObject configPathObj = new JsonObject();
                    JsonArray tokensFileArray = tokensJson.get(token).getAsJsonObject().get(Constants.SERVICE_INSTANCE_FILES_KEY).getAsJsonArray();
                    for (JsonElement fileObj : tokensFileArray) {
                        final String filename = fileObj.getAsJsonObject().get(Constants.SERVICE_INSTANCE_FILE_NAME_KEY).getAsString();
                        final JsonArray fileContent = fileObj.getAsJsonObject().get(Constants.SERVICE_INSTANCE_FILE_CONTENT_KEY).getAsJsonArray();
                        try {
                            // The String overload resolves the name inside /home/vcap/app/
                            // followed by CONFIGSERVER_PATH, or configserver_files when that
                            // variable is unset; the written path becomes the value.
                            configPathObj.add(filename,
                                    new JsonPrimitive(
                                            writeFile(filename, fileContent)));
                        } catch (IOException ex) {
                            // A failing file is reported and left out of configPaths, while the
                            // remaining files are still written.
                            new Exception("Error writing file: " + filename, ex).printStackTrace();
                        }
                    }
                    // miscObj may be the object inside the response itself, so configPaths is
                    // added to it in place.
                    miscObj.add("configPaths", configPathObj);
                    credentialMap.put(serviceBinding.get(Constants.SERVICE_INSTANCE_NAME_KEY).getAsString(),
                            miscObj);
                }

            }
        }
    }

    /**
     * Same three-case selection as the pcf method, but the bindings come from the directory scan
     * and the files go under /etc.
     */
    private static void storeAKSServiceCredentials(JsonObject serviceInstances, JsonObject configServerResponse) {

        if (!configServerResponse.has(Constants.CONFIG_SERVER_TOKEN_KEY)) {
            return;
        }

        JsonObject tokensJson = configServerResponse.get(Constants.CONFIG_SERVER_TOKEN_KEY).getAsJsonObject();

        // Example: CONFIGSERVER_PATH unset or empty gives "configserver_files" and
        // /etc/configserver_files; "custom/" loses its trailing slash and gives /etc/custom.
        String configFileFolderName = StringUtils.stripEnd(StringUtils.defaultIfEmpty(getEnvVar("CONFIGSERVER_PATH"), Constants.SERVICE_INSTANCE_FILE_FOLDER_PATH), "/");
        String configFileFolder = "/etc/" + configFileFolderName;

        for (Map.Entry<String, JsonElement> service : serviceInstances.entrySet()) {
            JsonObject serviceBinding = service.getValue().getAsJsonObject();
            if (!serviceBinding.has(Constants.SERVICE_INSTANCE_CRED_KEY)
                    || !serviceBinding.getAsJsonObject(Constants.SERVICE_INSTANCE_CRED_KEY).has(Constants.SERVICE_INSTANCE_TOKEN_KEY)) {
                credentialMap.put(serviceBinding.get(Constants.SERVICE_INSTANCE_NAME_KEY).getAsString(),
                        serviceBinding.get(Constants.SERVICE_INSTANCE_CRED_KEY).getAsJsonObject());
                continue;
            }

            String token = serviceBinding.getAsJsonObject(Constants.SERVICE_INSTANCE_CRED_KEY).get(Constants.SERVICE_INSTANCE_TOKEN_KEY).getAsString();
            // getAsJsonObject yields null for a token missing from the response, which the next
            // test handles.
            JsonObject bindingCredentials = tokensJson.getAsJsonObject(token);
            if (bindingCredentials == null || !bindingCredentials.has(Constants.SERVICE_INSTANCE_TYPE_KEY)
                    || !bindingCredentials.get(Constants.SERVICE_INSTANCE_TYPE_KEY).getAsString().startsWith("file_")) {
                credentialMap.put(serviceBinding.get(Constants.SERVICE_INSTANCE_NAME_KEY).getAsString(),
                        tokensJson.has(token) ? tokensJson.getAsJsonObject(token)
                                : serviceBinding.getAsJsonObject(Constants.SERVICE_INSTANCE_CRED_KEY));
            } else {
                // Copies each miscellaneous entry onto the top level of the token entry; the value
                // stored below is still the miscellaneous object.
                if (tokensJson.getAsJsonObject(token).has(Constants.SERVICE_INSTANCE_MISC_KEY)) {
                    for (Map.Entry<String, JsonElement> m : tokensJson.getAsJsonObject(token).getAsJsonObject(Constants.SERVICE_INSTANCE_MISC_KEY).entrySet()) {
                        bindingCredentials.add(m.getKey(), m.getValue());
                    }
                }

                JsonObject miscObj = bindingCredentials.has(Constants.SERVICE_INSTANCE_MISC_KEY)
                        ? bindingCredentials.getAsJsonObject(Constants.SERVICE_INSTANCE_MISC_KEY) : new JsonObject();
                JsonObject configPathObj = new JsonObject();
                // Only warns: files with matching names in an existing folder are overwritten.
                if (new File(configFileFolder).exists()) {
                    LogUtil.warn(String.format("Folder %s already exists, this may result in config file overridden, either set %s to different folder name or rename the folder.",
                            configFileFolderName, "os.environ.CONFIGSERVER_PATH"));
                }
                JsonArray tokensFileArray = tokensJson.get(token).getAsJsonObject().get(Constants.SERVICE_INSTANCE_FILES_KEY).getAsJsonArray();
                for (JsonElement fileObj : tokensFileArray) {
                    final String filename = fileObj.getAsJsonObject().get(Constants.SERVICE_INSTANCE_FILE_NAME_KEY).getAsString();
                    final JsonArray fileContent = fileObj.getAsJsonObject().getAsJsonArray(Constants.SERVICE_INSTANCE_FILE_CONTENT_KEY);
                    try {
                        // A name that resolves outside the folder raises IOException, which is
                        // caught below like a write error, so that file is omitted and the loop
                        // continues.
                        configPathObj.add(filename, new JsonPrimitive(writeFile(resolveInFolder(configFileFolder, filename), fileContent)));
                    } catch (IOException ex) {
                        LogUtil.error("Error writing file: " + filename, ex);
                    }
                }
                miscObj.add("configPaths", configPathObj);
                credentialMap.put(serviceBinding.get(Constants.SERVICE_INSTANCE_NAME_KEY).getAsString(), miscObj);
            }
        }
    }

    /**
     * Expects static.config to be an array of objects with name and content strings; a later entry
     * with a name already present replaces the earlier one.
     */
    private static void storeConfigServerStaticConfig(JsonObject configServerResponse) {
        if (!configServerResponse.has(Constants.STATIC_KEY)) {
            return;
        }

        final JsonArray configArr = configServerResponse.getAsJsonObject(Constants.STATIC_KEY)
                .getAsJsonArray(Constants.STATIC_CONFIG_KEY);

        // getAsJsonArray gives null when the config key is absent, and that case is logged as an
        // empty version.
        if (configArr == null) {
            LogUtil.info("Using config version: <Empty>");
            return;
        }

        for (int n = 0; n < configArr.size(); n++) {
            JsonObject tempStaticConfig = configArr.get(n).getAsJsonObject();
            staticConfigFileMap.put(tempStaticConfig.get(Constants.STATIC_CONFIG_NAME_KEY).getAsString(),
                    tempStaticConfig.get(Constants.STATIC_CONFIG_CONTENT_KEY).getAsString());
        }

        if (configServerResponse.getAsJsonObject(Constants.STATIC_KEY).has(Constants.STATIC_VERSION_KEY)) {
            LogUtil.info("Using config version: "
                    + configServerResponse.getAsJsonObject(Constants.STATIC_KEY).get(Constants.STATIC_VERSION_KEY).getAsString());
        }

    }

    /**
     * Reads a file shaped like VCAP_SERVICES: top-level service labels, each mapping to an array
     * of instances that carry name and credentials. Only IOException is caught here; a JSON syntax
     * error reaches loadConfig's catch.
     */
    private static JsonObject storeLocalServiceContent(final String path) {

        if ("".equals(path) || path == null) {
            return new JsonObject();
        }

        LogUtil.info("Loading Service Config: " + path);

        JsonElement obj;
        try (FileReader reader = new FileReader(path)) {
            JsonParser parser = new JsonParser();
            obj = parser.parse(reader);

            setVCAP_SERVICES(obj.toString());

            for (Map.Entry<String, JsonElement> service : obj.getAsJsonObject().entrySet()) {

                // Reports the service and breaks out of the loop, so services after it in the file
                // are not loaded.
                if (!service.getValue().isJsonArray()) {
                    new Exception("Service [" + service.getKey() + "] is not an array!").printStackTrace();
                    break;
                }

                Iterator<JsonElement> it = service.getValue().getAsJsonArray().iterator();
                while (it.hasNext()) {
                    JsonObject serviceInstance = it.next().getAsJsonObject();
                    credentialMap.put(serviceInstance.get("name").getAsString(),
                            serviceInstance.get("credentials").getAsJsonObject());
                }
            }

        } catch (IOException e) {
            LogUtil.error("ConfigAgent storeLocalServiceContent FileNotFoundException", e);
            return new JsonObject();
        }

        return obj.getAsJsonObject();
    }

    /**
     * Reads a flat JSON object. Each value goes through getAsString, so {"PORT": 8080} makes
     * getEnvVar("PORT") return "8080", while nested objects or arrays throw. Entries overwrite
     * real environment variables of the same name.
     */
    private static JsonObject storeLocalEnvVar(final String path) {

        if (StringUtils.isEmpty(path)) {
            return new JsonObject();
        }

        LogUtil.info("Loading Environment Config: " + path);
        JsonElement obj;
        try (FileReader reader = new FileReader(path)) {
            JsonParser parser = new JsonParser();
            obj = parser.parse(reader);

            setVCAP_APPLICATION(obj.toString());

            for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject().entrySet()) {
                envVarMap.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException e) {
            LogUtil.error("ConfigAgent storeLocalEnvVar FileNotFoundException", e);
            return new JsonObject();

        }
        return obj.getAsJsonObject();
    }

    /**
     * Each key becomes a static config name mapped to the raw file text. A failure on one file is
     * logged and the other files are still read.
     */
    private static void storeLocalStaticConfig(Map<String, String> staticConfigPaths) {

        if (staticConfigPaths == null || staticConfigPaths.isEmpty()) {
            LogUtil.info("No Static Config available ");
            return;
        }
        for (String staticConfigFileName : staticConfigPaths.keySet()) {

            String staticConfigPath = staticConfigPaths.get(staticConfigFileName);

            LogUtil.info("Loading Static Config: " + staticConfigPath);
            String localStaticJSONContent;
            try {
                localStaticJSONContent = readFile(staticConfigPath);

                staticConfigFileMap.put(staticConfigFileName, localStaticJSONContent);

            } catch (JsonIOException e) {
                LogUtil.error("ConfigAgent storeLocalStaticConfig JsonIOException", e);
            } catch (JsonSyntaxException e) {
                LogUtil.error("ConfigAgent storeLocalStaticConfig JsonSyntaxException", e);
            } catch (FileNotFoundException e) {
                LogUtil.error("ConfigAgent storeLocalStaticConfig FileNotFoundException", e);
            } catch (IOException e) {
                LogUtil.error("ConfigAgent storeLocalStaticConfig IOException", e);
            }
        }
    }

    /**
     * Utility Function
     **/

    private static String readFile(final File file) throws IOException {
        return readFile(file.getPath());
    }

    /**
     * readLine drops line terminators and the platform separator is appended instead. Example:
     * "a\r\nb\n" builds "a"+ls+"b"+ls and returns "a"+ls+"b". An empty file returns "".
     */
    private static String readFile(final String file) throws IOException {
        BufferedReader reader = null;
        String line = null;

        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");
        try {
            reader = new BufferedReader(new FileReader(file));

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
            String retString = stringBuilder.toString();
            if (retString.length() > 0) {
                // Drop the trailing line separator
                return retString.substring(0, retString.length() - ls.length());
            } else {
                return retString;
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private static String writeFile(final String filename, final JsonArray fileContent) throws IOException {

        // Unlike the aks folder, only a null variable falls back to the default; an empty
        // CONFIGSERVER_PATH leaves the base path followed by a slash.
        final String destinationPath = Constants.SERVICE_INSTANCE_BASE_PATH + "/" + (getEnvVar("CONFIGSERVER_PATH") == null ? Constants.SERVICE_INSTANCE_FILE_FOLDER_PATH : getEnvVar("CONFIGSERVER_PATH"));
        File outputFile = resolveInFolder(destinationPath, filename);

        return writeFile(outputFile, fileContent);
    }

    /**
     * Compares canonical paths element by element. Example: with folder /etc/cfg, "../x" resolves
     * to /etc/x and throws, and /etc/cfg2/x also fails because /etc/cfg2 is not /etc/cfg. The
     * returned File is the uncanonicalized target.
     */
    private static File resolveInFolder(final String folder, final String filename) throws IOException {
        final File target = new File(folder, filename);
        final File base = new File(folder).getCanonicalFile();
        if (!target.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("File name resolves outside of configuration folder: " + filename);
        }
        return target;
    }

    /**
     * Each array element supplies one byte through getAsByte, so [72, 105] writes "Hi"; an
     * existing file is truncated and replaced.
     */
    private static String writeFile(final File outputFile, final JsonArray fileContent) throws IOException {
        OutputStream fos = null;
        try {
            LogUtil.info("Creating configuration file: " + outputFile.getPath());
            // The mkdirs result is not checked; if the directories cannot be made,
            // FileOutputStream throws instead.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(outputFile);
            for (int i = 0; i < fileContent.size(); i++) {
                fos.write(fileContent.get(i).getAsByte());
            }
            // The finally block closes the stream again, which has no further effect once it is
            // closed.
            fos.close();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return outputFile.getPath();
    }

}

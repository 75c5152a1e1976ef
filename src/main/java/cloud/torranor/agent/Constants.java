/*
 * Holds the string keys and paths ConfigAgent uses to read VCAP data, config server responses and
 * the caller's local path map. It also holds the folders where file credentials are written. The
 * fields are static but not final.
 */
package cloud.torranor.agent;

public class Constants {
	
	// Pre-defined JSON Keys
	protected static String APP_SPACE_ID_KEY = "space_id";
	protected static String APP_ID_KEY = "application_id";
	protected static String VCAP_APP_KEY = "VCAP_APPLICATION";
	protected static String VCAP_SERVICE_KEY = "VCAP_SERVICES";
	
	/**
	 * Keys loadConfig reads from the caller's map: two single file paths and one map from static
	 * config name to path.
	 */
	public static String LOCAL_PATH_SERVICE = "services";
	public static String LOCAL_PATH_ENV = "environment";
	public static String LOCAL_PATH_STATIC = "static";
	
	protected static String CONFIG_SERVER_SERVICE_KEY = "ConfigServerService";
	protected static String CONFIG_URI_KEY = "config_uri";
	protected static String AUTHENTICATION_URI_KEY = "authentication_uri";
	protected static String CLIENT_ID_KEY = "client_id";
	protected static String CLIENT_PASSWORD_KEY = "client_password";
	protected static String CLIENT_GRANT_TYPE = "client_credentials";
	protected static String CONFIG_SERVER_TOKEN_KEY = "tokens";
	protected static String STATIC_KEY = "static";
	protected static String STATIC_VERSION_KEY = "version";
	protected static String STATIC_DATETIME_KEY = "created_at";
	protected static String STATIC_CONFIG_KEY = "config";
	protected static String STATIC_CONFIG_NAME_KEY = "name";
	protected static String STATIC_CONFIG_CONTENT_KEY = "content";
	protected static String SERVICE_INSTANCE_NAME_KEY = "name";
	protected static String SERVICE_INSTANCE_CRED_KEY = "credentials";
	protected static String SERVICE_INSTANCE_TOKEN_KEY = "token";
	protected static String SERVICE_INSTANCE_TYPE_KEY = "resource_type";
	/**
	 * ConfigAgent tests the "file_" literal directly, so changing this field alone does not change
	 * that test.
	 */
	protected static String SERVICE_INSTANCE_FILE_PREFIX = "file_";
	protected static String SERVICE_INSTANCE_MISC_KEY = "miscellaneous";
	protected static String SERVICE_INSTANCE_FILES_KEY = "files";
	protected static String SERVICE_INSTANCE_FILE_NAME_KEY = "name";
	protected static String SERVICE_INSTANCE_FILE_CONTENT_KEY = "content";
	/**
	 * Combined with CONFIGSERVER_PATH, or with the folder name below, to give the pcf output
	 * folder; the aks branch uses /etc instead.
	 */
	protected static String SERVICE_INSTANCE_BASE_PATH = "/home/vcap/app";
	protected static String SERVICE_INSTANCE_FILE_FOLDER_PATH = "configserver_files";

}

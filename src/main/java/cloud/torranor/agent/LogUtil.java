/*
 * Writes leveled log lines to the console: Error goes to standard error and every other level to
 * standard output, each as "[Level] message", so info("ready") prints "[Info] ready".
 */
package cloud.torranor.agent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class LogUtil {
	private static final String messageFormat = "[%s] %s";
	private static final String errorMessageFormat = "[%s] %s - %s: %s";

	/**
	 * With an exception, the error line adds the exception's class, its cause and the full stack
	 * trace, and an empty or null message is replaced by the exception's own message.
	 */
	private static void printLog(String level, String message, Exception e) {
		if("Error".equals(level)) {
			if(e != null) {
				System.err.println(String.format(errorMessageFormat,
						level, e.getClass(), StringUtils.defaultIfEmpty(message, e.getMessage()), e.getCause() + "\n" + ExceptionUtils.getStackTrace(e)));
			}
			else {
				System.err.println(String.format(messageFormat, level, message));
			}
		}
		else {
			System.out.println(String.format(messageFormat, level, message));
		}
	}

	private static void printLog(String level, String message) {
		printLog(level, message, null);
	}

	public static void debug(String message) {
		printLog("Debug", message);
	}

	public static void warn(String message) {
		printLog("Warn", message);
	}

	public static void info(String message) {
		printLog("Info", message);
	}

	public static void error(String message) {
		printLog("Error", message);
	}
	public static void error(String message, Exception e) {
		printLog("Error", message, e);
	}

	public static void error(Exception e) {
		printLog("Error", null, e);
	}
}

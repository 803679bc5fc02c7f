package com.zalteza.zapr.basesdk;

/**
 * Logging for the SDK. A message is written to android.util.Log only when its level is at or above
 * the level set with setLogLevel; "none" writes nothing.
 */
public class Log {

	/**
	 * Levels in rising order. The names are also the values of the "logLevel" server parameter.
	 */
	public enum LOG_LEVEL {
		verbose, debug, info, warn, error, none
	}

	private static final String TAG = "ZaprSdk";

	private static volatile LOG_LEVEL sLogLevel = LOG_LEVEL.error;

	public static void setLogLevel(LOG_LEVEL logLevel) {
		if (logLevel != null) {
			sLogLevel = logLevel;
		}
	}

	private static boolean isLoggable(LOG_LEVEL level) {
		return sLogLevel != LOG_LEVEL.none && level.ordinal() >= sLogLevel.ordinal();
	}

	public static void v(String tag, String message) {
		if (isLoggable(LOG_LEVEL.verbose)) {
			android.util.Log.v(tag, message);
		}
	}

	public static void d(String tag, String message) {
		if (isLoggable(LOG_LEVEL.debug)) {
			android.util.Log.d(tag, message);
		}
	}

	public static void i(String tag, String message) {
		if (isLoggable(LOG_LEVEL.info)) {
			android.util.Log.i(tag, message);
		}
	}

	public static void w(String tag, String message) {
		if (isLoggable(LOG_LEVEL.warn)) {
			android.util.Log.w(tag, message);
		}
	}

	public static void e(String tag, String message) {
		if (isLoggable(LOG_LEVEL.error)) {
			android.util.Log.e(tag, message);
		}
	}

	/**
	 * Writes the stack trace at error level.
	 */
	public static void printStackTrace(Throwable throwable) {
		if (throwable != null && isLoggable(LOG_LEVEL.error)) {
			android.util.Log.e(TAG, throwable.toString(), throwable);
		}
	}
}

/*
 * Holds the shared string constants for event logging: JSON keys, event types, severities, action
 * names, connection and orientation labels, and ad formats. Interface fields are implicitly public
 * static final and nested interfaces are implicitly static, so callers reach them as
 * EventConstants.EventType.CRASH and similar. DatabaseManager stores EventType and Severity values
 * in its event_type and severity columns and filters on them, so changing a value here leaves rows
 * saved under the old value outside new queries.
 */
package com.zalteza.zapr.basesdk.event.eventutils;

import java.util.HashMap;

public interface EventConstants {

	/**
	 * Constant keys used in event json data
	 */
	interface ConstantKeys {
		/**
		 * Each value is the literal JSON field name. Renaming the Java constant is harmless, but
		 * changing its value changes every payload built with it.
		 */
		String EVENT_ID_KEY = "eventId";
		String TIMESTAMP_KEY = "timestamp";
		String EVENT_KEY = "event";
		String EVENT_TYPE_KEY = "eventType";
		String EVENT_DATA_KEY = "data";
		String REQUEST_ID_KEY = "requestId";
		String AD_UNIT_ID_KEY = "adUnitId";
		String ACTION_KEY = "action";
		String SDK_VERSION_KEY = "sdkVer";
		String APP_VERSION_KEY = "appVer";
		String BUNDLE_KEY = "bundle";
		String APPLICATION_NAME_KEY = "appName";
		String AD_FORMAT_KEY = "adFormat";
		String AVAILABLE_MEM_KEY = "availMem";
		String TOTAL_MEM_KEY = "totalMem";
		String CARRIER_NAME_KEY = "carrierName";
		String DEV_COUNTRY_KEY = "devCountry";
		String IS_LOW_MEM_KEY = "isLowMem";
		String OS_NAME = "osForkName";
		String OS_VERSION_KEY = "osForkVer";
		String API_LEVEL_KEY = "apiLevel";
		String DEVICE_MAKE_KEY = "devMake";
		String DEVICE_MODEL_KEY = "devModel";
		String DEVICE_HARDWARE_KEY = "devHwv";
		String DEVICE_DENSITY_PPI_KEY = "devDensityPpi"; // -> pixels per inch
		String DEVICE_ORIENTATION_KEY = "devOrientation";
		String LONGITUDE_KEY = "long";
		String LATITUDE_KEY = "lat";
		String NET_CONNECTION_KEY = "hasNetConn";
		String NET_CONN_TYPE_KEY = "netConnType";
		String LOCATION_AGE_KEY = "locAge";
		String LOCATION_ACCURACY_KEY = "locAcc";
		String DEV_LOCALE_KEY = "devLocale";
		String ADV_ID_KEY = "advtId";
		String AD_TRACK_LIMIT_KEY = "advtLmt";
		String PERMISSION_LOCATION_KEY = "hasLocPerm";
		String PERMISSION_AUDIO_KEY = "hasAudioPerm";
		String PERMISSION_PHONE_STATE_KEY = "hasPhStatePerm";
		String PERMISSION_STORAGE_KEY = "hasStoragePerm";
		String EVENT_MSG_KEY = "msg";
		String IS_DEVICE_ROOTED = "isRooted";
		String ANDROID_ID_KEY = "androidId";
		String PARAM1_KEY = "param1";
		String PARAM2_KEY = "param2";
		String REQUEST_URL_KEY = "requestUrl";
	}

	/**
	 * Events type for logging
	 */
	interface EventType {
		/**
		 * Matched against the event_type column: DatabaseManager's crash count filters on CRASH,
		 * and the alarm receiver requests uploads for CRASH and then DEBUG.
		 */
		String CRASH = "crash";
		String DEBUG = "debug";
	}

	/**
	 * Severity of events
	 */
	interface Severity {
		/**
		 * A row counts as an unhandled crash only when its type is CRASH and its severity is
		 * FATAL, so NONFATAL crash rows are left out of that count.
		 */
		String FATAL = "fatal";
		String NONFATAL = "nonfatal";
	}

	/**
	 * Events
	 */
	interface Action {

		/**
		 * Values don't always mirror the constant's name: AD_REQUEST_SENT holds a space,
		 * DATA_OPT_OUT a hyphen and DATA_USER_REGISTERING a past tense. Compare against the
		 * constant, never against a spelling rebuilt from the name.
		 */
		String AD_REQUESTED = "ad_requested";
		String SETTINGS_REQUEST_SENT = "settings_request_sent";
		String AD_REQUEST_SENT = "ad_request sent";
		String SETTINGS_REQUEST_SENDING_ERROR = "settings_request_sending_error";
		String SETTINGS_RESPONSE_RECEIVED = "settings_response_received";
		String SETTINGS_RESPONSE_PARSED = "settings_response_parsed";
		String SETTINGS_RESPONSE_PARSING_FAILED = "settings_response_parsing_failed";
		String NET_REQUEST_JSON_ERROR = "net_request_json_error";
		String AD_RESPONSE_RECEIVED = "ad_response_received";
		// Vast
		String VAST_ERROR = "vast_error";
		String VAST_PLAYBACK_FAILED = "video_playback_failed";
		String VAST_PARSE_ERROR = "vast_parse_error";
		String VAT_WRAPPER_LIMIT_ERROR = "vast_wrapper_limit_error";
		String VAST_AD_FINISHED = "vast_ad_finished";
		String VAST_AD_PLAYING = "vast_ad_playing";
		String VAST_AD_PARSING = "vast_ad_parsing";
		// Ads
		String AD_CACHING = "ad_caching";
		String NETWORK_FAILED_WHILE_CACHING = "network_failed_while_caching";
		String UNDEFINED_ERROR = "undefined_error";
		String AD_CACHED = "ad_cached";
		// DATA ACTIONS
		String DATA_SDK_START = "data_sdk_start";
		String DATA_NEW_SETTINGS_FETCHED = "new_settings_fetched";
		String DATA_PARSE_NEW_SETTINGS_FAILED = "parsing_new_Settings_failed";
		String DATA_USER_REGISTRATION_SUCCESSFUL = "user_registration_successful";
		String DATA_USER_REGISTRATION_UNSUCCESSFUL = "user_registration_unsuccessful";
		String DATA_UPDATING_LOCATION_FAILED = "update_location_to_server_failed";
		String DATA_UPDATED_LOCATION = "updating_location_to_server_completed";
		String DATA_USER_ALREADY_REGISTERED = "user_already_registered";
		String DATA_UPDATING_LOCATION = "updating_location_to_server";
		String DATA_USER_NOT_REGISTERED = "user_not_registered";
		String DATA_UPDATE_ARIEL_SETTINGS_SUCCESSFUL = "update_ariel_settings_successful";
		String DATA_UPDATE_ARIEL_SETTINGS_SERVICE_START = "update_ariel_settings_service_start";
		String DATA_UPDATE_ARIEL_SETTINGS_FAILED = "update_ariel_settings_failed";
		String DATA_CALL_IN_PROGRESS = "call_in_progress_not_recording";
		String DATA_FINISHING_RECORDING = "finishing_recording";
		String DATA_ERROR_RECORDING_AUDIO = "error_recording_audio";
		String DATA_DAT_FILE_NO_DATA = "no_fingerprint_data";
		String DATA_DAT_FILE_WRITE_FAILED = "failed_writing_dat_file";
		String DATA_STARTING_RECORDING = "starting_recording";
		String DATA_STOP_SERVICE_NO_PERMISSION = "ariel_stopped_no_permission";
		String DATA_POLICY_DIALOG_SHOWN = "policy_dialog_shown";
		String DATA_POLICY_DIALOG_ERROR = "policy_dialog_error";
		String DATA_PERMISSION_DIALOG_SHOWN = "permission_dialog_shown";

		String DATA_OPT_IN = "opt_in";
		String DATA_OPT_OUT = "opt-out";

		String AD_SHOWING_FAILED = "ad_showing_failed";
		String AD_SHOWING = "ad_showing";
		String AD_SHOWN = "ad_shown";
		String AD_FAILED = "ad_failed";
		String AD_CLOSED = "ad_closed";
		String NETWORK_FAILED = "network_failed";
		String AD_CLICKED = "ad_clicked";
		String DATA_USER_REGISTERING = "user_registered";

		String DESTROY = "destroy";
		String DATA_ACTION_DESTROY = "action_destroy";
		String DATA_ACTION_START = "action_start";
		String DATA_ACTION_INITIAL_START = "action_initial_start";
		String DATA_ACTION_CANCEL_ALARMS = "action_cancel_alarms";
		String DATA_ACTION_RESET_ALARMS = "action_reset_alarms";
		String DATA_ACTION_CHANGE_FREQUENCY = "action_change_frequency";
	}

	interface event {
		String DATA = "data";
		String ADS = "ads";
		String ANALYTICS = "analytics";
		String WARNING = "analytics_warning";
	}

	interface NetConnectionType {
		/**
		 * These are uppercase labels, unlike the lowercase EventType and Action values.
		 * NetworkConnectionTypeMap turns integer codes into them.
		 */
		String noNetwork = "NO_NETWORK";
		String ethernet = "ETHERNET";
		String wifi = "WIFI";
		String unknown = "UNKNOWN";
		String twoG = "2G";
		String threeG = "3G";
		String fourG = "4G";

	}

	interface Orientation {
		String landscape = "LANDSCAPE";
		String portrait = "PORTRAIT";
	}

	interface AdFormat {
		String BANNER = "banner";
		String INTERSTITIAL = "interstitial";
		String VIDEO = "video";
	}

	String AD_OPENING_IN_NATIVE_BROWSER = "ad_open_native_browser";


	/**
	 * Built with double-brace initialisation, an anonymous HashMap subclass whose instance
	 * initialiser adds the seven entries. get returns null for any code outside 0 to 6: code 5
	 * gives "3G" and code 7 gives null.
	 */
	HashMap<Integer, String> NetworkConnectionTypeMap = new HashMap<Integer, String>() {
		{
			put(0, NetConnectionType.noNetwork);
			put(1, NetConnectionType.ethernet);
			put(2, NetConnectionType.wifi);
			put(3, NetConnectionType.unknown);
			put(4, NetConnectionType.twoG);
			put(5, NetConnectionType.threeG);
			put(6, NetConnectionType.fourG);
		}
	};

	String SHARED_PREFERENCES_NAME = "ZAPR_DEBUG_SHARED_PREF";

	/**
	 * A multi-character marker rather than a single delimiter. Text joined with it must not
	 * contain it already, or splitting on it yields extra pieces.
	 */
	String EVENT_STRING_SEPARATOR = "@ZAPR@";

	String UPLOAD_FAILED_MESSAGE = "Failed to upload event logs";

	/**
	 * Group names kept apart from ConstantKeys. EVENT holds the plural "events" while
	 * ConstantKeys.EVENT_KEY holds "event", so the two are not interchangeable.
	 */
	String EVENT = "events";
	String COMMON = "common";
	String EXCEPTIONS = "exceptions";
	String IS_FATAL = "isFatal";

}

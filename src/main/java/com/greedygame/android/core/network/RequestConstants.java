/*
 * Holds the key strings shared by request headers, POST parameters and the value lookup in
 * NetworkUtilities, plus wire names for event types and API endpoints. getApiBase lets a stored
 * preference replace the built-in API base.
 */
package com.greedygame.android.core.network;

import android.content.Context;

import com.greedygame.android.core.helper.SharedPrefHelper;

public class RequestConstants {

    public static final String API_BASE = "https://api.adsdk.example/v1.6";

    /**
     * Returns the stored "api_path" preference if one exists, otherwise API_BASE.
     */
    public static String getApiBase(Context context) {

        return SharedPrefHelper.with(context).getPrefs("api_path", API_BASE);
    }

    // REQUEST_CONSTANTS
    public static final String MCC = "mcc";
    /**
     * These short keys double as lookup keys for DeviceHelper and SDKHelper values and as the
     * field names sent to the server.
     */
    public static final String AI5 = "ai5";
    public static final String ANDROID_ID = "ai";
    public static final String UUID = "uuid";
    public static final String APP_NAME = "app_name";
    public static final String APP_VERSION = "appv";
    public static final String DEVICE_ID = "deviceid";
    public static final String ADVERTISER_ID = "advid";
    public static final String DEVICE_MODEL = "model";
    public static final String GAME_ID = "game_id";
    public static final String CAMPAIGN_ID = "campaign_id";
    public static final String FRAME_WIDTH = "frame_width";
    public static final String FRAME_HEIGHT = "frame_height";
    public static final String USER_AGENT = "ua";
    /**
     * getParams resolves this to the current time in milliseconds, while EventRequest sets it per
     * event from getTimestamp.
     */
    public static final String TIMESTAMP = "ts";
    public static final String CONNECTION_TYPE = "ct";
    public static final String CARRIER_NAME = "carrier";
    public static final String OPTOUT = "optout";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String SDK_V = "sdkv";
    public static final String SDK_N = "sdkn";
    public static final String DEVICE_OS = "os";
    public static final String DEVICE_RES = "screen";
    public static final String SCREEN_DENSITY = "d";
    /**
     * In getParams, EPOCH resolves to seconds and EPOCH_MS to milliseconds.
     */
    public static final String EPOCH = "epoch";
    public static final String EPOCH_MS = "epoch_ms";
    public static final String CONNECTION_ON_ROAM = "cr";
    public static final String LATITUDE_LONGITUDE = "ll";
    public static final String LOCATION_ACCURACY = "lla";
    public static final String ACTIVITY = "activity";
    public static final String CONNECTION_NAME = "netn";
    public static final String IPV4 = "ipv4";
    public static final String FORCED_EXIT = "forced_exit";
    public static final String BUNDLE = "bundle";
    public static final String UNIT_ID="unit_id";
    /**
     * Sent as a default header, and resolvable through getParams, from SDKHelper.gameEngine.
     */
    public static final String GAME_ENGINE="game_engine";

    public static final int FORCED_EXIT_VALUE = 1;

    /**
     * toString returns the wire name, which EventRequest sends as the "event" POST parameter; for
     * example, GG_ADOPEN is sent as "sdk_adopen".
     */
    public enum EventType {
        GGINIT("gginit"),
        GGSTART("ggstart"),
        GGSTOP("ggstop"),
        GG_ADOPEN("sdk_adopen"),
        HIT("hit"),
        GG_ADCLOSE("sdk_adclose"),
        GG_ADINIT("sdk_adinit"),
        GG_CACHED("gg_cached"),
        GG_DOWNLOADED("gg_downloaded"),
        GG_ADCLICK("gg_adclick"),
        BEACON_SESSION("beacon_session"),
        FLOAT("float"),
        BEACON_EXPIRED_EVENT("beacon_expired"),
        TRACKER("tracker"),
        REDIRECT("redirect"),
        CUSTOM("custom");


        private final String value;

        EventType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Endpoint names; EventRequest passes EVENTS to UrlHelper.getApiUri to build its target URI.
     */
    public enum API {
        INIT("init"),
        EVENTS("events"),
        HIT("hit"),
        BEACON("beacon"),
        DELIVERY("delivery"),
        FLOAT("float");

        private final String value;

        API(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * EVENT is a compile-time constant, so it is read as RequestConstants.Params.EVENT without any
     * Params instance.
     */
    public class Params {
        public static final String EVENT = "event";
    }
}

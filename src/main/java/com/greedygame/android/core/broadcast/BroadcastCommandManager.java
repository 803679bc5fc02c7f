/*
 * Handles command broadcasts that CommandReceiver passes in, and answers each one with an
 * acknowledgement broadcast. A shared singleton keeps the latest context and preference helper in
 * static fields, which with() sets before processCommand() runs. processCommand() reads the
 * command extra and makes sure the SDK is initialized. It drops commands addressed to another
 * package, except discovery. The matching case then reads or writes staged settings in shared
 * preferences and puts its answer into a new intent, which is tagged with sender, receiver,
 * original command and id and sent back to the requesting package.
 */
package com.greedygame.android.core.broadcast;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.greedygame.android.core.helper.SDKHelper;
import com.greedygame.android.core.helper.SharedPrefHelper;
import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.network.RequestConstants;

import java.util.Arrays;

/** Class - BroadcastCommandManager
 * App Owner - Should use this SDK specific action in the intent.
 *
 * Sending a broadcast - Context.sendBroadcast(intent) with action com.greedygame.broadcast
 *
 * Action Command Intent Extra - cmd - request_command_name
 * Sender Package - from - request_sender_package_name
 * Receiver Package - to - request_receiver_package_name
 * Id - Unique Identifier for the broadcast command (for correlating the ack with request)
 */
final class BroadcastCommandManager {

    private static final String TAG = "BrdMngr";

    /**
     * Extra keys for requests and acknowledgements: from, to, cmd and id appear in both, value
     * carries input for setting commands and output for getters, and the rest carry per-command
     * answers.
     */
    private static final String FEATURES = "features";
    private static final String LOG_STATUS = "logstatus";
    private static final String IS_STAGED = "is_staged";
    private static final String VALUE = "value";
    private static final String SDK_VERSION = "sdkv";
    private static final String ACK = "ack";
    private static final String REQUEST_CMD = "requestcmd";
    private static final String TO = "to";
    private static final String COMMAND = "cmd";
    private static final String FROM = "from";
    private static final String SUCCESS = "success";
    private static final String ID = "id";

    // Commands
    private static final String SET_API_BASE = "set_api_base";
    private static final String GET_API_BASE = "get_api_base";
    private static final String GET_SDKV = "get_sdkv";
    private static final String APP_STATUS = "app_status";
    private static final String DISCOVERY = "discovery";
    private static final String CLEAR_INIT = "clear_init";
    private static final String GET_STAGED = "get_staged";

    /**
     * Created on the first call to with(); the context and preference helper below are static too,
     * so every caller shares whatever with() stored last.
     */
    private static BroadcastCommandManager mCommandManager;
    private static SharedPrefHelper mPrefHelper;
    private static Context mContext;
    /**
     * Reported to discovery requests as a string array extra.
     */
    private static String[] FEATURES_AVAILABLE ={"beacon", "ima_sdk_3.4.0", "local_stage"};

    private BroadcastCommandManager() {
        // Default Singular Constructor
    }

    /**
     * Replaces the stored context and preference helper on every call, even when the instance
     * already exists.
     */
    public static synchronized BroadcastCommandManager with(Context context) {
        mContext = context;
        mPrefHelper = SharedPrefHelper.with(mContext);
        if(mCommandManager==null) {
            mCommandManager = new BroadcastCommandManager();
        }
        return mCommandManager;
    }

    // Reads the saved Api Path, falling back to the default one
    private String getApiPath() {
        return RequestConstants.getApiBase(mContext);
    }

    /**
     * Needs with() to have run first, because a null context makes it log and return without
     * acknowledging.
     */
    synchronized void processCommand(Intent intent) {
        if (mContext != null && intent != null) {
            String commandString = intent.getStringExtra(COMMAND);

            if (TextUtils.isEmpty(commandString)) {
                Logger.d(TAG, "[ERROR] BroadcastCommandManager cannot process null or empty command. Aborting");
                return;
            }

            // Resurrect the SDK if it is killed
            if (!SDKHelper.getInstance().isInitialized()) {
                // Initialization comes before the package check because that check and the
                // acknowledgement read the host package name from SDKHelper.
                SDKHelper.getInstance().initialize(mContext);
            }

            // Commands should be handled only for the host package
            if(!commandString.equalsIgnoreCase(DISCOVERY)
                    && !SDKHelper.getInstance().getPackageName().equalsIgnoreCase(intent.getStringExtra(TO))){
                // Reached when the to extra differs from the host package, ignoring case; a
                // missing to extra also lands here, since equalsIgnoreCase(null) is false.
                // Discovery skips the check so a sender can find hosts without knowing their
                // package.
                Logger.d(TAG, "[ERROR] "+intent.getStringExtra(TO)+" does not match the host package "+SDKHelper.getInstance().getPackageName() +". Aborting.");
                return;
            }

            // Start the handling the broadcasts
            Intent ackIntent = new Intent();
            // Each case only fills the payload, and the routing extras are added after the switch.
            // Matching is case-sensitive, unlike the discovery check above, so a command in other
            // casing falls to default and still gets an acknowledgement with no payload.
            switch (commandString) {
                case SET_API_BASE: {
                    String apiBase = intent.getStringExtra(VALUE);
                    // A missing value extra makes getStringExtra return null, and that null is
                    // passed to the helper.
                    mPrefHelper.add("api_path", apiBase);
                    ackIntent.putExtra(SUCCESS, true);
                    Logger.d(TAG, "API base changed: " + apiBase);
                    break;
                }
                case GET_API_BASE: {
                    String apiBase = getApiPath();
                    ackIntent.putExtra(VALUE, apiBase);
                    Logger.d(TAG, "Returned API base: " + apiBase);
                    break;
                }
                case GET_SDKV: {
                    String sdkv = SDKHelper.getInstance().getSDKVersion();
                    ackIntent.putExtra(VALUE, sdkv);
                    Logger.d(TAG, "Returned SDK version: " + sdkv);
                    break;
                }
                case APP_STATUS: {
                    ackIntent.putExtra(LOG_STATUS, Logger.DEBUG);
                    // Staged means a non-empty stage_init preference, which the stage_init command
                    // writes and clear_init removes.
                    boolean isStaged = !TextUtils.isEmpty(mPrefHelper.getPrefs("stage_init", ""));
                    ackIntent.putExtra(IS_STAGED, isStaged);
                    Logger.d(TAG, "Log status: " + Logger.DEBUG + " and Staging status: " + isStaged);
                    break;
                }
                case DISCOVERY: {
                    String sdkv = SDKHelper.getInstance().getSDKVersion();
                    ackIntent.putExtra(SDK_VERSION, sdkv);
                    ackIntent.putExtra(FEATURES, FEATURES_AVAILABLE);
                    Logger.d(TAG, "Reported discovery with features: " + Arrays.toString(FEATURES_AVAILABLE) + " and SDK version: " + sdkv);
                    break;
                }
                // This literal is both the command name and the preference key that app_status,
                // clear_init and get_staged read.
                case "stage_init": {
                    String response = intent.getStringExtra(VALUE);
                    mPrefHelper.add("stage_init", response);
                    ackIntent.putExtra(SUCCESS, true);
                    Logger.d(TAG, "Request to the staged init: " + response);
                    break;
                }
                case CLEAR_INIT: {
                    mPrefHelper.remove("stage_init");
                    ackIntent.putExtra(SUCCESS, true);
                    Logger.d(TAG, "Request to clear the staged initialize response");
                    break;
                }
                case GET_STAGED: {
                    String response = mPrefHelper.getPrefs("stage_init", "");
                    ackIntent.putExtra(VALUE, response);
                    Logger.d(TAG, "Reported the staged init response: "+response);
                    break;
                }
                default:
                    Logger.d(TAG, "Not matching any command returning");
                    break;
            }

            // The sender's package becomes both the to extra and the explicit target package of
            // the reply.
            String host = intent.getStringExtra(FROM);

            ackIntent.putExtra(COMMAND, ACK);
            ackIntent.putExtra(FROM, SDKHelper.getInstance().getPackageName());
            ackIntent.putExtra(TO, host);
            // Echoes the raw command string, so the sender can match replies even to commands that
            // reached default.
            ackIntent.putExtra(REQUEST_CMD, intent.getStringExtra(COMMAND));

            // The request id is copied back for correlation; a request without an int id extra
            // gets 0.
            ackIntent.putExtra(ID, intent.getIntExtra(ID, 0));
            ackIntent.setPackage(host);
            ackIntent.setAction("com.greedygame.broadcast");
            mContext.sendBroadcast(ackIntent);

            Logger.i(TAG, "Sending acknowledgement broadcast for " + ackIntent.getStringExtra(REQUEST_CMD) + " command");
        } else {
            Logger.d(TAG, "[ERROR] BroadcastCommandManager cannot work with null context or intent. Aborting");
        }
    }
}

package com.greedygame.android.core.helper;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.greedygame.android.core.logger.Logger;
import com.greedygame.android.core.utilities.DefaultConcurrentHashMap;
import com.greedygame.android.commons.utilities.StringUtils;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

/**
 * Process-wide singleton holding device attributes as string key/value pairs; read them with
 * getValue and fill them with initialize and the setters.
 */
public class DeviceHelper {
    private static final String TAG = "DevHlpr";
    private static final int CONNECTION_TYPE_WIFI = -1;
    private DefaultConcurrentHashMap<String, String> mDeviceMap = new DefaultConcurrentHashMap<>();
    private Context mContext;
    private SharedPrefHelper mPrefHelper;

    private DeviceHelper() {}

    public static DeviceHelper getInstance() {
        return SingleTonHelper.INSTANCE;
    }

    public synchronized void initialize(Context context) {
        // Cleared first because setKeyValue never writes empty values, so without this a value
        // from an earlier call would survive when the new value is empty.
        mDeviceMap.clear();
        mContext = context;
        mPrefHelper = SharedPrefHelper.with(context);

        // Computing various constants.
        computeCarrierName();
        computeMCCMNC();
        computeAndroidId();
        computeDeviceId();
        computeUUID();
        // Reads "ai" and "uuid", so this must stay after computeAndroidId and computeUUID.
        computeAI5();
        computeDeviceModel();
        computeDeviceApiDetails();
        computeScreenDensity();
        computeIPV4();
        computeConnectionType();
        computeRoamingState();
        computeConnectionName();
        computeDeviceResolution();
        // The user agent is set later on the main thread, so "ua" may still be missing right after
        // initialize returns.
        computeUserAgent();
        computeAppName();
    }

    /**
     * Returns the name of currently running carrier network.
     *
     * @return the carrier name.
     */
    private String computeCarrierName() {
        String carrierName = getTelephonyManager().getNetworkOperatorName();
        setKeyValue("carrier", carrierName);
        return carrierName;
    }

    /**
     * Returns the current running MCC+MNC of network currently running.
     *
     * @return Returns the Mobile country code and Mobile nework code.
     */
    private String computeMCCMNC() {
        String mccmnc = getTelephonyManager().getNetworkOperator();
        setKeyValue("mcc", mccmnc);
        return mccmnc;
    }

    /**
     * This method calculates the ai5 for the device.
     * The calculation is done as follows :
     * a) Take the android id already stored for the device.
     * b) If it is empty, fall back to the stored UUID.
     * c) ai5 is the MD5 hash of the chosen value; nothing is stored if both are empty.
     */
    private void computeAI5() {
        String aiValue = mDeviceMap.get("ai", "");
        if (TextUtils.isEmpty(aiValue)) {
            aiValue = mDeviceMap.get("uuid", "");
        }

        String ai5 = "";
        if (!TextUtils.isEmpty(aiValue)) {
            ai5 = StringUtils.getMd5Hash(aiValue);
        }
        setKeyValue("ai5", ai5);
    }

    private void computeUserAgent() {
        // A WebView has to be created on the main thread. The posted task runs outside the lock
        // held by initialize.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebSettings webSettings = new WebView(mContext).getSettings();
                    String userAgent = webSettings.getUserAgentString();
                    Logger.d(TAG, "User-Agent: " + userAgent);
                    setKeyValue("ua", userAgent);
                } catch (Exception e) {
                    Logger.d(TAG, "[ERROR] WebView crash reported for update");
                }
            }
        });
    }

    /**
     * This method calculates the deviceId associated with the device.
     * deviceid = TelephonyManager().getDeviceId();
     */
    private void computeDeviceId() {
        // Without READ_PHONE_STATE, "deviceid" stays unset.
        if (!PermissionHelper.with(mContext).has(Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager != null) {
            try {
                setKeyValue("deviceid", telephonyManager.getDeviceId());
            } catch (SecurityException e) {
                // Recent platforms refuse the device id to ordinary apps, even with the permission.
                Logger.d(TAG, "[ERROR] Cannot read the device id " + e.getMessage());
            }
        }
    }

    /**
     * Returns the TelephonyManager accessed from system service.
     *
     * @return returns the telephony manager instance.
     */
    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * This is the unique identifier for the device.
     * ai = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
     */
    private void computeAndroidId() {
        String ai = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        setKeyValue("ai", ai);
    }

    /**
     * A unique Generated identfier.
     * The random UUID is cached locally on the device for future use.
     */
    private void computeUUID() {
        // The UUID is kept in shared preferences so it stays the same across launches. A new one
        // is generated only when nothing is cached.
        String cachedRandomUUID = mPrefHelper.getPrefs("uuid_id", (String) null);

        String uuid;
        if (TextUtils.isEmpty(cachedRandomUUID)) {
            uuid = UUID.randomUUID().toString();
            mPrefHelper.add("uuid_id", uuid);
        } else {
            uuid = cachedRandomUUID;
        }
        setKeyValue("uuid", uuid);
    }

    /**
     * Calculates the model of the current running device.
     * model = Manufacturer + Model of the device.
     *
     * @return the model of the current running device.
     */
    private String computeDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, "samsung" and "SM-G960F" give "Samsung SM-G960F" if capitalize upper-cases
        // the first letter.
        model = StringUtils.capitalize(manufacturer) + " " + model;

        setKeyValue("model", model);
        return model;
    }

    /**
     * This function calculates the info regarding the API Version of devices.
     *
     * @return returns the API Version of the current running device.
     */
    private String computeDeviceApiDetails() {
        StringBuilder sb = new StringBuilder();
        sb.append("android : ").append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            // Stays -1 when the read fails, so that field never matches SDK_INT.
            int fieldValue = -1;

            try {
                // The fields are static, so the object argument is ignored.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "[ERROR] DeviceOs calculation IllegalArgExc" + e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.d(TAG, "[ERROR] DeviceOs calculation IllegalAccessExc" + e.getMessage());
            } catch (NullPointerException e) {
                Logger.d(TAG, "[ERROR] DeviceOs calculation NullPointerExc" + e.getMessage());
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                sb.append(" : ").append(fieldName).append(" : ");
                sb.append("sdk=").append(fieldValue);
            }
        }

        setKeyValue("os", sb.toString());
        return sb.toString();
    }

    /**
     * Computes the screen density of the device.
     */
    private void computeScreenDensity() {
        String density = Float.toString(DisplayHelper.density);
        setKeyValue("d", density);
    }

    /**
     * Stores the first non-loopback IPv4 address found.
     */
    private void computeIPV4() {
        String ipv4Address = null;

        try {
            loop:
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces
                    .hasMoreElements(); ) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipv4Address = inetAddress.getHostAddress();
                        break loop;
                    }
                }
            }
        } catch (SocketException error) {
            Logger.d(TAG, "[ERROR] Cannot compute Ipv4 " + error.getMessage());
        }

        setKeyValue("ipv4", ipv4Address);
    }

    /**
     * Compute type of the connection, whether the device
     * is connected to mobile 2g,3g,4g, etc or it is connected to WiFi.
     */
    private void computeConnectionType() {
        String networkType = null;
        TelephonyManager telephonyManager = getTelephonyManager();
        ConnectivityManager connectivityManager = getConnectivityManager();

        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = String.valueOf(CONNECTION_TYPE_WIFI);
            } else {
                try {
                    networkType = "" + telephonyManager.getNetworkType();
                } catch (SecurityException e) {
                    // From API 30 the network type needs READ_PHONE_STATE, which the game may lack.
                    Logger.d(TAG, "[ERROR] Cannot read the network type " + e.getMessage());
                }
            }
        }

        setKeyValue("ct", networkType);
    }

    /**
     * Characterize roaming state of the device.
     */
    private void computeRoamingState() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isRoaming = telephonyManager.isNetworkRoaming();

        // Only the roaming case is recorded; when not roaming, "cr" is absent and getValue returns
        // "".
        if (isRoaming) {
            setKeyValue("cr", "R");
        }
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Compute name of currently connected network.
     * If the device is connected to wifi will return the SSID else returns null.
     */
    private String computeConnectionName() {
        String connectionName = null;

        if (PermissionHelper.with(mContext).has(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connectivityManager = getConnectivityManager();
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnectedViaWifi = false;
            if (activeNetworkInfo != null) {
                int networkType = activeNetworkInfo.getType();
                isConnectedViaWifi = networkType == ConnectivityManager.TYPE_WIFI;
            }

            if (PermissionHelper.with(mContext).has(Manifest.permission.ACCESS_WIFI_STATE)) {
                NetworkInfo wifiActiveNetworkInfo = connectivityManager.getActiveNetworkInfo();

                if (wifiActiveNetworkInfo != null && wifiActiveNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if (wifiInfo != null) {
                        // Quotes are stripped, so "\"HomeNet\"" becomes HomeNet.
                        connectionName = wifiInfo.getSSID().replace("\"", "");
                    }
                }
            }
        }

        setKeyValue("netn", connectionName);
        return connectionName;
    }

    /**
     * This function calculates the Dimension Details of the screen of the device for the
     * current running app.
     */
    private void computeDeviceResolution() {
        // Stored as "width,height", for example "1080,1920".
        String dimensionDetails = DisplayHelper.screenWidth + "," +
                DisplayHelper.screenHeight;
        setKeyValue("screen", dimensionDetails);
    }

    /**
     * Fetches the name of currently running app.
     */
    private void computeAppName() {
        String appName = String.valueOf(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
        setKeyValue("app_name", appName);
    }

    /**
     * An empty key or an unknown key gives "", never null.
     */
    public String getValue(String key) {
        return TextUtils.isEmpty(key) ? "" : mDeviceMap.get(key, "");
    }

    /**
     * Null or empty keys and values are dropped, so an existing entry is never overwritten with an
     * empty value.
     */
    private void setKeyValue(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            mDeviceMap.put(key, value);
        }
    }

    public synchronized void setLocation(String location) {
        setKeyValue("ll", location);

        if (location.contains(",")) {
            String[] split = location.split(",");
            setKeyValue("latitude", split[0]);
            setKeyValue("longitude", split[1]);
        }
    }

    public synchronized void setAccuracy(String accuracy) {
        setKeyValue("lla", accuracy);
    }

    public synchronized void setAdvrId(String advertiserId) {
        setKeyValue("advid", advertiserId);
    }

    /**
     * Always stored, since both "1" and "0" are non-empty.
     */
    public void setOptOut(boolean optedOut) {
        String value = optedOut ? "1" : "0";
        setKeyValue("optout", value);
    }

    /**
     * Class initialization creates the single instance lazily, on the first getInstance call.
     */
    private static class SingleTonHelper {
        private static final DeviceHelper INSTANCE = new DeviceHelper();
    }
}

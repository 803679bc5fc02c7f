/*
 * Checks whether the running app, or the process calling into it, holds a given permission, using
 * one shared instance whose context each with() call replaces.
 */
package com.greedygame.android.core.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHelper {

    private static PermissionHelper instance;
    private Context mContext;

    public static PermissionHelper with(Context context) {
        if (instance == null)
            instance = new PermissionHelper();
        instance.mContext = context;
        return instance;
    }

    private PermissionHelper() {}

    public  boolean has(String permission){
        return mContext.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when either coarse or fine location access is granted.
     */
    public boolean hasLocationPerms(){
        return has(Manifest.permission.ACCESS_COARSE_LOCATION) || has(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}

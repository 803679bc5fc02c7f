package com.greedygame.android.core.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.greedygame.android.core.logger.Logger;

/** Class - CommandReceiver
 *
 * CommandReceiver to get the broadcast command from the app owner and pass it to the
 * BroadcastCommandManager which processes specific broadcasts
 *
 */
@SuppressLint("NewApi")
public class CommandReceiver extends BroadcastReceiver {

    private static final String TAG = "CmdRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null && context!=null) {
            Logger.i(TAG, "Broadcast Received "+ intent.getAction() +" from "+context.getPackageName());
            if("com.greedygame.broadcast".equalsIgnoreCase(intent.getAction())) {
                BroadcastCommandManager.with(context.getApplicationContext()).processCommand(intent);
            }
        } else {
            Logger.d(TAG, "[ERROR] CommandReceiver cannot process with null context or null intent. Aborting");
        }
    }
}

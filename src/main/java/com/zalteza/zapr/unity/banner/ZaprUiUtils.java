package com.zalteza.zapr.unity.banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class ZaprUiUtils {
    /**
     * The context must be an Activity. A failed cast or any exception while posting is swallowed,
     * so nothing is shown.
     */
    public void updateUi(final Context context) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows an empty, transparent toast in the top-start corner
                    Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                    View view = toast.getView();
                    // A text toast may have no view of its own: from target SDK 30 the system draws it.
                    if (view != null) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                    toast.setGravity(Gravity.TOP | Gravity.START, 0, 0);
                    toast.show();
                }
            });
        } catch (Exception exp) {

        }
    }
}

/*
 * Counts down to a banner refresh. Each tick reports the remaining time to the banner. On finish,
 * it posts a reload attempt to the main thread. The banner is held weakly so the timer never keeps
 * it alive; once it is collected, ticks and finish do nothing.
 */
package com.zalteza.zapr.bannersdk;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.zalteza.zapr.basesdk.Log;

import java.lang.ref.WeakReference;

/**
 * Timer to auto-refresh ads at set intervals.
 *
 */
class AdRefreshTimer extends CountDownTimer {

    private static final String TAG = AdRefreshTimer.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    /**
     * Limits the countdown log to the first tick of this timer instance.
     */
    private boolean isFirstTick = true;
    /**
     * Stays null when the constructor receives a null banner, so every callback checks it before
     * use.
     */
    private WeakReference<ZaprBannerAd> zaprBannerAd;
    /**
     * Bound to the main looper, so the refresh runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Taken once at construction from the banner's context. It stays null if no banner was given.
     */
    private Context applicationContext;
    private boolean forceLoad = false;

    /**
     * @param bannerAd    - ZaprBannerAd for which auto-refresh is to be enabled.
     * @param millisInFuture    The total time in milliseconds until the ad is refreshed.
     * @param countDownInterval The interval in milliseconds between ticks.
     * @param forceLoadAd refresh the ad even if the ad view is not shown
     */
    public AdRefreshTimer(ZaprBannerAd bannerAd,
            long millisInFuture, long countDownInterval, boolean forceLoadAd) {
        super(millisInFuture, countDownInterval);

        if (bannerAd != null) {
            this.zaprBannerAd = new WeakReference<>(bannerAd);
        }
        if(zaprBannerAd != null && zaprBannerAd.get() != null) {

            applicationContext =  zaprBannerAd.get().getContext().getApplicationContext();
        }
        this.forceLoad = forceLoadAd;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (zaprBannerAd != null && zaprBannerAd.get() != null) {
            zaprBannerAd.get().setAdRefreshRemainingTime(millisUntilFinished);
            if (isFirstTick) {
                isFirstTick = false;
                // Integer division truncates, so a first tick at 29999 ms logs 29 seconds.
                Log.v(TAG,
                        "Ad auto refreshing in " + (int) (millisUntilFinished / 1000L)
                                + " seconds");
            }
        }
    }

    @Override
    public void onFinish() {
        if (zaprBannerAd != null && zaprBannerAd.get() != null) {
            // -1 marks that no countdown is pending.
            zaprBannerAd.get().setAdRefreshRemainingTime(-1L);
            //refresh ad
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again because the banner may be collected between the post and
                        // the run.
                        if ((zaprBannerAd != null)
                                && (zaprBannerAd.get() != null)
                                ) {
                            // With forceLoad set, the isShown visibility test is skipped; the
                            // second condition must still hold for the reload to happen.
                            if ((forceLoad || zaprBannerAd.get().isShown()) && ZaprBannerAd.a(applicationContext)) {
                                Log.d(TAG,
                                        "Ad refresh timer complete. Auto refreshing ad");
                                zaprBannerAd.get().a();
                            }
                            else {
                                Log.v(TAG,
                                        "Ad auto refresh cancelled as ad view is not visible.");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error while auto refreshing ad");
                        Log.printStackTrace(e);
                    }
                }
            });
        }
    }
}

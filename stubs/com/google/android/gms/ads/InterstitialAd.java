package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ads SDK's InterstitialAd. A load is answered on the main thread after loadAd
 * returns; show of a loaded ad opens it and, as no screen is shown here, closes it at once.
 */
public class InterstitialAd {
    private AdListener listener = new AdListener() {
    };
    private boolean loading = false;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here; the SDK requires a unit ID before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        MobileAds.CALLS.add("InterstitialAd.loadAd");
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = MobileAds.fill;
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        MobileAds.CALLS.add("InterstitialAd.show");
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}

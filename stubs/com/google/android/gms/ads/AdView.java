package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner AdView: an empty view whose loads are answered on the main
 * thread after loadAd returns, and not at all once it is destroyed.
 */
public class AdView extends View {
    private AdListener listener = new AdListener() {
    };
    private boolean destroyed = false;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Unlike the SDK, no network request; the answer depends only on MobileAds.fill.
     */
    public void loadAd(AdRequest adRequest) {
        MobileAds.CALLS.add("AdView.loadAd");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (MobileAds.fill) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
        MobileAds.CALLS.add("AdView.pause");
    }

    public void resume() {
        MobileAds.CALLS.add("AdView.resume");
    }

    /**
     * Here destroying only stops later load answers.
     */
    public void destroy() {
        MobileAds.CALLS.add("AdView.destroy");
        destroyed = true;
    }
}

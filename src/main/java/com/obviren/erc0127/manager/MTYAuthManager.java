package com.obviren.erc0127.manager;

import android.content.Context;

import com.obviren.erc0127.network.MTYObvirenAPI;

/**
 * The user's coupon (premium) state, as the server's loadEndMillis reports it.
 */
public class MTYAuthManager {
    private static volatile MTYAuthManager instance;

    private boolean isLoaded;
    private long endMillis;

    public static synchronized MTYAuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new MTYAuthManager();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    /**
     * Asks the server for the coupon's end time, unless it is known and force is off; the
     * callback runs on the UI thread once the state is known.
     */
    public void loadAuth(boolean force, final Runnable callback) {
        if (isLoaded && !force) {
            callback.run();
            return;
        }
        MTYObvirenAPI.getInstance().loadEndMillis(new MTYNetworkManager.DataHandler() {
            @Override
            public void handleData(Object result, int status) {
                if (status == 0 && result != null) {
                    endMillis = Long.parseLong((String) result);
                    isLoaded = true;
                }
                callback.run();
            }
        });
    }

    public boolean hasCoupon() {
        return endMillis > System.currentTimeMillis();
    }
}

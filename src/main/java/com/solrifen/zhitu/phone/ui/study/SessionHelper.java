package com.solrifen.zhitu.phone.ui.study;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SessionHelper {
    // The study screen that is open; it goes with this helper when the screen is destroyed.
    private Activity activity;

    public void register(Activity activity) {
        this.activity = activity;
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

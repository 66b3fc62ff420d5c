package so.partner.lib.android.partnerpush.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class DeviceInfoUtils {

    private DeviceInfoUtils() {}

    /**
     * Returns whether the active network is connected.
     *
     * @param context Application's context
     * @return true when a connected network is active
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable, so callers never get
        // null.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

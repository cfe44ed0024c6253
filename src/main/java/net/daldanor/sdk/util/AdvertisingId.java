package net.daldanor.sdk.util;

/**
 * Advertising ID support.
 */
public class AdvertisingId {

    /**
     * True when Google Play services' advertising-id client is present.
     */
    public static boolean isSupportedEnv() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

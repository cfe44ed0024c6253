// Stand-in for the sign-in SDK (a sign-in service, not rebuilt here). It keeps the registered
// property bundles, builds from the config of the MODE that the "solvoria" bundle names, and keeps
// the signed-in account in memory: login signs in the account that the login parameter "account"
// names, as the sign-in page would.
package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.util.ResourceBundleUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Solvoria {
    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(SolvoriaException exception);
    }

    private static final HashMap<String, String> bundles = new HashMap<String, String>();
    private static ResourceBundle config;
    private static String account;

    public static void addPropertyBundle(String name, String text) {
        bundles.put(name, text);
    }

    private static ResourceBundle bundle(String name) {
        try {
            return new PropertyResourceBundle(new StringReader(bundles.get(name)));
        } catch (Exception e) {
            return null;
        }
    }

    public static Solvoria create(Context context) {
        config = bundle("solvoriaConfig_" + ResourceBundleUtils.getStringOrNull(bundle("solvoria"), "MODE"));
        return config == null ? null : new Solvoria();
    }

    public static void destroy() {
        config = null;
        account = null;
    }

    public static String getUserAgent() {
        return "SolvoriaSDK " + ResourceBundleUtils.getString(config, "CLIENT_ID");
    }

    public String getAccount() {
        return account;
    }

    public String getAccountUrl() {
        return ResourceBundleUtils.getString(config, "ACCOUNT_URL");
    }

    public Request withActivity(Activity activity) {
        return new Request();
    }

    public void graphMe(Callback<AmebaUser> callback) {
        if (account == null) {
            callback.onFailure(new SolvoriaException("not logged in"));
        } else {
            callback.onSuccess(new AmebaUser(account));
        }
    }

    public static class Request {
        private HashMap<String, String> parameters = new HashMap<String, String>();

        public Request addParameter(HashMap<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Request withLogout() {
            account = null;
            return this;
        }

        public void login(Callback<Void> callback) {
            String name = parameters.get("account");
            if (name == null || name.isEmpty()) {
                callback.onFailure(new SolvoriaException("no account in the login parameters"));
            } else {
                account = name;
                callback.onSuccess(null);
            }
        }

        public void logout(Callback<Void> callback) {
            if (account == null) {
                callback.onFailure(new SolvoriaException("not logged in"));
            } else {
                account = null;
                callback.onSuccess(null);
            }
        }
    }
}

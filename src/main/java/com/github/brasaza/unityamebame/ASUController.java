/*
 * Runs login, logout-then-login, logout, user lookup and account reads against the Solvoria
 * instance held by the ASUBindings singleton. Each asynchronous method first fetches that instance
 * through getInstance().getSolvoria(), which may trigger initialization. When the instance is
 * null, a failure result built from a new SolvoriaException goes straight to Callback with the
 * caller's token. Otherwise an SDK callback turns success or failure into a result string via
 * ASUStructs and sends it through Callback. Either way, the token returns to Unity with a result.
 */
package com.github.brasaza.unityamebame;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Performs Solvoria SDK operations and reports every outcome back to Unity through Callback, tagged
 * with the caller's token.
 */
public class ASUController {

    /**
     * Joins token and data with a comma and sends the result to the _OnCallback method of the
     * Unity object AmebaSocial. Token "7" with data "x" gives "7,x", and null data gives just "7".
     * A null token gives ",x", and if data is also null, string concatenation yields ",null".
     */
    static void Callback(String token, String data) {
        String p = null;
        if (token != null) {
            p = token;
            if (data != null) {
                p += "," + data;
            }
        } else {
            p = "," + data;
        }

        UnityPlayer.UnitySendMessage("AmebaSocial", "_OnCallback", p);
    }

    // void ASFoundationLoginWithParameters
    public void login(final String token, final String parameters) {
        ASUDebug.d("ASUController", "ASUController::ASFoundationLoginWithParameters():" + token + "," + parameters);

        // getSolvoria initializes on demand, so login does not depend on an earlier ASUInitialize
        // call.
        Solvoria solvoria = ASUBindings.getInstance().getSolvoria();

        if (solvoria == null) {
            ASUDebug.e("ASUController", "ASUController::login() Solvoria instance is null.");
            String p = ASUStructs.createLoginResult(new SolvoriaException("ASUController::login() Solvoria instance is null."));
            Callback(token, p);
            return;
        }

        // parameters arrives from Unity as one string, and ASUStructs converts it to the map
        // handed to the SDK.
        HashMap<String, String> paramMap = ASUStructs.createLoginParameter(parameters);
        Solvoria.Callback<Void> callback = new Solvoria.Callback<Void>() {

            @Override
            public void onSuccess(Void result) {
                ASUDebug.d("ASUController", "ASUController::login() Success.");
                String p = ASUStructs.createLoginResult();
                Callback(token, p);
            }

            @Override
            public void onFailure(SolvoriaException exception) {
                ASUDebug.d("ASUController", "ASUController::login() Failure.");
                String p = ASUStructs.createLoginResult(exception);
                Callback(token, p);
            }

        };

        // The SDK call uses the current Unity activity, and the result arrives later through
        // callback on success or failure.
        solvoria.withActivity(UnityPlayer.currentActivity) // 現在のアクティビティで
                .addParameter(paramMap) // パラメータ追加
                .login(callback); // 認証
    }

    // void ASFoundationLogoutAndLoginWithParameters
    public void logoutAndLogin(final String token, final String parameters) {
        ASUDebug.d("ASUController", "ASUController::ASFoundationLogoutAndLoginWithParameters():" + token + "," + parameters);

        Solvoria solvoria = ASUBindings.getInstance().getSolvoria();

        if (solvoria == null) {
            ASUDebug.e("ASUController", "ASUController::logoutAndLogin() Solvoria instance is null.");
            String p = ASUStructs.createLoginResult(new SolvoriaException("ASUController::logoutAndLogin() Solvoria instance is null."));
            Callback(token, p);
            return;
        }

        HashMap<String, String> paramMap = ASUStructs.createLoginParameter(parameters);

        Solvoria.Callback<Void> callback = new Solvoria.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ASUDebug.d("ASUController", "ASUController::logoutAndLogin() Success.");
                String p = ASUStructs.createLoginResult();
                Callback(token, p);
            }

            @Override
            public void onFailure(SolvoriaException exception) {
                ASUDebug.d("ASUController", "ASUController::logoutAndLogin() Failure.");
                String p = ASUStructs.createLoginResult(exception);
                Callback(token, p);
            }


        };

        // WebViewキャッシュとアカウントドメインのCookieを破棄
        ASUStructs.removeWebViewCache();
        // The local WebView cache and account-domain cookies are cleared before the SDK chain
        // runs, so the new login starts without that stored web state.
        ASUStructs.removeAccountDomainCookies();

        // withLogout in the chain makes the SDK log out before performing the login.
        solvoria.withActivity(UnityPlayer.currentActivity) // 現在のアクティビティで、
                .addParameter(paramMap) // パラメータを
                .withLogout() // 一度ログアウトさせてから
                .login(callback);  // 再度ログイン
    }

    // void ASFoundationLogout
    public void logout(final String token) {
        ASUDebug.d("ASUController", "ASUController::logout():" + token);

        Solvoria solvoria = ASUBindings.getInstance().getSolvoria();

        if (solvoria == null) {
            ASUDebug.e("ASUController", "ASUController::logout() Solvoria instance is null.");
            String p = ASUStructs.createLogoutResult(new SolvoriaException("ASUController::logout() Solvoria instance is null."));
            Callback(token, p);
            return;
        }

        Solvoria.Callback<Void> callback = new Solvoria.Callback<Void>() {

            @Override
            public void onSuccess(Void result) {
                ASUDebug.d("ASUController", "ASUController::logout() Success.");
                // Web state is cleared on success and on failure alike, before the result is sent
                // to Unity.
                ASUStructs.removeWebViewCache();
                ASUStructs.removeAccountDomainCookies();

                String p = ASUStructs.createLogoutResult();
                Callback(token, p);
            }

            @Override
            public void onFailure(SolvoriaException exception) {
                ASUDebug.d("ASUController", "ASUController::logout() Failure.");
                ASUStructs.removeWebViewCache();
                ASUStructs.removeAccountDomainCookies();

                String p = ASUStructs.createLogoutResult(exception);
                Callback(token, p);
            }

        };

        solvoria.withActivity(UnityPlayer.currentActivity)
                .logout(callback);
    }

    // string getCurrentAccount
    public String getCurrentAccount() {
        ASUDebug.d("ASUController", "ASUController::getCurrentAccount()");
        // Synchronous: returns the string ASUStructs builds, with no token or callback.
        // ASUBindings may call this on the UI thread or on the caller's thread.
        return ASUStructs.createAccount();
    }

    // void getAmebaUser
    public void getAmebaUser(final String token) {
        ASUDebug.d("ASUController", "ASUController::getAmebaUser():" + token);

        Solvoria solvoria = ASUBindings.getInstance().getSolvoria();
        if (solvoria == null) {
            ASUDebug.e("ASUController", "ASUController::getAmebaUser() Solvoria instance is null.");
            String p = ASUStructs.createAmebaUserResult(new SolvoriaException("ASUController::getAmebaUser() Solvoria instance is null."));
            Callback(token, p);
            return;
        }

        Solvoria.Callback<AmebaUser> callback = new Solvoria.Callback<AmebaUser>() {

            @Override
            public void onSuccess(AmebaUser result) {
                ASUDebug.d("ASUController", "ASUController::getAmebaUser() Success.");

                String p = ASUStructs.createAmebaUserResult(result);
                Callback(token, p);
            }

            @Override
            public void onFailure(SolvoriaException exception) {
                ASUDebug.d("ASUController", "ASUController::getAmebaUser() Failure.");

                String p = ASUStructs.createAmebaUserResult(exception);
                Callback(token, p);
            }

        };

        // graphMe is called on the instance directly, without withActivity, unlike the login and
        // logout chains.
        solvoria.graphMe(callback);
    }
}

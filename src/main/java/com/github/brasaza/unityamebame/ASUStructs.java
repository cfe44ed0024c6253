/*
 * Turns login, logout and user lookups into JSON text for Unity: each success gives
 * {"result":"success"} (a user lookup adds the id), each failure gives result "failure" with the
 * exception's message. All text goes through json, which builds a flat map of string pairs.
 * Account name and account cookie URL come from the shared ASUBindings instance, which may be
 * null.
 */
package com.github.brasaza.unityamebame;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Unityへ渡すテキスト(JSON)とログインパラメータを作る。WebViewのキャッシュとCookieも扱う
 */
public class ASUStructs {

    // JSONオブジェクトの文字列ペア。null・空・解析できないテキストは空のMap
    static HashMap<String, String> createLoginParameter(String parameters) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(parameters);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns a number or boolean value into its text; if a step throws, the
                // pairs already put stay in the returned map.
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
        }
        return map;
    }

    static String createLoginResult() {
        return json("result", "success");
    }

    static String createLoginResult(SolvoriaException exception) {
        return failure(exception);
    }

    static String createLogoutResult() {
        return json("result", "success");
    }

    static String createLogoutResult(SolvoriaException exception) {
        return failure(exception);
    }

    static String createAmebaUserResult(AmebaUser user) {
        return json("result", "success", "amebaId", user.getAmebaId());
    }

    static String createAmebaUserResult(SolvoriaException exception) {
        return failure(exception);
    }

    // ログイン中のアカウント。未ログインかインスタンスが無ければnull
    static String createAccount() {
        Solvoria solvoria = ASUBindings.getInstance().getSolvoria();
        return solvoria == null ? null : solvoria.getAccount();
    }

    // UIスレッドから呼ぶ
    static void removeWebViewCache() {
        // The WebView cache is shared by the whole app, so a throwaway WebView on the current
        // Unity activity clears it; true also removes the cached disk files.
        new WebView(UnityPlayer.currentActivity).clearCache(true);
    }

    // アカウントドメインのCookieを全て期限切れにする(Max-Age=0)
    static void removeAccountDomainCookies() {
        Solvoria solvoria = ASUBindings.getInstance().getSolvoria();
        CookieManager cm = CookieManager.getInstance();
        String url = solvoria == null ? null : solvoria.getAccountUrl();
        String cookies = url == null ? null : cm.getCookie(url);
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies.split(";")) {
            // Keeps only each cookie's name and sets it empty with Max-Age=0: "session=abc;
            // lang=ja" becomes "session=; Max-Age=0" and "lang=; Max-Age=0".
            cm.setCookie(url, cookie.split("=")[0].trim() + "=; Max-Age=0");
        }
        // flush writes the expired cookies to persistent storage at once.
        cm.flush();
    }

    private static String failure(SolvoriaException exception) {
        return json("result", "failure", "message", exception.getMessage());
    }

    private static String json(String... pairs) {
        HashMap<String, String> map = new HashMap<String, String>();
        // pairs alternate key and value; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return new JSONObject(map).toString();
    }
}

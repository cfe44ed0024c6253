/*
 * Builds the RequestParams for each SDK call. getBasicParams fills the fields shared by every
 * request from stored preferences and from the device. Each other builder starts from it and adds
 * the keys its call needs. Stored values default to an empty string when unset.
 */
package net.daldanor.sdk.http;

import android.os.Build;

import java.net.URLEncoder;
import java.util.Locale;

import net.daldanor.sdk.OrcaPreference;

/**
 * 各種リクエストに対するリクエストクラスを取得するクラス
 */
public class ParamsUtil {

    /**
     * 通信で必要な情報を保持したリクエストクラスを取得する
     */
    public static RequestParams getBasicParams() throws Exception{
        // A new object is created on every call, so callers can add keys without affecting other
        // requests.
        RequestParams params = new RequestParams();
        params.put("client", OrcaPreference.getString("clientid", ""));
        params.put("app", OrcaPreference.getString("appid", ""));
        params.put("page", OrcaPreference.getString("pageid", ""));
        params.put("adid", OrcaPreference.getString("adid", ""));
        // Preference keys and request keys differ in places: the stored adiddis is sent as adds,
        // and trackid is sent as tses.
        params.put("adds", OrcaPreference.getString("adiddis", ""));
        params.put("xuniq", OrcaPreference.getString("xuniq", ""));
        params.put("tses", OrcaPreference.getString("trackid", ""));
        params.put("platform", 2);
        params.put("osver", Build.VERSION.SDK_INT);
        // URLEncoder turns a space into '+' and other reserved characters into %XX; a model "A
        // B/1" is sent as "A+B%2F1". It declares a checked UnsupportedEncodingException, which the
        // throws clause of every builder passes on.
        params.put("device", URLEncoder.encode(Build.MODEL, "UTF-8"));
        params.put("sdkver", "2.2.0");
        // The language code of the default locale, without the country, e.g. "en" for an English
        // locale.
        params.put("lang", Locale.getDefault().getLanguage());
        return params;
    }

    /**
     * 初期化通信用リクエストパラメータ取得(クライアントID, アプリID, IFAなど)
     */
    public static RequestParams getInitParams(final String clientIdHash, final String appIdHash, final int type) throws Exception{
        RequestParams params = getBasicParams();
        // client and app are put again with the hashes passed in, after getBasicParams has put the
        // stored values under the same keys.
        params.put("client", clientIdHash);
        params.put("app", appIdHash);
        params.put("type", type);
        return params;
    }

    /**
     * シーン広告を取得するためのリクエストパラメータを取得
     */
    public static RequestParams getSceneInfoParams(final String sceneIdHash, final String userLevel,
                                                   final String userExperience,
                                                   final String userCharacter) throws Exception{
        RequestParams params = getBasicParams();
        // Sent under the key scene, the only key whose "%7C" HttpTask turns back into '|' before
        // posting.
        params.put("scene", sceneIdHash);
        params.put("level", userLevel);
        params.put("exp", userExperience);
        params.put("chara", userCharacter);
        return params;
    }

    /**
     * 動画トラッキングのリクエストパラメータ取得
     */
    public static RequestParams getVideoTrackingParams(final String sceneIdHash, final String rpIdHash,
                                                       final String videoId, final int trackingType,
                                                       final int trackingTime) throws Exception{
        // Uses the same scene, rp and video keys as the evaluation, show and event builders, so
        // one set of ids serves all of them.
        RequestParams params = getBasicParams();
        params.put("scene", sceneIdHash);
        params.put("rp", rpIdHash);
        params.put("video", videoId);
        params.put("ttype", trackingType);
        params.put("ttime", trackingTime);
        return params;
    }

    /**
     * 動画評価のリクエストパラメータ
     */
    public static RequestParams getEvaluationParams(final String sceneIdHash, final String rpIdHash,
                                                    final String videoId, final String siteId,
                                                    final int eval) throws Exception{
        RequestParams params = getBasicParams();
        params.put("scene", sceneIdHash);
        params.put("rp", rpIdHash);
        params.put("video", videoId);
        params.put("site", siteId);
        params.put("eval", eval);
        return params;
    }

    /**
     * 広告表示カウント通信用のリクエストパラメータ取得
     */
    public static RequestParams getShowParams(final String sceneIdHash, final String rpIdHash,
                                                   final int creative, final String videoId,
                                                   final String siteId, final int sCom,
                                                   final String optionalData) throws Exception{
        RequestParams params = getBasicParams();
        params.put("scene", sceneIdHash);
        params.put("rp", rpIdHash);
        params.put("creative", creative);
        params.put("video", videoId);
        params.put("site", siteId);
        // sCom is sent under the key scomp, and optionalData under optional.
        params.put("scomp", sCom);
        params.put("optional", optionalData);
        return params;
    }

    /**
     * 広告に対するイベント処理用のリクエストパラメータ取得
     */
    public static RequestParams getEventParams(final String sceneIdHash, final String rpIdHash,
                                               final String videoId, final String siteId,
                                               final int eventType, final String eventInfo)
            throws Exception{
        RequestParams params = getBasicParams();
        params.put("scene", sceneIdHash);
        params.put("rp", rpIdHash);
        params.put("video", videoId);
        params.put("site", siteId);
        params.put("event", eventType);
        params.put("info", eventInfo);
        return params;
    }

    /**
     * 画面情報の要求を行う場合に使用するリクエストパラメータ
     */
    public static RequestParams getPageInfoParams(final String pageId) throws Exception{
        RequestParams params = getBasicParams();
        // page is put again with pageId, after getBasicParams has put the stored pageid under the
        // same key.
        params.put("page", pageId);
        return params;
    }

    /**
     * リコメンドした動画データを要求する場合に使用するリクエストパラメータ
     */
    public static RequestParams getContentsSiteListParams(final String rpIds) throws Exception{
        RequestParams params = getBasicParams();
        // rpIds goes out as one string under rps; joining several ids is left to the caller.
        params.put("rps", rpIds);
        return params;
    }
}

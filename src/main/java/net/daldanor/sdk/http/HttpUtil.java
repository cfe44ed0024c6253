/*
 * Starts the SDK's HTTP requests and decodes their JSON replies. request checks connectivity,
 * turns the RequestParams into the string HttpTask expects, and bridges HttpTask's AsyncCallback
 * to the caller's ResponseHandler, calling onSuccess or onFailure and then onFinish. getJsonResult
 * unwraps the standard reply envelope and returns its result object, or null.
 */
package net.daldanor.sdk.http;

import net.daldanor.sdk.util.DebugTools;
import net.daldanor.sdk.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信クラス
 */
public class HttpUtil {
    private static final String TAG = "[ORCA] HttpUtil";

    public final static byte POST = 0;
    public final static byte GET = 1;
    public final static byte DELETE = 2;
    public final static byte PUT = 3;

    /**
     * 通信開始
     * @param method リクエストメソッド (GET,POST,DELETE)
     * @param url 送信先URL
     * @param params リクエストに含めるパラメータ
     * @param responseHandler 応答を受け取るハンドラ
     * @throws Exception 呼び出し元でcatchするための例外
     */
    public static void request(final byte method, String url, RequestParams params,
                               final ResponseHandler responseHandler) throws Exception{
        // With no network the call fails at once: onFailure with status 0, then onFinish.
        if (responseHandler != null && responseHandler.getContext() != null
                && !Tools.isNetworkConnected(responseHandler.getContext()) ) {
            responseHandler.onFailure(0, null, null, null);
            responseHandler.onFinish();
            return;
        }

        // A null params becomes an empty RequestParams, so p.toString() below never runs on null.
        RequestParams p;
        if (params == null) {
            p = new RequestParams();
        } else {
            p = params;
        }
        DebugTools.d(TAG, "Request");

        // 通信本体の呼び出し元を指定するリスナーを生成
        HttpTask.AsyncCallback asyncCallback = new HttpTask.AsyncCallback() {
            // 成功時の動作
            //  HttpTask::doInBackgroundメソッドで
            //  _asyncCallback.onSuccess(result); を呼び出すとコールされる
            @Override
            public void onSuccess(HttpTask.Result result) {
                // This runs on the HttpTask worker thread. With a null handler the result is
                // dropped.
                if (responseHandler != null) {
                    responseHandler.onSuccess(result.getStatusCode(), result.getHeaders(), result.getResponseBody());
                    responseHandler.onFinish();
                }
            }
            // 失敗時の動作
            //  HttpTask::doInBackgroundメソッドで
            //  _asyncCallback.onFailure(result); を呼び出すとコールされる
            @Override
            public void onFailure(HttpTask.Result result) {
                if (responseHandler != null) {
                    responseHandler.onFailure(result.getStatusCode(), result.getHeaders(), result.getResponseBody(), result.getThrowable());
                    responseHandler.onFinish();
                }
            }
        };

        // 通信実行
        String[] httpTaskArg = {url, p.toString()};
        // HttpTask reads index 0 as the url and index 1 as the "key=value&..." string that it
        // splits. execute returns at once.
        new HttpTask(asyncCallback).execute(httpTaskArg);
    }

    /**
     * デフォルトの応答形式でJSON型に変換
     * @param responseBody ダウンロードしたファイルのデータ
     * @return JSONオブジェクト
     */
    public static JSONObject getJsonResult(byte[] responseBody) {
        JSONObject json = null;
        try{
            // The body is decoded with the platform default charset. A null body throws inside the
            // try, and the method returns null.
            String jsonData = new String(responseBody);
            JSONObject rootJsonDic = new JSONObject(jsonData);
            // getString throws when a key is absent, so all three keys must be present even on
            // success; otherwise null is returned.
            String status = rootJsonDic.getString("status");
            String errorCode = rootJsonDic.getString("errorCode");
            String errorMsg = rootJsonDic.getString("errorMessage");

            // status を確認(成功 or エラー)
            if (status != null && status.equals("OK")
                    && errorCode != null && errorCode.equals("0")) {
                // 正常
                DebugTools.d(TAG, "status = " + status);
                // For example, {"status":"OK","errorCode":"0","errorMessage":"","result":{...}}
                // returns the inner object, while status "NG" only logs errorMessage and returns
                // null. A result that is not an object also throws and gives null.
                json = rootJsonDic.getJSONObject("result");
            } else{
                if (status != null && status.equals("NG")){
                    // エラーに指定されたエラーメッセージをログに出す
                    DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMsg);
                } else{
                    DebugTools.e(TAG, "status is null or invalid");
                }

            }
        }catch(JSONException e){
            // Jsonで取得できなかった所を表示させている。
            DebugTools.e(TAG, "Got JSONException.", e);
        } catch(Exception e){
            DebugTools.e(TAG, "Got Exception.", e);
        }
        return json;
    }
}

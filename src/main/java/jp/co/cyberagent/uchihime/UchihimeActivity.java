/*
 * Holds the Unity activity for the Java plugins and routes activity results back to the object
 * that started each request. onCreate must run first, since it captures
 * UnityPlayer.currentActivity, which getActivity and the start methods use; it also saves the
 * launch intent's data string for getDataString. startActivityForResult gives each delegate a
 * request code equal to its index in a list, and onActivityResult uses that code to find the
 * delegate again.
 */
package jp.co.cyberagent.uchihime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.uchihime.Util.UhLog;

public class UchihimeActivity {
    // インスタンス
    private static UchihimeActivity _instance = new UchihimeActivity();
    
    // コンテキスト
    private static Activity mActivity = null;
    // URLスキーム用変数
    public static String url;
    // デリゲート保存用
    private static ArrayList<IActivityResult> mActivityResultDelegate = new ArrayList<IActivityResult>();

    public static UchihimeActivity Instance() {
        return _instance;
    }

    /**
     * コンストラクタ
     */
    private UchihimeActivity() {
        UhLog.d("UchihimeActivity", "UchihimeActivity::_ctor");
    }

    /**
     * コンテキスト取得
     * @return Activity コンテキスト
     */
    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * Activity生成時のライフサイクル
     * @param Bundle savedInstanceState
     * @return void
     */
    public static void onCreate(Bundle savedInstanceState) {
        UhLog.d("UchihimeActivity", "UchihimeActivity::onCreate Start");
        // mActivity stays null until this runs, and getActivity returns null before then.
        mActivity = UnityPlayer.currentActivity;

        if (url == null || !url.isEmpty()) {
            // URLを保存しておく
            url = mActivity.getIntent().getDataString();
        }
        UhLog.d("UchihimeActivity", "UchihimeActivity::onCreate Fin");
    }
    
    /**
     * 何かIntentを受け取ったときの受け口
     * @param Intent intent
     * @return void
     */
    protected static void onNewIntent(Intent intent) {
        UhLog.d("UchihimeActivity", "UchihimeActivity::onNewIntent");
        // Replacing the stored intent lets later getIntent calls see the new one; url is not
        // refreshed here, so getDataString still returns the value saved in onCreate.
        mActivity.setIntent(intent);
    }

    /**
     * ActivityResult発生時のイベント
     * @param int requestCode
     * @param int resultCode
     * @param Intent data
     * @return void
     */
    protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
        UhLog.d("UchihimeActivity", "UchihimeActivity::onActivityResult");
        // Any exception, including a request code that is not an index in the delegate list, is
        // caught, and the result is dropped.
        try {
            // どこから来たものかわからないとダメ
            IActivityResult delegate = mActivityResultDelegate.get(requestCode);
            delegate.onActivityResult(resultCode,  data);
        }
        catch(Exception e) {
        }
    }
    
    /**
     * StartActivityForResultのラッパー
     * 派生先からこの関数を呼び出すことでStartActivityForResultが呼び出しやすくなる
     * @param Intent intent
     * @param IActivityResultクラス
     * @return void
     */
    public static void startActivityForResult(Intent intent, IActivityResult result) {
        // The same delegate always gets the same code; for example, the first object ever
        // registered uses 0 on every call.
        int n = registActivityResultDelegate(result);
        mActivity.startActivityForResult(intent, n);
    }

    /**
     * デリゲートリストに保存する
     * @param delegate 登録するデリゲート
     * @return リストのインデックス値
     */
    private static int registActivityResultDelegate(IActivityResult delegate) {
        // contains and indexOf compare with equals, so a delegate is stored only once.
        if(!mActivityResultDelegate.contains(delegate)) {
            mActivityResultDelegate.add(delegate);
        }
        return mActivityResultDelegate.indexOf(delegate);
    }

    /**
     * 任意URLスキームの取得
     * @return String
     */
    public static String getDataString() {
        return url;
    }

    /**
     * 外部ディレクトリの取得
     * @return String
     */
    public static String getExternalUserDirectory() {
        String storageDirectory = "";
        
        try {
            String path = Environment.getExternalStorageDirectory().getPath();
            UhLog.d("getExternalStorageDirectory=", path);
            // Creates the app folder under the external storage root, e.g.
            // /storage/emulated/0/jp.co.cyberagent.uchihime. The path is returned whether or not
            // mkdirs created anything, and any exception leaves the empty string as the result.
            File file = new File(path + "/jp.co.cyberagent.uchihime");
            file.mkdirs();
            storageDirectory = file.getPath();
        }
        catch(Exception e){
            // TODO: 何でも潰す
        }
        
        return storageDirectory;
    }
    
    public static boolean launchIntentSend(String packageName, String activityName, String message) throws Exception {
        boolean bRC = false;
        
        UhLog.d("UchihimeActivity::launchIntentSend", "start");
        try {
            UhLog.d("UchihimeActivity::launchIntentSend", packageName + ":" + activityName);
            // The explicit component targets one activity, such as a package and class pair from
            // getPackageList. Every exception is caught, so the declared throws never reaches the
            // caller, and a failure shows up as false.
            ComponentName componentName = new ComponentName(packageName, activityName);
            Intent intent = new Intent(Intent.ACTION_SEND).setComponent(componentName)
                    .setType("text/plain")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("android.intent.extra.TEXT", message);
            mActivity.startActivity(intent);
            bRC = true;
        } catch (Exception e) {
            UhLog.d("UchihimeActivity::launchIntentSend", e.toString());
        }
        return bRC;
    }
}

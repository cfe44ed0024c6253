/*
 * Exposes Solvoria SDK operations to Unity through one lazily created ASUBindings obtained with
 * getInstance. Void entry points post a Runnable to the UI thread, and that Runnable calls a
 * synchronized *Immediately method. The string getters return a value to the calling thread
 * instead. The login, logout, user, account and user-agent paths first run
 * ASUInitializeImmediately, which registers property bundles from assets and then creates the
 * Solvoria instance. ASUController reaches that same instance through getInstance().getSolvoria().
 * The account and user-agent getters pass results from the UI thread to a waiting thread through
 * one-shot volatile fields and a wait/notify on the posted Runnable.
 */
package com.github.brasaza.unityamebame;

import android.content.res.AssetManager;
import android.os.Looper;

import com.solvoria.android.sdk.common.Solvoria;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.PropertyResourceBundle;

/**
 * Bridge called from Unity. The public void entry points post their work to the UI thread. The
 * *Immediately methods are synchronized on this instance and create the Solvoria instance lazily
 * before use.
 */
public class ASUBindings {

    /**
     * Set once by getInstance under the class lock; ASUController reaches the bindings only
     * through getInstance.
     */
    private static volatile ASUBindings instance = null;

    // Member
    private volatile Solvoria _solvoria = null;
    /**
     * Created in the constructor and used by every login, logout, account and user call.
     */
    private volatile ASUController _controller = null;
    /**
     * One-shot slot for the account read on the UI thread. Null means nothing was written yet or
     * the value was already taken. An empty string means the UI run finished without an account.
     */
    private volatile String _currentAccount = null;
    /**
     * One-shot slot for the user agent read on the UI thread, with the same null and empty-string
     * meaning as _currentAccount.
     */
    private volatile String _userAgent = null;

    /**
     * Constructor
     */
    public ASUBindings() {
        // _solvoria starts null, so the first *Immediately call performs the property load and SDK
        // creation.
        _solvoria = null;
        _controller = new ASUController();
    }

    /**
     * Synchronized on the class so that concurrent first calls from Unity and the UI thread create
     * only one instance.
     */
    public static synchronized ASUBindings getInstance() {
        if (instance == null) {
            instance = new ASUBindings();
        }
        return instance;
    }

    public synchronized void ASUSetDebug(boolean debug) {
        // Writes a static field of ASUDebug, so the setting is shared by all instances.
        ASUDebug.DEBUG = debug;
    }

    /**
     * May return null when Solvoria.create failed; callers must check.
     */
    public Solvoria getSolvoria() {
        // Initializes before returning, so the controller can call this at any time. A failed
        // create is retried on each call.
        ASUInitializeImmediately();
        return _solvoria;
    }

    // void ASUInitialize
    public void ASUInitialize() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASUInitialize()");
        // Posted to the UI thread rather than run inline, so the call returns to Unity before
        // initialization has finished.
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ASUInitializeImmediately();
                    }
                });
    }

    // Propertiesのリソースの読み込み
    private static String _ReadProperty(String path, String bundleName) {
        // Reads the whole asset path + ".properties" and decodes it with the platform default
        // charset. The text is registered with Solvoria under bundleName, or under path when
        // bundleName is null. Any failure, such as a missing asset, is logged and gives null,
        // which callers treat as config not found.
        try {
            AssetManager am = UnityPlayer.currentActivity.getAssets();
            InputStream is = am.open(path + ".properties");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String text = new String(buffer);

            // Registration happens before the text is returned, so a non-null result also means
            // the bundle is registered.
            Solvoria.addPropertyBundle(bundleName != null ? bundleName : path, text);
            return text;
        } catch (Exception e) {
            ASUDebug.e("ASUBindings", "ASUBindings::ASUInitialize():" + e.toString());
            return null;
        }
    }

    /**
     * Parses text as a properties file from its UTF-8 bytes. Null text, or an encoding or read
     * error, gives null.
     */
    private static PropertyResourceBundle _GetBundle(String text) {
        try {
            if (text != null) {
                return new PropertyResourceBundle(new ByteArrayInputStream(text.getBytes("UTF-8")));
            }
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        return null;
    }

    /**
     * Returns the trimmed MODE value; for example, a line "MODE = sandbox " yields "sandbox". A
     * missing key makes getString throw, which is caught and gives null, as do an absent or
     * unparsable solvoria.properties.
     */
    private static String _GetModeFromSolvoria(String text) {
        PropertyResourceBundle bundle = _GetBundle(text);
        if (bundle != null) {
            try {
                String m = bundle.getString("MODE");
                if (m != null) {
                    return m.trim();
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Config bundles must be registered before Solvoria.create, which builds from them. With
     * MODE=sandbox it loads solvoriaConfig_sandbox. If that is absent, solvoriaConfig is registered
     * under the name solvoriaConfig_sandbox. Without MODE, or when both fail, all four named
     * configs are tried and missing ones are skipped. If create returns null, _solvoria stays null
     * and the next call repeats the whole load.
     */
    public synchronized void ASUInitializeImmediately() {
        // The whole load runs only while _solvoria is null. After a successful create, bundles are
        // not registered again and later calls only log.
        if (_solvoria == null) {
            // solvoria.propertiesを読み込み
            String text = _ReadProperty("solvoria", null); // Propertiesの読み込み
            // mode is null when solvoria.properties is absent or lacks MODE. The solvoria bundle
            // itself is still registered whenever the file exists.
            String mode = _GetModeFromSolvoria(text); // MODEの取得

            // solvoria.propertiesのMODE設定に該当するConfigを読み込み
            boolean isReadSolvoriaConfigSuccessful = false;
            // Example: MODE=staging reads solvoriaConfig_staging.properties. If that asset is
            // missing, solvoriaConfig.properties is registered under the name
            // solvoriaConfig_staging. If both reads fail, the fallback below runs even though a
            // mode was found.
            if (mode != null) {
                // solvoriaConfig_{MODE}を読み込み
                isReadSolvoriaConfigSuccessful = (_ReadProperty("solvoriaConfig_" + mode, null) != null);
                if (!isReadSolvoriaConfigSuccessful) {
                    // 失敗した場合はamebameConfig.propertiesをamebameConfig_{MODE}として登録
                    isReadSolvoriaConfigSuccessful = (_ReadProperty("solvoriaConfig", "solvoriaConfig_" + mode) != null);
                }
            }
            // MODEが取得できないか、該当するConfigの読み込みに失敗した場合
            if (!isReadSolvoriaConfigSuccessful) {
                // solvoriaConfig_dev.propertiesを読み込み
                _ReadProperty("solvoriaConfig_dev", null);

                // solvoriaConfig_product.propertiesを読み込み
                _ReadProperty("solvoriaConfig_product", null);
                // solvoriaConfig_sandbox.propertiesを読み込み
                _ReadProperty("solvoriaConfig_sandbox", null);

                // solvoriaConfig_staging.propertiesを読み込み
                _ReadProperty("solvoriaConfig_staging", null);
            }

            // 読み込んだPropertiesを使ってAmebameを生成
            _solvoria = Solvoria.create(UnityPlayer.currentActivity.getApplicationContext());
            // Failure is only logged here; the controller checks for null and reports an error
            // result to Unity.
            if (_solvoria == null) {
                ASUDebug.e("ASUBindings", "ASUBindings::ASUInitializeImmediately(): Solvoria instance is null.");
            }
        } else {
            ASUDebug.d("ASUBindings", "ASUBindings::Already initialized.");
        }
    }

    // void ASUFinalize
    public synchronized void ASUFinalize() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASUInitialize()");
        // Posted to the UI thread, so the instance is destroyed only after this call has returned.
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ASUFinalizeImmediately();
                    }
                });
    }

    /**
     * Clearing _solvoria lets the next *Immediately call rebuild from the property files.
     */
    public synchronized void ASUFinalizeImmediately() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASUFinalize()");
        if (_solvoria != null) {
            // Solvoria.destroy is static and is called only while this binding holds an instance,
            // so a repeated finalize does nothing.
            Solvoria.destroy();
            _solvoria = null;
        }
    }

    // void ASFoundationLoginWithParameters
    public void ASFoundationLoginWithParameters(final String callToken, final String parameters) {
        // The token travels through to ASUController, which returns it in the Unity callback so
        // the caller can match the result to the request.
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationLoginWithParameters():" + callToken + "," + parameters);
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ASFoundationLoginWithParametersImmediately(callToken, parameters);
                    }
                });
    }

    // 同期処理
    private synchronized void ASFoundationLoginWithParametersImmediately(final String callToken, final String parameters) {
        // Initializes first. If creation failed, the controller still runs and reports a failure
        // result for the token.
        ASUInitializeImmediately();
        _controller.login(callToken, parameters);
    }

    // void ASFoundationLogoutAndLoginWithParameters
    public void ASFoundationLogoutAndLoginWithParameters(final String callToken, final String parameters) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationLogoutAndLoginWithParameters():" + callToken + "," + parameters);
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ASFoundationLogoutAndLoginWithParametersImmediately(callToken, parameters);
                    }
                });
    }

    // synchronized化
    private synchronized void ASFoundationLogoutAndLoginWithParametersImmediately(final String callToken, final String parameters) {
        // Same order as login: initialize, then let the controller handle the null-instance case
        // itself.
        ASUInitializeImmediately();
        _controller.logoutAndLogin(callToken, parameters);
    }

    // void ASFoundationLogout
    public void ASFoundationLogout(final String callToken) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationLogout():" + callToken);

        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ASFoundationLogoutImmediately(callToken);
                    }
                });
    }

    // synchronized化
    private synchronized void ASFoundationLogoutImmediately(final String callToken) {
        ASUInitializeImmediately();
        _controller.logout(callToken);
    }

    // string ASFoundationGetCurrentAccount
    public String ASFoundationGetCurrentAccount() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccount()");
        // Tries a direct read on the calling thread first; only a null result takes the slower
        // UI-thread path.
        String r = ASFoundationGetCurrentAccountImmediately();

        if (r != null) {
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountImmediately(): End." + r);
        } else {
            r = ASFoundationGetCurrentAccountSafe();
        }

        return r;
    }

    // UIスレッドで取得し、wait()で最大1秒待つ
    private String ASFoundationGetCurrentAccountSafe() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe()");
        String r;

        // まずはメインスレッドか否かを確認
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // RunnerがUI Threadで動いている場合は、別スレッドで実行させようとするとデッドロックしてしまうので、キャッシュも考慮しない
            // 即座に実行して結果を返す
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Detect in MainThread.");
            r = ASFoundationGetCurrentAccountImmediately();
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): " + r);
        } else {
            // キャッシュクリア
            _ASFoundationGetCurrentAccountCached();

            // Run
            final Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run begin.");
                    _ASFoundationGetCurrentAccount();
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run end.");

                    // 同期処理
                    synchronized (this) { // wait()している呼び出し元に通知 ※wait()と完全にワンセット
                        // Here this is the Runnable, not ASUBindings, so the call wakes the thread
                        // waiting on myRunnable.
                        notify();
                    }
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run NotifyEnd.");
                }
            };

            // The Runnable's lock is held from before posting until wait releases it. This keeps
            // the UI thread from notifying before the caller waits, so the wake-up cannot be lost.
            // This method is not synchronized on ASUBindings, so the UI thread can still take that
            // lock inside _ASFoundationGetCurrentAccount.
            synchronized (myRunnable) {
                ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): RunOnUiThread Begin.");
                UnityPlayer.currentActivity.runOnUiThread(myRunnable);
                ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): RunOnUiThread End.");

                try {
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Wait Begin.");
                    synchronized (myRunnable) {
                        // Waits at most 1000 ms; after a timeout or a spurious wake-up the cache
                        // may still be null.
                        myRunnable.wait(1000);
                    }
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Wait End.");
                    // A null here means the UI run has not finished. "" means it finished and
                    // found no account.
                    r = _ASFoundationGetCurrentAccountCached();

                } catch (Exception e) {
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run Exception." + e.toString());
                    r = null;
                }

                // A null after the wait, or an exception, falls back to a direct read on this
                // thread.
                if (r == null) {
                    try {
                        r = ASFoundationGetCurrentAccountImmediately();
                    } catch (Exception e) {
                        ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): Run Exception2." + e.toString());
                    }
                }

                // No account is null, as from the direct call
                if ("".equals(r)) {
                    r = null;
                }
                ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetCurrentAccountSafe(): End." + r);
            }
        }

        return r;
    }

    // アカウント情報を返す
    private synchronized String ASFoundationGetCurrentAccountImmediately() {
        ASUInitializeImmediately();
        return _controller.getCurrentAccount();
    }

    // UIスレッドで取得した結果をキャッシュする
    private synchronized void _ASFoundationGetCurrentAccount() {
        String currentAccount = ASFoundationGetCurrentAccountImmediately();
        if (currentAccount == null) {
            currentAccount = "";
        }

        _currentAccount = currentAccount;
    }

    // キャッシュを取り出してクリアする
    private synchronized String _ASFoundationGetCurrentAccountCached() {
        // Take-and-clear: each stored value is returned to at most one reader.
        String currentAccount = _currentAccount;
        _currentAccount = null;
        return currentAccount;
    }

    // void ASFoundationGetAmebaUser
    public void ASFoundationGetAmebaUser(final String callToken) {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetAmebaUser():" + callToken);
        UnityPlayer.currentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ASFoundationGetAmebaUserImmediately(callToken);
                    }
                });
    }

    // 現在ログインしているユーザーを取得してコールバックする
    private synchronized void ASFoundationGetAmebaUserImmediately(final String callToken) {
        ASUInitializeImmediately();
        _controller.getAmebaUser(callToken);
    }

    // string ASFoundationGetUserAgent
    public String ASFoundationGetUserAgent() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgent()");
        // Same two-step read as the account getter: direct call first, then the UI-thread path
        // only when it returns null.
        String r = ASFoundationGetUserAgentImmediately();
        if (r != null) {
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentImmediately(): End." + r);
        } else {
            r = ASFoundationGetUserAgentSafe();
        }

        return r;
    }

    // UIスレッドで取得し、wait()で最大1秒待つ
    private String ASFoundationGetUserAgentSafe() {
        ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe()");
        String r;

        // まずはメインスレッドか否かを確認
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // RunnerがUI Threadで動いている場合は、別スレッドで実行させようとするとデッドロックしてしまうので、キャッシュも考慮しない
            // 即座に実行して結果を返す
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Detect in MainThread.");
            r = ASFoundationGetUserAgentImmediately();
            ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): " + r);
        } else {
            _ASFoundationGetUserAgentCached(); // キャッシュクリア

            final Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run begin.");
                    _ASFoundationGetUserAgent();
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run end.");

                    synchronized (this) { // wait()している呼び出し元に通知 ※wait()と完全にワンセット
                        notify();
                    }
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run NotifyEnd.");
                }
            };

            synchronized (myRunnable) {
                ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): RunOnUiThread Begin.");
                UnityPlayer.currentActivity.runOnUiThread(myRunnable);
                ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): RunOnUiThread End.");

                try {
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Wait Begin.");
                    synchronized (myRunnable) {
                        myRunnable.wait(1000);
                    }
                    ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Wait End.");
                    // Unlike the account path, an empty string from the cache is returned as is
                    // rather than turned into null.
                    r = _ASFoundationGetUserAgentCached();
                } catch (Exception e) {
                    ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run Exception." + e.toString());
                    r = null;
                }

                if (r == null) {
                    try {
                        r = ASFoundationGetUserAgentImmediately();
                    } catch (Exception e) {
                        ASUDebug.e("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): Run Exception2." + e.toString());
                    }
                }

                ASUDebug.d("ASUBindings", "ASUBindings::ASFoundationGetUserAgentSafe(): End." + r);
            }
        }

        return r;
    }

    /**
     * Null when the Solvoria instance could not be created. The static getUserAgent is only called
     * once an instance exists.
     */
    private synchronized String ASFoundationGetUserAgentImmediately() {
        Solvoria instance = getSolvoria();
        return instance == null ? null : Solvoria.getUserAgent();
    }

    // UIスレッドで取得した結果をキャッシュする
    private synchronized void _ASFoundationGetUserAgent() {
        String userAgent = ASFoundationGetUserAgentImmediately();
        if (userAgent == null) {
            userAgent = "";
        }

        _userAgent = userAgent;
    }

    // キャッシュを取り出してクリアする
    private synchronized String _ASFoundationGetUserAgentCached() {
        String userAgent = _userAgent;
        _userAgent = null;
        return userAgent;
    }

    // string ASFoundationGetFrmId
    public String ASFoundationGetFrmId() {
        // Reads text under a fixed file name through ASUStorage with the current activity; this
        // path does not initialize Solvoria.
        return ASUStorage.readText(UnityPlayer.currentActivity, "asuv2xgyq7t.dat");
    }
}

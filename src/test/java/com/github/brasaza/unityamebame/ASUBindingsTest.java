/*
 * Robolectric tests that drive ASUBindings through its public calls and read its answers back from
 * the log. Each test starts from a freshly set-up launcher activity and a singleton with debug off
 * and no SDK instance, because the singleton's state would otherwise carry over between tests.
 * Each result arrives as JSON inside a callback line, which reply extracts. Calls that must also
 * work off the UI thread go through fromOtherThread, which keeps the main looper running while
 * they wait.
 */
package com.github.brasaza.unityamebame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.util.ResourceBundleUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.uchihime.UchihimePlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The sign-in bridge, called as Unity calls it, with the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class ASUBindingsTest {
    /**
     * The cookie test expects cookies under this URL to be expired by a logout, so it stands for
     * the account URL the instance reports.
     */
    private static final String ACCOUNT_URL = "https://account.solvoria.example/";
    private Activity activity;
    private ASUBindings bindings;

    @Before
    public void start() {
        // setup runs create, start, resume and visible, and the activity also supplies the files
        // folder used by the file test.
        activity = Robolectric.buildActivity(UchihimePlayerActivity.class).setup().get();
        bindings = ASUBindings.getInstance();
        // Both resets matter because the bindings are a singleton shared by every test.
        bindings.ASUSetDebug(false);
        bindings.ASUFinalizeImmediately(); // drops the SDK instance and its signed-in account
    }

    private void login(String token, String account) {
        // Builds parameters like {"account":"alice"}; the account text is pasted in unescaped, so
        // it must need no JSON escaping.
        bindings.ASFoundationLoginWithParameters(token, "{\"account\":\"" + account + "\"}");
    }

    /** The JSON result of Unity's last "AmebaSocial._OnCallback(token,result)". */
    private static JSONObject reply(String token) throws Exception {
        // Takes the newest line logged under tag "Unity"; get(-1) throws when nothing was logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        String msg = logs.get(logs.size() - 1).msg;
        String prefix = "AmebaSocial._OnCallback(" + token + ",";
        // Passing msg as the assertion message shows the unexpected line when its shape is wrong.
        assertTrue(msg, msg.startsWith(prefix) && msg.endsWith(")"));
        // For "AmebaSocial._OnCallback(7,{"result":"success"})" this parses the text between the
        // prefix and the final parenthesis, {"result":"success"}.
        return new JSONObject(msg.substring(prefix.length(), msg.length() - 1));
    }

    /**
     * Runs call on a new thread while this thread keeps draining the main looper, so any work the
     * call posts to the main thread can finish; after about five seconds it stops draining and
     * task.get waits one more second.
     */
    private static String fromOtherThread(Callable<String> call) throws Exception {
        FutureTask<String> task = new FutureTask<String>(call);
        new Thread(task).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            // idle runs every task currently queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void debugLoggingOnAndOff() {
        bindings.ASUSetDebug(true);
        bindings.ASFoundationGetUserAgent();
        assertFalse(ShadowLog.getLogsForTag("ASUBindings").isEmpty());
        // Clearing the log between the two calls makes the second check see only lines from the
        // call made with debug off.
        ShadowLog.clear();
        bindings.ASUSetDebug(false);
        bindings.ASFoundationGetUserAgent();
        assertTrue(ShadowLog.getLogsForTag("ASUBindings").isEmpty());
    }

    @Test
    public void initialisesFromTheModeConfigAndRebuildsAfterFinalise() {
        bindings.ASUInitialize();
        Solvoria first = bindings.getSolvoria();
        assertNotNull(first);
        assertEquals("SolvoriaSDK uchihime-product", bindings.ASFoundationGetUserAgent());
        // After ASUFinalize getSolvoria still returns an instance, but a new object, so one is
        // rebuilt on demand.
        bindings.ASUFinalize();
        Solvoria second = bindings.getSolvoria();
        assertNotNull(second);
        assertNotSame(first, second);
    }

    @Test
    public void loginReportsSuccessOrFailureToUnity() throws Exception {
        login("7", "alice");
        assertEquals("success", reply("7").getString("result"));
        // Parameters without an account key fail with a message; unparsable text gives
        // createLoginParameter an empty map and also fails.
        bindings.ASFoundationLoginWithParameters("8", "{\"name\":\"bob\"}");
        JSONObject failure = reply("8");
        assertEquals("failure", failure.getString("result"));
        assertEquals("no account in the login parameters", failure.getString("message"));
        bindings.ASFoundationLoginWithParameters("9", "not json");
        assertEquals("failure", reply("9").getString("result"));
    }

    @Test
    public void logoutAndLoginSwitchesAccountAndExpiresAccountCookies() throws Exception {
        login("7", "alice");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(ACCOUNT_URL, "session=abc");
        cookies.setCookie(ACCOUNT_URL, "lang=ja");
        cookies.setCookie("https://other.example/", "keep=1");
        // Only cookies of the account URL are expired; the other domain's keep=1 must survive.
        bindings.ASFoundationLogoutAndLoginWithParameters("8", "{\"account\":\"bob\"}");
        assertEquals("success", reply("8").getString("result"));
        assertEquals("bob", bindings.ASFoundationGetCurrentAccount());
        // Robolectric keeps a cookie expired by Max-Age=0, with its value emptied
        assertEquals("session=; lang=", cookies.getCookie(ACCOUNT_URL));
        assertEquals("keep=1", cookies.getCookie("https://other.example/"));
    }

    @Test
    public void logoutSucceedsOnceThenFails() throws Exception {
        login("7", "alice");
        bindings.ASFoundationLogout("8");
        assertEquals("success", reply("8").getString("result"));
        // The second logout fails because no account is signed in after the first.
        bindings.ASFoundationLogout("9");
        assertEquals("failure", reply("9").getString("result"));
    }

    @Test
    public void currentAccountOnTheUiThreadAndAnother() throws Exception {
        assertNull(bindings.ASFoundationGetCurrentAccount());
        // Both threads must agree: null before any login, then the signed-in account name.
        assertNull(fromOtherThread(bindings::ASFoundationGetCurrentAccount));
        login("7", "alice");
        assertEquals("alice", bindings.ASFoundationGetCurrentAccount());
        assertEquals("alice", fromOtherThread(bindings::ASFoundationGetCurrentAccount));
    }

    @Test
    public void amebaUserOfTheSignedInAccount() throws Exception {
        // With nobody signed in the lookup fails; after login the returned id equals the account
        // name.
        bindings.ASFoundationGetAmebaUser("7");
        assertEquals("failure", reply("7").getString("result"));
        login("8", "alice");
        bindings.ASFoundationGetAmebaUser("9");
        JSONObject user = reply("9");
        assertEquals("success", user.getString("result"));
        assertEquals("alice", user.getString("amebaId"));
    }

    @Test
    public void userAgentFromTheUiThreadAndAnother() throws Exception {
        assertEquals("SolvoriaSDK uchihime-product", bindings.ASFoundationGetUserAgent());
        assertEquals("SolvoriaSDK uchihime-product", fromOtherThread(bindings::ASFoundationGetUserAgent));
    }

    @Test
    public void frmIdTextOrNull() throws Exception {
        // Null while the file does not exist; once written, its whole text is returned.
        assertNull(bindings.ASFoundationGetFrmId());
        Files.write(new File(activity.getFilesDir(), "asuv2xgyq7t.dat").toPath(), "frm-42".getBytes());
        assertEquals("frm-42", bindings.ASFoundationGetFrmId());
    }

    @Test
    public void resourceBundleValuesDefaultsAndLists() throws Exception {
        // Values are trimmed ("k = v " gives "v"), list items split on commas with blank items
        // dropped, a null bundle gives null, and a missing key without a default throws
        // MissingResourceException.
        PropertyResourceBundle b = new PropertyResourceBundle(new StringReader("k = v \nlist = a, ,b \n"));
        assertEquals("v", ResourceBundleUtils.getString(b, "k"));
        assertEquals("d", ResourceBundleUtils.getStringOrDefault(b, "none", "d"));
        assertEquals(Arrays.asList("a", "b"), ResourceBundleUtils.getStringList(b, "list"));
        assertNull(ResourceBundleUtils.getString(null, "k"));
        try {
            ResourceBundleUtils.getString(b, "none");
            fail();
        } catch (MissingResourceException expected) {
        }
    }
}

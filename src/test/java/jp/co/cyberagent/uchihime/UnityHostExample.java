/*
 * Runs the game's plug-ins and bundled SDKs end to end in a single Robolectric test and prints
 * each call's result together with any new Unity messages, so it reads as a walkthrough, not a set
 * of assertions. The delivery server is started first. It then launches the activity with a view
 * intent, installs a share target and mails one attachment. Next it drives the sign-in bindings,
 * configures the recommend-page SDK, fetches and shows a page, and finally shows the floating icon
 * and taps it. waitFor covers the SDK's background work and idles the main looper so callbacks
 * posted there run.
 */
package jp.co.cyberagent.uchihime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.github.brasaza.unityamebame.ASUBindings;

import example.deliver.DeliveryServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.uchihime.Social.MailComposeViewPlugin;
import jp.co.cyberagent.uchihime.Social.SocialNetwork;
import net.daldanor.sdk.OrcaCore;
import net.daldanor.sdk.floating.FloatService;
import net.daldanor.sdk.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: plays Unity's part. Android starts the game's launcher activity (Robolectric plays the
 * device), then this calls the plug-ins as the game's C# does and prints each returned value and
 * each message Unity receives. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Index of the next Unity log item to print; it only grows, so each message is printed once,
     * under the call that caused it.
     */
    private int seen;

    private void print(String what, Object value) {
        System.out.println(what + " -> " + value);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        for (; seen < unity.size(); seen++) {
            System.out.println("  Unity receives " + unity.get(seen).msg);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Unlike OrcaSdkTest.waitFor, this gives up silently after 10 s, and printing simply
        // carries on with whatever state has been reached.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Idling runs callbacks that background threads posted to the main looper; without it,
            // conditions that depend on those callbacks never become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // The server has to be running before configure, because configure sends its init request
        // right away.
        DeliveryServer.start();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("uchihime://invite?code=A1B2"));
        Activity activity = Robolectric.buildActivity(UchihimePlayerActivity.class, open).setup().get();

        // The game's plug-ins; a chat app is installed that takes shared text.
        print("getDataString", UchihimeActivity.getDataString());
        print("getExternalUserDirectory", UchihimeActivity.getExternalUserDirectory());
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("text/plain");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, share);
        print("getPackageList", Arrays.toString(SocialNetwork.getPackageList()));
        File log = new File(activity.getFilesDir(), "report.txt");
        Files.write(log.toPath(), "play log".getBytes());
        print("_MailComposeViewPlugin_Show", MailComposeViewPlugin._MailComposeViewPlugin_Show("support@example.com",
                "Inquiry", "Hello", 0, new String[] {log.getPath()}, 1, "MailObject", "OnMailResult"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Delivering a result to the chooser is what makes the mail plug-in send its message to
        // Unity.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        print("mail chooser returned", chooser.intent.getAction());

        // The sign-in bridge.
        ASUBindings asu = ASUBindings.getInstance();
        asu.ASUInitialize();
        asu.ASFoundationLoginWithParameters("1", "{\"account\":\"alice\"}");
        print("ASFoundationLoginWithParameters", "1");
        print("ASFoundationGetCurrentAccount", asu.ASFoundationGetCurrentAccount());
        asu.ASFoundationGetAmebaUser("2");
        print("ASFoundationGetAmebaUser", "2");
        print("ASFoundationGetUserAgent", asu.ASFoundationGetUserAgent());
        asu.ASFoundationLogout("3");
        print("ASFoundationLogout", "3");

        // The recommend-page SDK against the delivery server stand-in.
        OrcaCore orca = OrcaCore.getInstance();
        orca.configure(activity, "client-1", "app-1", 1);
        // configure returns before init completes; the static flag is set once the response has
        // been handled.
        waitFor(() -> Constants.IS_SET_CONFIGURE);
        print("configure", "init sent " + DeliveryServer.lastForm("/v9/init"));
        // A one-element array lets the anonymous listener store a result that the waitFor lambda
        // can read.
        String[] fetched = {null};
        orca.getRecommendPage("stage1", "10", "250", "knight", new OrcaCore.GetRpListener() {
            public void onSuccess() { fetched[0] = "onSuccess"; }
            public void onFailure() { fetched[0] = "onFailure"; }
            public void onCache() { fetched[0] = "onCache"; }
        });
        waitFor(() -> fetched[0] != null);
        print("getRecommendPage", fetched[0] + ", rp " + orca.getRpIdsFromCache("stage1"));
        print("showRecommendPage", orca.showRecommendPage("stage1", 0, "from-example"));
        // The show request is posted in the background, so the test waits for the server to record
        // it before printing.
        waitFor(() -> DeliveryServer.lastForm("/v9/show") != null);
        print("show sent", DeliveryServer.lastForm("/v9/show"));

        // These settings make the float icon's tap callback go to Unity under OrcaObject.
        orca.setMiddlewareType(1);
        orca.setUnityCallbackObjectName("OrcaObject");
        orca.showFloatIcon("home", "stage1", "10", "250", "knight", "");
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        print("showFloatIcon", "started " + started.getComponent().getShortClassName());
        // Robolectric only records the start request, so the service is built from that intent and
        // its onStartCommand is run by hand.
        FloatService service = Robolectric.buildService(FloatService.class, started).create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) service.getSystemService(Activity.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        // The view added most recently is the icon's window.
        View icon = windows.get(windows.size() - 1);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) icon.getLayoutParams();
        print("float icon window", at.width + "x" + at.height + " at " + at.x + "," + at.y);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 300, 0));
        // The earlier show sent optional "from-example", while the icon's show sends "", so the
        // empty value identifies the request triggered by the tap.
        waitFor(() -> "".equals(DeliveryServer.lastForm("/v9/show").get("optional")));
        print("tap on the float icon", "show sent " + DeliveryServer.lastForm("/v9/show"));
    }
}

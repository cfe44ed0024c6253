/*
 * Tests the floating icon service, the site list it opens and the alert activity, all against the
 * local delivery server. Before each test the shared core is reset, wired to Unity under the
 * object name Orca, and configured, and the test waits until configuration finishes. iconWindow
 * asks the core to show the icon, builds the FloatService that Robolectric only recorded, and
 * returns the service's newest window with the service stored in its tag, so a test can reach
 * both. Touches go straight to that window view, and web and open reach into the site list's
 * WebView and its URL override.
 */
package net.daldanor.sdk;

import static org.junit.Assert.*;
import static net.daldanor.sdk.OrcaSdkTest.launched;
import static net.daldanor.sdk.OrcaSdkTest.sent;
import static net.daldanor.sdk.OrcaSdkTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import net.daldanor.sdk.common.DialogActivity;
import net.daldanor.sdk.floating.ContentsActivity;
import net.daldanor.sdk.floating.FloatService;
import net.daldanor.sdk.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating icon, its site list and its alert, against the delivery server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FloatingIconTest {
    /**
     * A singleton that keeps state between tests, which is why start resets its page id,
     * middleware type and callback name each time.
     */
    private final OrcaCore core = OrcaCore.getInstance();
    private Application app;

    @Before
    public void start() throws Exception {
        app = launched();
        core.setPrePageId("");
        core.setMiddlewareType(1);
        core.setUnityCallbackObjectName("Orca");
        core.configure(app, "client1", "app1", 1);
        waitFor(() -> Constants.IS_SET_CONFIGURE);
    }

    /** Shows the icon of page p1 for sceneIds and gives the window of the service it starts. */
    private View iconWindow(String sceneIds) throws Exception {
        core.showFloatIcon("p1", sceneIds, "1", "2", "knight", "");
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent the moment it appears, since
        // getNextStartedService removes it from the queue.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        FloatService service = Robolectric.buildService(FloatService.class, started[0]).create().startCommand(0, 1).get();
        List<View> views = windows();
        View window = views.get(views.size() - 1);
        // Storing the service in the window's tag lets tests check whether the service stopped
        // itself and call it again.
        window.setTag(service);
        return window;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View window, int action, float x, float y) {
        // Every event uses time 0; the handlers here need only the action and the position.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View window) {
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_UP, 100, 100);
    }

    @Test
    public void showsIconThatOpensRecommendPageHidesAtEdgeAndResumes() throws Exception {
        View window = iconWindow("a");
        // Showing the icon downloads its image to Orca/app1/p1_i on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Orca/app1/p1_i").isFile());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        // The icon window is 48 dp converted to pixels with the display density.
        assertEquals(Math.round(48 * m.density), lp.width);
        assertEquals(Math.round(48 * m.density), lp.height);
        assertEquals(m.widthPixels / 2, lp.x); // fipos 0: top right, counted from the centre
        // The window is placed relative to the centre, so heightPixels/2 - heightPixels puts it at
        // the top edge; for a height of 800 it is -400.
        assertEquals(m.heightPixels / 2 - m.heightPixels, lp.y);
        ImageView icon = (ImageView) ((ViewGroup) window).getChildAt(0);
        // The image shown is the 8-pixel-wide file the server delivered.
        assertEquals(8, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        // An icon with a single scene shows that scene's page directly on tap, sending /v9/show
        // and a tap_float callback to Unity.
        assertEquals("a", sent("/v9/show", () -> tap(window)).get("scene"));
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        assertEquals("Orca.OnOrcaCallback({\"type\":\"tap_float\",\"page_id\":\"p1\"})", unity.get(unity.size() - 1).msg);

        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        // Dragging from x 100 to x 5 moves the window by the same -95 pixels, so the icon follows
        // the finger.
        touch(window, MotionEvent.ACTION_MOVE, 5, 100);
        assertEquals(m.widthPixels / 2 - 95, lp.x);
        touch(window, MotionEvent.ACTION_UP, 5, 100);
        // Releasing the icon near the edge does not stop the service at once; it stops itself only
        // after a second of main-looper time.
        assertFalse(shadowOf((FloatService) window.getTag()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf((FloatService) window.getTag()).isStoppedBySelf());

        // pause stops only services the ActivityManager reports as running, so the test registers
        // this one first.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FloatService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        core.pause();
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
        // resume sends init with type 2 and starts the floating service again.
        assertEquals("2", sent("/v9/init", core::resume).get("type"));
        assertEquals(running.service, shadowOf(app).getNextStartedService().getComponent());

        int shown = windows().size();
        ((FloatService) window.getTag()).onStartCommand(null, 0, 2); // a second start replaces the window
        // The window count stays the same and the old window is gone, so the new window replaces
        // it rather than adding a second one.
        assertEquals(shown, windows().size());
        assertFalse(windows().contains(window));
    }

    private static WebView web(Activity list) {
        // The WebView is the first child of the first child of the activity's content view.
        return (WebView) ((ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static boolean open(Activity list, String url) {
        // Calls the client as if the page had navigated to url; true means the SDK handled the
        // link itself.
        return shadowOf(web(list)).getWebViewClient().shouldOverrideUrlLoading(web(list), url);
    }

    @Test
    public void iconOfTwoScenesOpensSiteListThatFollowsOrcaLinks() throws Exception {
        // An icon with two scenes opens the site list activity instead of showing a page.
        tap(iconWindow("a|b"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ContentsActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        String url = shadowOf(web(list)).getLastLoadedUrl();
        assertTrue(url.startsWith("https://contents.vendor.example/v1/siteList?client=client1&app=app1&page=p1&"));
        // The list URL carries client, app and page ids and ends with the cached rp ids of both
        // scenes, joined by |.
        assertTrue(url.endsWith("&rps=rp-a|rp-b"));

        // A showRecommendPage link to a cached scene posts /v9/show for that scene.
        assertEquals("b", sent("/v9/show", () -> assertTrue(open(list, "orca://showRecommendPage?scene=b"))).get("scene"));
        assertFalse(list.isFinishing()); // slttype 1 keeps the list under the page
        assertTrue(open(list, "orca://close"));
        assertTrue(list.isFinishing());

        Activity again = Robolectric.buildActivity(ContentsActivity.class, intent).setup().get();
        // Scene zz was never fetched, so the link opens DialogActivity with type 2 and the list
        // finishes.
        assertTrue(open(again, "orca://showRecommendPage?scene=zz"));
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("DialogActivity", 0));
        assertTrue(again.isFinishing());
    }

    @Test
    public void alertShowsMessageOfItsTypeAndFinishesWhenClosed() throws Exception {
        core.alertRetryDialog(3);
        Activity alert = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Type 3 selects the no-network message.
        assertEquals("No network connection. Please check your connection and try again.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Closing the dialog finishes the activity only once the main looper has run the dismiss
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }
}

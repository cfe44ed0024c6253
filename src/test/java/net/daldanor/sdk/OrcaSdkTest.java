/*
 * Tests the recommend-page SDK's public calls against the local delivery server: configure and
 * init, scene fetching and its cache, showing pages, stay-time events, video tracking and
 * evaluation, review history, downloads and the HTTP layer. The static helpers here are also used
 * by FloatingIconTest: launched starts the server and the activity and clears the configured flag,
 * waitFor polls while idling the main looper and fails after 10 s, and sent runs a step and
 * returns the next form recorded for a path. The server keeps the last form per path, and sent
 * detects a new one by reference identity.
 */
package net.daldanor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import example.deliver.DeliveryServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.uchihime.UchihimePlayerActivity;
import net.daldanor.sdk.common.DialogActivity;
import net.daldanor.sdk.http.Downloader;
import net.daldanor.sdk.http.HttpUtil;
import net.daldanor.sdk.http.ParamsUtil;
import net.daldanor.sdk.http.ResponseHandler;
import net.daldanor.sdk.util.Constants;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The recommend-page SDK as the game calls it, against the delivery server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrcaSdkTest {
    private static final String FILES = "https://deliver.sdk.example/files/";
    private static final String PAGE = "https://deliver.sdk.example/v9/page";
    private final OrcaCore core = OrcaCore.getInstance();
    /**
     * Callbacks can run on background threads while the test thread reads the list, so a
     * thread-safe list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;

    /**
     * Starts the server inside a test, once Robolectric has set up the TLS provider that it serves
     * with, and launches the game, not yet configured.
     */
    static Application launched() throws Exception {
        DeliveryServer.start();
        Application app = Robolectric.buildActivity(UchihimePlayerActivity.class).setup().get().getApplication();
        // The flag is static, so it is cleared after launch to make sure configure in this test is
        // what sets it.
        Constants.IS_SET_CONFIGURE = false;
        return app;
    }

    @Before
    public void start() throws Exception {
        app = launched();
        // Tests read and write the SDK's preferences directly, so the store needs the application
        // first.
        OrcaPreference.initPreferences(app);
    }

    interface Step { void run() throws Exception; }

    /** Waits, idling the main looper, until done (10 s at most). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // Fails the test rather than continuing after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle lets callbacks posted along with the final state run before the caller
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs step and gives the new form it makes reach path. */
    static Map<String, String> sent(String path, Step step) throws Exception {
        Map<String, String> before = DeliveryServer.lastForm(path);
        step.run();
        // The comparison is by reference, so any new request counts even if its fields equal the
        // previous one; this relies on the server storing a fresh map per request.
        waitFor(() -> DeliveryServer.lastForm(path) != before);
        return DeliveryServer.lastForm(path);
    }

    private void configured() throws Exception {
        core.configure(app, "client1", "app1", 1);
        waitFor(() -> Constants.IS_SET_CONFIGURE);
    }

    private OrcaCore.GetRpListener listener() {
        return new OrcaCore.GetRpListener() {
            public void onSuccess() { events.add("success"); }
            public void onFailure() { events.add("failure"); }
            public void onCache() { events.add("cache"); }
        };
    }

    /** Configures, fetches scenes a and b and shows a. */
    private void shown() throws Exception {
        configured();
        core.getRecommendPage("a|b", "", "", "", listener());
        waitFor(() -> events.contains("success"));
        assertTrue(Orca.showRecommendPage("a", 1, ""));
        // A non-zero eventinfo marks when the page was shown, which happens only after the show
        // has been handled.
        waitFor(() -> OrcaPreference.getLong("eventinfo", 0) != 0);
    }

    @Test
    public void configureSendsInitAndEndsConfigured() throws Exception {
        configured();
        Map<String, String> init = DeliveryServer.lastForm("/v9/init");
        assertEquals("client1", init.get("client"));
        assertEquals("app1", init.get("app"));
        assertEquals("1", init.get("type"));
        assertEquals("", init.get("adid"));
        assertEquals("0", init.get("adds"));
        // The session value is 32 lowercase hex characters.
        assertTrue(init.get("tses").matches("[0-9a-f]{32}"));
        String xuniq = OrcaPreference.getString("xuniq", "");
        assertTrue(xuniq.startsWith("orca-"));
        assertEquals(xuniq, init.get("xuniq"));
        // The id is kept both in preferences and in a file named after the app id on external
        // storage.
        File xuniqFile = new File(Environment.getExternalStorageDirectory(), "Orca/app1__ORCA_XUNIQ__");
        assertEquals(xuniq, new String(Files.readAllBytes(xuniqFile.toPath())));
        init = sent("/v9/init", () -> core.configure(app, "client1", "app1", 1));
        // A second configure reuses the stored id instead of creating a new one.
        assertEquals(xuniq, init.get("xuniq"));
        assertEquals(3, OrcaPreference.getInt("bmode", 0));

        // An empty client or app id makes configure throw.
        assertThrows(Exception.class, () -> core.configure(app, "", "app1", 1));
        assertThrows(Exception.class, () -> core.configure(app, "client1", "", 1));

        Constants.IS_SET_CONFIGURE = false;
        // With no active network, configure still stores the new client id but sends nothing and
        // leaves the flag false; assertSame proves no new init form arrived.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        core.configure(app, "client2", "app2", 1);
        core.sendInit(1);
        assertSame(init, DeliveryServer.lastForm("/v9/init"));
        assertEquals("client2", OrcaPreference.getString("clientid", ""));
        assertFalse(Constants.IS_SET_CONFIGURE);
    }

    @Test
    public void fetchesScenesIntoCacheThenAnswersFromCache() throws Exception {
        // Before any configure or fetch, the scene check returns 3.
        assertEquals(3, core.checkRecommendPage("a"));
        configured();
        Map<String, String> form = sent("/v9/sceneInfo", () -> core.getRecommendPage("a|b", "12", "34", "knight", listener()));
        waitFor(() -> events.contains("success"));
        assertEquals("a|b", form.get("scene"));
        assertEquals("knight", form.get("chara"));

        // The same scenes in another order come from the cache: no request is made and the
        // listener gets onCache.
        core.getRecommendPage("b|a", "12", "34", "knight", listener());
        assertEquals(List.of("success", "cache"), events);
        assertEquals(1, core.checkRecommendPage("a"));
        assertEquals(2, core.checkCache("zz"));
        // zz has no cache entry and is skipped, and the rp ids of a and b are joined by |.
        assertEquals("rp-a|rp-b", core.getRpIdsFromCache("a|zz|b"));
        assertEquals("1", core.getCreativeTypeFromHashMap("b", "creative"));
        // Showing b makes it the current scene that getSceneInfoFromHashMap reads.
        Orca.showRecommendPage("b", 0, "");
        assertEquals("site-b", core.getSceneInfoFromHashMap("site"));
        assertEquals("rp-b", core.getSceneInfoFromHashMap("rp"));
    }

    @Test
    public void showsRecommendPageOrOpensAlertWhenNotCached() throws Exception {
        shown();
        Map<String, String> show = DeliveryServer.lastForm("/v9/show");
        assertEquals("a", show.get("scene"));
        assertEquals("rp-a", show.get("rp"));
        assertEquals("site-a", show.get("site"));
        assertEquals("1", show.get("scomp"));

        assertFalse(Orca.showRecommendPage("zz", 0, ""));
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(1, alert.getIntExtra("DialogActivity", 0));
    }

    @Test
    public void sendsStayTimeOfPausedAndResumedReviewPage() throws Exception {
        shown();
        // 3 s before the pause, 2 s after the resume
        OrcaPreference.putLong("eventinfo", System.currentTimeMillis() - 3000);
        core.sendReviewPageStayTime("a", 2);
        core.sendReviewPageStayTime("a", 3);
        OrcaPreference.putLong("eventinfo", System.currentTimeMillis() - 2000);
        Map<String, String> event = sent("/v9/event", () -> core.sendReviewPageStayTime("a", 4));
        // The 3 s before the pause and the 2 s after the resume add up to the reported 5, and the
        // start time is then reset to 0.
        assertEquals("5", event.get("info"));
        assertEquals("rp-a", event.get("rp"));
        assertEquals(0, OrcaPreference.getLong("eventinfo", 0));
    }

    @Test
    public void sendsVideoTrackingAndEvaluation() throws Exception {
        shown();
        Map<String, String> track = sent("/v9/vTrack", () -> core.sendVideoTracking(2, 30));
        assertEquals("rp-a", track.get("rp"));
        assertEquals("video-a", track.get("video"));
        assertEquals("30", track.get("ttime"));
        Map<String, String> eval = sent("/v9/eval", () -> core.sendEvalution(new BigDecimal("4.0"), 1));
        assertEquals("rp-a", eval.get("rp"));
        assertEquals("video-a", eval.get("video"));
        // The BigDecimal 4.0 is sent as "4".
        assertEquals("4", eval.get("eval"));
    }

    @Test
    public void appendsReviewHistoryLine() throws Exception {
        shown();
        core.writeSD2ReviewHistory();
        File his = new File(Environment.getExternalStorageDirectory(), "Orca/app1.his");
        List<String> lines = Files.readAllLines(his.toPath());
        // The new last line holds scene, site, a value and a 14-digit timestamp, comma-separated.
        assertTrue(lines.get(lines.size() - 1).matches("a,site-a,1,\\d{14}"));
    }

    private static Downloader.OnDownloadFinishCallBack into(List<String> results) {
        return new Downloader.OnDownloadFinishCallBack() {
            public void onFailure() { results.add("failure"); }
            public void onSuccess(String path) { results.add(String.valueOf(path)); }
        };
    }

    @Test
    public void downloadsInBackgroundAndSynchronously() throws Exception {
        File existing = new File(app.getCacheDir(), "old.png");
        Files.write(existing.toPath(), new byte[] {1});
        // An existing target file succeeds at once with its own path and no download.
        Downloader.getInstance(1).downloadFile(app, FILES + "old.png", existing.getPath(), into(events));
        assertEquals(List.of(existing.getPath()), events);

        events.clear();
        List<String> second = new CopyOnWriteArrayList<>();
        String path = new File(app.getCacheDir(), "dl/icon.png").getPath();
        String path2 = new File(app.getCacheDir(), "dl/icon2.png").getPath();
        Downloader.getInstance(1).downloadFile(app, FILES + "icon.png", path, into(events));
        Downloader.getInstance(1).downloadFile(app, FILES + "icon2.png", path2, into(second));
        waitFor(() -> events.size() == 2 && second.size() == 2);
        // With two downloads running together, each callback's onSuccess fires twice, first with a
        // null path and then with the saved file's path.
        assertEquals(List.of("null", path), events);
        assertEquals(List.of("null", path2), second);
        assertEquals(8, BitmapFactory.decodeFile(path).getWidth());

        File png = new File(app.getCacheDir(), "sync/p_i");
        // A 200 response saves the image to the given path.
        assertEquals(200, new Downloader().downloadSync(FILES + "p.png", png.getPath()));
        assertEquals(8, BitmapFactory.decodeFile(png.getPath()).getHeight());
        File text = new File(app.getCacheDir(), "sync/t_i");
        assertEquals(204, new Downloader().downloadSync(FILES + "t.txt", text.getPath()));
        // A 204 response returns 204 and writes no file.
        assertFalse(text.exists());
    }

    @Test
    public void postsRequestAndParsesResult() throws Exception {
        OrcaPreference.putString("clientid", "client1");
        OrcaPreference.putString("appid", "app1");
        OrcaPreference.putString("pageid", "stored");
        // The page request is built from the stored client and app ids plus page p1, which the
        // server echoes back.
        JSONObject result = HttpUtil.getJsonResult(post(PAGE));
        assertEquals("p1", DeliveryServer.lastForm("/v9/page").get("page"));
        assertEquals("p1", result.getString("page"));

        OrcaPreference.putString("appid", "");
        // With an empty app id, no JSON result comes back.
        assertNull(HttpUtil.getJsonResult(post(PAGE)));
    }

    @Test
    public void reportsStalledAndOfflineRequestsAsFailures() throws Exception {
        List<Socket> held = new CopyOnWriteArrayList<>();
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections but never answers, and held keeps them open, so
            // client requests stall until they time out.
            new Thread(() -> { try { while (true) held.add(stalled.accept()); } catch (IOException e) { } }).start();
            String url = "http://localhost:" + stalled.getLocalPort() + "/";
            FutureTask<Integer> sync = new FutureTask<>(() -> new Downloader().downloadSync(url, app.getCacheDir() + "/s_i"));
            new Thread(sync).start();
            // The stalled request ends as a failure followed by finish, and the synchronous
            // download returns 0.
            assertNull(post(url));
            assertEquals(List.of("failure", "finish"), events);
            assertEquals(0, (int) sync.get(10, TimeUnit.SECONDS));
        }

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the request fails without reaching the server.
        assertNull(post(FILES + "p.png"));
        assertEquals(List.of("failure", "finish"), events);
        Downloader.getInstance(1).downloadFile(app, FILES + "p.png", app.getCacheDir() + "/p_i", into(events));
        // Offline, downloadFile calls onSuccess with null and then onFailure.
        assertEquals(List.of("failure", "finish", "null", "failure"), events);
    }

    /** Posts a page request to url and gives the body once the handler has finished. */
    private byte[] post(String url) throws Exception {
        // A one-element array lets the anonymous handler hand the body back to this method.
        byte[][] body = new byte[1][];
        events.clear();
        HttpUtil.request(HttpUtil.POST, url, ParamsUtil.getPageInfoParams("p1"),
                new ResponseHandler(app, false) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        body[0] = responseBody;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        events.add("failure");
                    }

                    @Override
                    public void onFinish() {
                        events.add("finish");
                    }
                });
        // onFinish follows both success and failure, so waiting for it covers either outcome.
        waitFor(() -> events.contains("finish"));
        return body[0];
    }
}

/*
 * Exercises the game's static Android plug-in entry points through a launcher activity that
 * Robolectric starts with a view intent carrying a URI. start builds a fresh activity for each
 * test, because the plug-ins are static and read the current activity and its intent; pm is that
 * activity's shadow package manager, which tests fill with fake apps. Each test calls a plug-in as
 * Unity's C# would, then checks the intents it started, the files and arrays it returned, and the
 * messages logged under the Unity tag, which unityMessages collects.
 */
package jp.co.cyberagent.uchihime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.cyberagent.uchihime.Social.MailComposeViewPlugin;
import jp.co.cyberagent.uchihime.Social.SocialNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The game's plug-ins, through the launcher activity as the game starts it. */
@RunWith(RobolectricTestRunner.class)
public class UchihimePluginsTest {
    /**
     * Rebuilt before every test, so no test sees another's started intents or results.
     */
    private UchihimePlayerActivity activity;
    private ShadowPackageManager pm;

    @Before
    public void start() {
        // The field is static and outlives a test; clearing it first means the data-string
        // assertions reflect only this launch's intent.
        UchihimeActivity.url = null;
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("uchihime://open?id=7"));
        activity = Robolectric.buildActivity(UchihimePlayerActivity.class, view).setup().get();
        pm = shadowOf(activity.getPackageManager());
    }

    /**
     * Registers an activity in pkg that answers ACTION_SEND with text/plain and the DEFAULT
     * category, so share-target queries find it, then sets its label; activities[0] is this
     * activity because each test package gets only one.
     */
    private void installShareApp(String pkg, String label) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".ShareActivity");
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("text/plain");
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
        ActivityInfo info = pm.getInternalMutablePackageInfo(pkg).activities[0];
        info.nonLocalizedLabel = label;
    }

    @Test
    public void keepsUrlSchemeDataAndReplacesIntent() {
        // The data string is the URI of the launch intent built in start.
        assertEquals("uchihime://open?id=7", UchihimeActivity.getDataString());
        assertSame(activity, UchihimeActivity.getActivity());
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("uchihime://next"));
        // getIntent must return the new intent afterwards, so onNewIntent has to replace the
        // stored one rather than keep the launch intent.
        activity.onNewIntent(next);
        assertSame(next, activity.getIntent());
    }

    @Test
    public void createsExternalUserDirectory() {
        String path = UchihimeActivity.getExternalUserDirectory();
        // The directory is named after the package, and the call itself creates it, since nothing
        // else in the test does.
        assertTrue(path.endsWith("/jp.co.cyberagent.uchihime"));
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void sendsTextToOneNamedApp() throws Exception {
        // Registering the explicit component is enough for the send to resolve; no intent filter
        // is needed.
        pm.addActivityIfNotPresent(new ComponentName("com.chat", "com.chat.Send"));
        assertTrue(UchihimeActivity.launchIntentSend("com.chat", "com.chat.Send", "hello"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.chat", "com.chat.Send"), sent.getComponent());
        assertEquals("text/plain", sent.getType());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));

        // From here, starting an intent that nothing resolves throws, and launchIntentSend turns
        // that into a false return.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(UchihimeActivity.launchIntentSend("com.none", "com.none.Send", "hello"));
    }

    @Test
    public void mailsAttachmentsAndTellsUnityWhenChooserReturns() throws Exception {
        File a = new File(activity.getFilesDir(), "log.txt");
        File b = new File(activity.getFilesDir(), "shot.png");
        Files.write(a.toPath(), "log-bytes".getBytes());
        Files.write(b.toPath(), new byte[] {1, 2, 3});
        int sdk = Build.VERSION.SDK_INT;
        // Raising SDK_INT steers the plug-in onto its content-URI branch; the saved value is put
        // back right after the call so the rest of the test runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N); // content URIs from 7.0 on
        // The count argument 2 matches the length of the path array.
        MailComposeViewPlugin._MailComposeViewPlugin_Show("help@example.com", "Subject", "Body", 0,
                new String[] {a.getPath(), b.getPath()}, 2, "MailObject", "OnMail");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent mail = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The authority is the package name plus .provider, and a file under getFilesDir maps to
        // the files/ segment, so log.txt becomes files/log.txt.
        assertEquals("content://jp.co.cyberagent.uchihime.provider/files/log.txt", uris.get(0).toString());
        // Reading through the content resolver proves the provider serves each file's real bytes,
        // not just a URI.
        try (InputStream in = activity.getContentResolver().openInputStream(uris.get(0))) {
            assertEquals("log-bytes", new String(in.readAllBytes()));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(uris.get(1))) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }

        // Clearing the log leaves only the messages caused by the chooser result.
        ShadowLog.clear();
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        // A cancelled chooser result is still expected to send Sent, in the
        // object.method(argument) form.
        assertTrue(unityMessages().contains("MailObject.OnMail(Sent)"));
    }

    @Test
    public void listsShareApps() throws Exception {
        installShareApp("com.chat", "Chat");
        installShareApp("com.photo", "Photo");
        String[] list = SocialNetwork.getPackageList();
        // Each app adds three flat entries, label then package then activity class, so two apps
        // give six.
        assertEquals(6, list.length);
        assertTrue(Arrays.asList(list).containsAll(Arrays.asList(
                "Chat", "com.chat", "com.chat.ShareActivity", "Photo", "com.photo", "com.photo.ShareActivity")));
        // The order between apps is not fixed, so the test finds Chat and checks the two entries
        // that follow it.
        int chat = Arrays.asList(list).indexOf("Chat");
        assertEquals("com.chat", list[chat + 1]);
        assertEquals("com.chat.ShareActivity", list[chat + 2]);
    }

    @Test
    public void givesAppIconAsPngBytesAndFile() throws Exception {
        // An 8x6 solid red bitmap, so both size and colour can be checked after the PNG round
        // trip.
        Bitmap icon = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.chat";
        pm.installPackage(info);
        pm.setApplicationIcon("com.chat", new BitmapDrawable(activity.getResources(), icon));

        byte[] png = SocialNetwork.getApplicationIcon("com.chat");
        // Decoding the returned bytes gives back width 8 and a red pixel, which shows the icon is
        // encoded without loss.
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(8, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(1, 1));

        String path = SocialNetwork.getApplicationIcon_FilePath(activity.getCacheDir().getPath(), "com.chat");
        // The file name is the package name plus .png inside the given directory, and the file
        // holds the same bytes getApplicationIcon returns.
        assertEquals(new File(activity.getCacheDir(), "com.chat.png").getPath(), path);
        assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));

        assertNull(SocialNetwork.getApplicationIcon("com.none"));
        // An unknown package yields null for the bytes and an empty string for the path.
        assertEquals("", SocialNetwork.getApplicationIcon_FilePath(activity.getCacheDir().getPath(), "com.none"));

        // A drawable that is not a BitmapDrawable has to be drawn into a bitmap of its intrinsic
        // size, so setting 5x4 gives a decoded height of 4.
        GradientDrawable adaptive = new GradientDrawable();
        adaptive.setSize(5, 4);
        pm.setApplicationIcon("com.chat", adaptive);
        png = SocialNetwork.getApplicationIcon("com.chat");
        assertEquals(4, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
    }

    @Test
    public void sharesToLineAndAnyApp() {
        assertTrue(SocialNetwork.sendMessageLINE("hi"));
        assertEquals("line://msg/text/hi", shadowOf(activity).getNextStartedActivity().getDataString());
        // sendMessageSNS starts a generic ACTION_SEND with the text as EXTRA_TEXT and leaves the
        // choice of app to the system.
        assertTrue(SocialNetwork.sendMessageSNS("hey"));
        Intent sns = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sns.getAction());
        assertEquals("hey", sns.getStringExtra(Intent.EXTRA_TEXT));

        // Once unresolved intents throw, both senders report false instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(SocialNetwork.sendMessageLINE("hi"));
        assertFalse(SocialNetwork.sendMessageSNS("hey"));
    }

    /**
     * Joins, one per line, every message logged under the Unity tag; messages meant for Unity
     * appear there as object.method(argument).
     */
    static String unityMessages() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }
}

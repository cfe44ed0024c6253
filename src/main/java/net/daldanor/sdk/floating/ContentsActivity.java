package net.daldanor.sdk.floating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import net.daldanor.sdk.Orca;
import net.daldanor.sdk.OrcaCore;
import net.daldanor.sdk.common.DialogActivity;
import net.daldanor.sdk.http.ParamsUtil;
import net.daldanor.sdk.util.DebugTools;
import net.daldanor.sdk.util.Tools;

/**
 * Common contents site list.
 */
public class ContentsActivity extends Activity {

    private final String TAG   = "[ORCA] " + this.getClass().getSimpleName();
    private final int    MP    = LinearLayout.LayoutParams.MATCH_PARENT;

    /**
     * Set in loadSite and cleared in onDestroy; it stays null when onCreate finished early, which
     * is why onDestroy checks it.
     */
    private WebView      mWebView;

    /*
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugTools.d(TAG, "Called onCreate");

        try {
            // Set shouldResumeFlg.
            OrcaCore.getInstance().setShouldResume(2);

            // Close if the Context is lost.
            Context context = OrcaCore.getContext();
            // Finishing here skips the layout and the WebView, so mWebView stays null and
            // onDestroy has nothing to release.
            if (context == null) {
                finish();
                return;
            }

            Tools.setWindowNoTitle(this);

            // A vertical LinearLayout is the root; loadSite adds the WebView to it as its only
            // child.
            LinearLayout ll = new LinearLayout(getApplicationContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            setContentView(ll);

            // Load URL of website.
            loadSite(ll);

        } catch (Exception e) {
            // Any failure during setup, including one thrown from loadSite, closes the screen
            // instead of leaving an empty activity.
            DebugTools.e(TAG, "Got exception.", e);
            finish();
        }
    }

    /*
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        // Back closes the list at once, even when the WebView has earlier pages in its history.
        finish();
    }

    /**
     * Load URL for contents website.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadSite(LinearLayout ll) throws Exception {

        // The WebView is built on the application context, so it holds no reference to this
        // activity.
        mWebView = new WebView(getApplicationContext());
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                try {
                    DebugTools.d(TAG, "[shouldOverrideUrlLoading] = " + url);

                    // Set shouldResumeFlg.
                    OrcaCore.getInstance().setShouldResume(2);

                    // Close for the contents site.
                    if (url.startsWith ("orca://close")) {
                        finish();
                        return true;
                    // Recommend page.
                    } else if (url.startsWith("orca://showRecommendPage")) {

                        UrlQuerySanitizer qs = new UrlQuerySanitizer(url);
                        String sceneId = qs.getValue("scene");

                        OrcaCore orcaCore = OrcaCore.getInstance();
                        // A checkCache result other than 1 shows the retry dialog and closes the
                        // list instead of opening a page.
                        if (orcaCore.checkCache(sceneId) != 1) {
                            // Attemp re-init.
                            orcaCore.alertRetryDialog(DialogActivity.TYPE_RETRY);

                            // Force close for the contents site.
                            finish();
                            return true;
                        }

                        // Show common recommend page.
                        Orca.showRecommendPage(
                                sceneId,
                                orcaCore.getFloatParams().getClearInfo(),
                                orcaCore.getFloatParams().getOptionalData());

                        // With slttype 2 the list closes once the recommend page is opened; any
                        // other value leaves the list underneath it.
                        int sltType = orcaCore.getInitResponse().getResult().getSlttype();
                        if (sltType == 2) {
                            // Close for the contents site.
                            finish();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    DebugTools.e(TAG, "Got exception.", e);
                }
                return false;
            }
        });

        String url;
        // The recommend-page IDs are looked up in the cache by the requested scene IDs and sent to
        // the site list as query parameters.
        String rpIds = OrcaCore.getInstance().getRpIdsFromCache(OrcaCore.getInstance().getRequestSceneId());
        // The IDs string goes through ParamsUtil, and its toString form is appended right after
        // the '?' of the base URL.
        String params = ParamsUtil.getContentsSiteListParams(rpIds).toString();
        url  = "https://contents.vendor.example/v1/siteList?";
        url += params;

        mWebView.loadUrl (url);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // MATCH_PARENT in both directions makes the WebView fill the whole root layout.
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(MP,MP));

        ll.addView (mWebView);

        DebugTools.d(TAG, url);
    }

    /*
     * Called when contents site list is awake.
     */
    @Override
    public void onResume() {
        super.onResume();

        DebugTools.d(TAG, "Called [onResume]");

        try {
            // Close if the Context is lost.
            Context context = OrcaCore.getContext();
            // The Context can be lost while this screen is in the background, so the check from
            // onCreate is repeated on every resume.
            if (context == null) {
                // Force close.
                finish();
            }
        } catch (Exception e) {
            DebugTools.e(TAG, "Got exception", e);
        }
    }

    /*
     * Called when the activity is destroying.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mWebView != null) {

                // Remove view and destroy.
                final ViewGroup webParent = (ViewGroup)mWebView.getParent();
                // The WebView is detached from its parent before destroy(), the order the WebView
                // API expects.
                if (webParent != null) {
                    webParent.removeView(mWebView);
                }
                mWebView.stopLoading();
                mWebView.clearHistory();
                mWebView.clearCache(true);
                // Clearing the clients stops callbacks such as shouldOverrideUrlLoading from
                // reaching this finishing activity.
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.removeAllViews();
                mWebView.destroy();
            }
            mWebView = null;

        } catch (Exception e) {
            DebugTools.e(TAG, "Got exception", e);
        }
    }
}

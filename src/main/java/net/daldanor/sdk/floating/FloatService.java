/*
 * Shows a draggable floating icon in a system window and turns taps on it into SDK actions.
 * onStartCommand sizes and places the window from the page response in OrcaCore, loads the saved
 * icon image, adds the window, and attaches listeners that share mWmParams and mView. A tap sends
 * a tap_float event to the engine callback and opens the contents site list or a recommend page; a
 * drag moves the window, and a release near an edge closes it. onDestroy removes the window and
 * saves its position, which later starts reuse while the page ID is unchanged.
 */
package net.daldanor.sdk.floating;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import net.daldanor.sdk.Orca;
import net.daldanor.sdk.OrcaCore;
import net.daldanor.sdk.cocos2dx.OrcaCocos2dx;
import net.daldanor.sdk.common.DialogActivity;
import net.daldanor.sdk.entity.PageResponse;
import net.daldanor.sdk.util.DebugTools;
import net.daldanor.sdk.util.FileUtil;
import net.daldanor.sdk.util.Tools;

import org.json.JSONObject;

/**
 * Service to display Floating Icon.
 */
public class FloatService extends Service {

    private final String TAG               = "[ORCA] " + this.getClass().getSimpleName();
    private final int    MP                = RelativeLayout.LayoutParams.MATCH_PARENT;
    /**
     * Layout of the icon window; its x and y are the position that dragging changes and that is
     * saved to OrcaCore on tap and on destroy.
     */
    private WindowManager.LayoutParams mWmParams;
    /**
     * Window flags of the floating icon's window.
     */
    private final static int LAYOUT_PARAM_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    private WindowManager mWm;
    /**
     * Full screen size in pixels; getPosition and the release limits in mMetricsBoundary are
     * derived from it.
     */
    private DisplayMetrics mMetrics;
    /**
     * Root of the window currently added to the WindowManager, the same object as rl; null while
     * no window is added.
     */
    private View mView;
    private View.OnTouchListener  mViewTouchListener;
    private View.OnClickListener  mViewClickListener;
    /**
     * Set on the first tap and checked at the top of onClick, so further taps on this instance
     * return at once.
     */
    private Boolean    mIsClicked = false;
    private FloatImageView mFloatImageView;
    /**
     * Only its width and height are used, as the right and bottom release limits: the screen width
     * and height, each minus boundary.
     */
    private DisplayMetrics mMetricsBoundary;

    /**
     * Subtracted from both screen sizes in getPosition; onStartCommand sets it to 0, so the full
     * screen size is used.
     */
    private int margin;
    /**
     * Distance in pixels from each screen edge, from 15dp; at density 3 it is 45 px, so on a 1080
     * px wide screen a release at raw x below 45 or above 1035 hides the icon.
     */
    private int boundary;
    private RelativeLayout rl;

    /**
     * Screen metrics are read from the OrcaCore Context when the service object is constructed,
     * before onStartCommand runs.
     */
    public FloatService() {
        mMetrics         = Tools.getDisplayMetrics(OrcaCore.getContext());
        mMetricsBoundary = Tools.getDisplayMetrics(OrcaCore.getContext());
    }

    /*
     * Called by the system every time a client starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        DebugTools.d(TAG, "[FloatService] onStartCommand()");

        try {
            OrcaCore orcaCore = OrcaCore.getInstance();
            PageResponse pageObj = orcaCore.getPageResponse();

            // Size of Floating Icon.
            int w = pageObj.getResult().getFiw();
            int h = pageObj.getResult().getFih();
            // Icon width and height arrive in dp and are converted to pixels, so the window is
            // exactly the size of the icon.
            w = Tools.dpToPx(OrcaCore.getContext(), w);
            h = Tools.dpToPx(OrcaCore.getContext(), h);

            // Offset from screen end.
            boundary = Tools.dpToPx(OrcaCore.getContext(), 15);
            // Margin subtracted from the screen size.
            margin = 0;

            // TYPE_PRIORITY_PHONE places the icon in a system window above app windows;
            // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let keys and touches outside the icon
            // reach the app behind it, and TRANSLUCENT keeps transparent icon pixels see-through.
            mWmParams = new WindowManager.LayoutParams (
                    w,
                    h,
                    WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                    LAYOUT_PARAM_FLAGS,
                    PixelFormat.TRANSLUCENT);
            
            mWm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            
            // The saved point comes from an earlier tap or destroy and may be null if none was
            // saved yet.
            Point point = OrcaCore.getInstance().getPoint();
            
            // On a page different from the last one, the position is recalculated from fipos and
            // the page ID is stored, so later starts on the same page reuse the saved point.
            if (!OrcaCore.getInstance().getPrePageId().equals(pageObj.getResult().getPage())) {
                // Calculate position for displaying.
                point = getPosition(pageObj.getResult().getFipos(), mMetrics);
                // Preserve a page ID of current page.
                OrcaCore.getInstance().setPrePageId(pageObj.getResult().getPage());
            }
            
            // Apply the saved or calculated position.
            if (point != null) {
                // With neither a saved nor a calculated point, x and y keep their default of 0.
                mWmParams.x = point.x;
                mWmParams.y = point.y;
            }
            
            // Maximum display position.
            // (screen horizontal size minus boundary)
            mMetricsBoundary.widthPixels  = mMetrics.widthPixels - boundary;
            // (screen vertical size minus boundary)
            mMetricsBoundary.heightPixels = mMetrics.heightPixels- boundary;

            rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MP, MP);
            rl.setLayoutParams(layoutParams);

            // Path of saved image.
            String savePath = Tools.getAppRootDir(this, "/Orca/") + 
                                                  OrcaCore.getInstance().getSpApplicationDir() + 
                                                  pageObj.getResult().getPage() + "_i";

            Drawable floatIconResource = null;
            try {
                floatIconResource = FileUtil.getImageDrawable(savePath);
                if (floatIconResource == null) {
                    stopSelf();
                }
            } catch (IOException e) {
                stopSelf();
            }

            // Display Floating Icon.
            FloatImageView floatImageView = new FloatImageView(this, floatIconResource);
            // CENTER_CROP scales the image to cover the whole window and crops whatever does not
            // fit.
            floatImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            floatImageView.setLayoutParams(new ViewGroup.LayoutParams(MP, MP));
            rl.addView(floatImageView);
            // mView is assigned only after addView succeeds, so onDestroy removes only a window
            // that was actually added. A start on a running service replaces its window.
            if (mView != null) {
                mWm.removeView(mView);
                mView = null;
            }
            mWm.addView(rl, mWmParams);
            mView = rl;
            mFloatImageView = floatImageView;

            // onClickListener for floating button.
            this.mViewClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Avoid continuous call of button.
                        if (mIsClicked) {
                            return;
                        }
                        mIsClicked = true;

                        // When network error.
                        if (!Tools.isNetworkConnected(OrcaCore.getContext())) {
                            // Without a network the retry dialog replaces the normal tap action
                            // and the icon is closed.
                            DebugTools.d(TAG, "isNetworkConnected");
                            // Show alert dialog box.
                            OrcaCore.getInstance().alertRetryDialog(DialogActivity.TYPE_NO_NETWORK);
                            // Close Floating Icon.
                            stopSelf();
                            return;
                        }

                        // The event is a JSON object with type tap_float and the page ID from the
                        // stored FloatParams, for example {"type":"tap_float","page_id":"p1"}.
                        JSONObject jsonObj = new JSONObject ();
                        jsonObj.put("type", "tap_float");
                        jsonObj.put("page_id", OrcaCore.getInstance().getFloatParams().getPageId());

                        // Type 1 sends the event to Unity as an OnOrcaCallback message to the
                        // configured object, 2 hands it to the Cocos2d-x bridge, 3 only logs it,
                        // and any other value sends nothing.
                        int middlewareType = OrcaCore.getInstance().getMiddlewareType();
                        if (middlewareType == 1) {
                            DebugTools.d(TAG, "[Callback] for Unity: param=" + jsonObj.toString());

                            UnityPlayer.UnitySendMessage(OrcaCore.getInstance().getUnityCallbackObjectName(),
                                                         "OnOrcaCallback",
                                                         jsonObj.toString());
                        } else if (middlewareType == 2) {
                            DebugTools.d(TAG, "[Callback] for Cocos2d-x: param=" + jsonObj.toString());
                            OrcaCocos2dx.cocos2dxCallback(jsonObj.toString());
                        } else if (middlewareType == 3) {
                            DebugTools.d(TAG, "[Callback] for Native: param=" + jsonObj.toString());
                        }

                        // Common site list screen.
                        if (OrcaCore.getInstance().getMultiSceneFlg()) {
                            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the OrcaCore
                            // Context is not an activity.
                            Intent intent = new Intent(OrcaCore.getContext(),
                                                       ContentsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            OrcaCore.getContext().startActivity(intent);

                        // Recommend page.
                        } else {
                            // With a single scene the requested scene ID is used directly, with
                            // the same cache check that ContentsActivity performs before showing
                            // the recommend page.
                            String sceneId = OrcaCore.getInstance().getRequestSceneId();

                            // Attempt re-initialization.
                            if (OrcaCore.getInstance().checkCache(sceneId) != 1) {
                                OrcaCore.getInstance().alertRetryDialog(DialogActivity.TYPE_RETRY);
                                // Force close Floating Icon.
                                stopSelf();
                                return;
                            }

                            // Show common recommend page.
                            Orca.showRecommendPage(
                                    sceneId,
                                    OrcaCore.getInstance().getFloatParams().getClearInfo(),
                                    OrcaCore.getInstance().getFloatParams().getOptionalData());
                        }

                        // Save coordinates of Floating Icon.
                        Point point = new Point();
                        // The current window position is saved so the icon comes back at the same
                        // place on the next start for this page.
                        point.x = mWmParams.x;
                        point.y = mWmParams.y;
                        OrcaCore.getInstance().setPoint(point);
                    } catch (Exception e) {
                        DebugTools.e(TAG, "Got exception Floating Icon onClick.", e);
                    }
                }
            };

            // onTouchListener for floating button.
            this.mViewTouchListener = new View.OnTouchListener() {
                
                // Window position, raw finger position and time captured at ACTION_DOWN; each move
                // applies the finger's offset from these values.
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                private long downTime;
                    
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                        
                        case MotionEvent.ACTION_DOWN:
                            downTime = SystemClock.elapsedRealtime();
                            initialX = mWmParams.x;
                            initialY = mWmParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                            
                        case MotionEvent.ACTION_MOVE:
                            // Example: icon at x 100, finger down at raw x 500 and now at 560
                            // gives x 160, so the icon follows the finger.
                            mWmParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                            mWmParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                            // Applies the new x and y to the window immediately.
                            mWm.updateViewLayout(mView, mWmParams);
                            return true;
                            
                        case MotionEvent.ACTION_UP:
                            // Press length decides the action: under 200 ms is a click; over 800
                            // ms is a click only if the finger stayed within 20 px of its start on
                            // both axes, so a 1000 ms hold that moved 10 px clicks and one that
                            // moved 30 px does not; 200 to 800 ms takes the updateViewLocation
                            // branch.
                            long pressTime = SystemClock.elapsedRealtime();
                            // Click.
                            if ((pressTime - downTime) < 200) {
                                // Because every handled event returns true, the view never detects
                                // the click itself; performClick is what runs mViewClickListener.
                                view.performClick();
                            }

                            // Drag.
                            if ((pressTime - downTime) > 800) {
                                // Meet tap condition.
                                if (initialTouchX + 20 > event.getRawX()
                                 && initialTouchX - 20 < event.getRawX()
                                 && initialTouchY + 20 > event.getRawY()
                                 && initialTouchY - 20 < event.getRawY()) {
                                    view.performClick();
                                }
                            } else {
                                updateViewLocation();
                            }

                            // Close if its position exceeds the boundary.
                            if (    event.getRawX() > mMetricsBoundary.widthPixels
                                 || event.getRawX() < boundary
                                 || event.getRawY() > mMetricsBoundary.heightPixels
                                 || event.getRawY() < boundary) {

                                // Animation for hide the Floating Icon.
                                hideFloatAnimation();
                            }
                            // DOWN, MOVE and UP are all consumed; any other action falls through
                            // to return false.
                            return true;
                            
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        DebugTools.e(TAG, "Got exception onTouch()", e);
                        // An error while handling a touch stops the whole service, which removes
                        // the icon.
                        stopSelf();
                    }
                    return false;
                }
                
                private void hideFloatAnimation() {
                    // Y scales from 1 to 0 while X stays at 1, pivoting on the icon's center, so
                    // the icon collapses to a horizontal line over 500 ms before the service
                    // stops.
                    ScaleAnimation anime = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, // x
                                                                          Animation.RELATIVE_TO_SELF, 0.5f);// y
                    anime.setDuration(500);
                    anime.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // None.
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // None.
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Close Floating Icon.
                            stopSelf();
                        }
                    });
                    // Only the image view animates; the window keeps its size until onDestroy
                    // removes it.
                    mFloatImageView.startAnimation(anime);
                }

                private void updateViewLocation() {
                }

            };

            // rl gets the click listener, which the touch listener invokes through performClick.
            rl.setOnClickListener(mViewClickListener);   // For onClick.

            mView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    DebugTools.d(TAG, "onClickListener()");
                    return false;
                }
            });
            // mView is rl, so this call replaces the listener set just above, and this one handles
            // both drag and tap.
            rl.setOnTouchListener(mViewTouchListener); // For drag or tap.
        
        } catch (Exception e) {
            DebugTools.e(TAG, "Got exception onStartCommand()", e);
            e.printStackTrace();
            stopSelf();
        }
        
        // A failed setup stops the service. After a kill, the system recreates the service and
        // calls this again with a null intent.
        return START_STICKY;
    }

    /**
     * Calculate position for displaying.
     * @return Coordinates for display position.
     */
    private Point getPosition(int fipos, DisplayMetrics metrics) throws Exception {
        // Each fipos yields an offset made from half the screen size and its negative; for a 1080
        // x 1920 screen, case 0 gives (540, -960), case 5 gives (0, 0) and case 9 gives (540,
        // 960). Odd sizes round down in the division, so a width of 1081 gives 540, and 540 - 1081
        // = -541.
        Point point = new Point();
        
        // Screen horizontal size.
        int windowWidth = mMetrics.widthPixels - margin;
        // Screen vertical size.
        int windowHeight = mMetrics.heightPixels - margin;
        
        switch (fipos) {
        // Cases 0 and 3 and the default all produce the same point.
        case 0:
            point.x = 0 + windowWidth / 2;
            point.y = 0 + windowHeight / 2 - windowHeight;
            break;
        case 1:
            point.x = 0 + windowWidth / 2 - windowWidth;
            point.y = 0 + windowHeight / 2 - windowHeight;
            break;
        case 2:
            point.x = 0;
            point.y = 0 + windowHeight / 2 - windowHeight;
            break;
        case 3:
            point.x = 0 + windowWidth / 2;
            point.y = 0 + windowHeight / 2 - windowHeight;          
            break;
        case 4:
            point.x = 0 + windowWidth / 2 - windowWidth;
            point.y = 0;
            break;
        case 5:
            point.x = 0;
            point.y = 0;
            break;
        // Only x is set here; y keeps the 0 that a new Point starts with.
        case 6:
            point.x = 0 + windowWidth / 2;
            break;
        case 7:
            point.x = 0 + windowWidth / 2 - windowWidth;
            point.y = 0 + windowHeight / 2;
            break;
        case 8:
            point.x = 0;
            point.y = 0 + windowHeight / 2;
            break;
        case 9:
            point.x = 0 + windowWidth / 2;
            point.y = 0 + windowHeight / 2;
            break;
        default:
            // Position at top right.
            point.x = 0 + windowWidth / 2;
            point.y = 0 + windowHeight / 2 - windowHeight;          
        }

        return point;
    }

    /*
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DebugTools.d(TAG, "onCreate()");
    }

    /*
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugTools.d(TAG, "onDestroy()");

        // The saved point is the one that later starts reuse as long as the page ID has not
        // changed.
        if (mWm != null && mView != null) {
            mWm.removeView(mView);

        	// Save coordinates of Floating Icon.
        	Point point = new Point();
            point.x = mWmParams.x;
            point.y = mWmParams.y;
            OrcaCore.getInstance().setPoint(point);
        }
    }

    /**
     * Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * Callback for Cocos2d-x.
     */
    private static native void cocos2dxCallback(int number);

}

/*
 * Runs an Android SDK core as one process-wide object whose state lives almost entirely in static
 * fields shared by every caller. configure saves the client and application ids, clears stay-time
 * records, cached files and the scene cache, then on a worker thread resolves an install id
 * ("xuniq") and the advertising id before sendInit, whose response sets
 * Constants.IS_SET_CONFIGURE. Most public calls check that flag first. getRecommendPage fills
 * sOrcaCoreMap through sendSceneInfo, and showRecommendPage and the tracking senders read rp,
 * site, creative and video from that map. The float-icon path chains sendPageInfo,
 * getRecommendPage and startService, while pause and resume stop and restart that service through
 * shouldResume.
 */
package net.daldanor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.UUID;

import net.daldanor.sdk.common.DialogActivity;
import net.daldanor.sdk.entity.ContentsPathInfo;
import net.daldanor.sdk.entity.EventInfo;
import net.daldanor.sdk.entity.InitInfo;
import net.daldanor.sdk.entity.InitResponse;
import net.daldanor.sdk.entity.PageInfo;
import net.daldanor.sdk.entity.PageResponse;
import net.daldanor.sdk.entity.SceneInfo;
import net.daldanor.sdk.entity.SceneInfoResponse;
import net.daldanor.sdk.floating.FloatParams;
import net.daldanor.sdk.floating.FloatService;
import net.daldanor.sdk.http.Downloader;
import net.daldanor.sdk.http.HttpUtil;
import net.daldanor.sdk.http.ParamsUtil;
import net.daldanor.sdk.http.ResponseHandler;
import net.daldanor.sdk.util.AdvertisingId;
import net.daldanor.sdk.util.Constants;
import net.daldanor.sdk.util.DebugTools;
import net.daldanor.sdk.util.FileUtil;
import net.daldanor.sdk.util.Tools;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton: the private constructor runs once at class load, and since every field but TAG
 * and getRpListener is static, all callers share one set of state.
 */
public class OrcaCore {
	/**
	 * Recommend page listener
	 */
	public interface GetRpListener {
		/**
		 * Called by sendSceneInfo after an errorCode "0" response has been merged into the cache,
		 * and by sendPageInfo after the icon download returned HTTP 200.
		 */
		void onSuccess();
		/**
		 * Called on a non-"0" errorCode or when the response JSON cannot be parsed.
		 */
		void onFailure();
		/**
		 * Called by getRecommendPage only when no scene needed a request and at least one
		 * requested scene had a fresh cache entry.
		 */
		void onCache();
	}

	/**
	 * Orca callback listener
	 */
	public interface onOrcaListener {
		void onOrcaCallback();
	}

	private final String TAG = "[ORCA] " + getClass().getSimpleName();
	private static final OrcaCore sOrcaCore = new OrcaCore();
	/** Context */
	private static Context mContext = null;

	/**
	 * Starts empty and changes only through setPrePageId.
	 */
	private static String sPrePageId = "";
	/** Current SceneId */
	private static String sCurrentSceneId;
	/**
	 * Scene id to SceneInfo cache, filled by sendSceneInfo. Keys are ids with spaces removed.
	 * Expired entries stay in the map; isNeed2Update and checkCache treat them as missing.
	 * configure replaces the whole map.
	 */
	private static HashMap<String, SceneInfo> sOrcaCoreMap = new HashMap<String, SceneInfo>();
	/** InitInfo */
	private static InitResponse mInitResponse = new InitResponse();
	/** PageInfo */
	private static PageResponse mPageResponse = new PageResponse();
	/** SceneInfo */
	private static SceneInfoResponse mSceneResponse = new SceneInfoResponse();
	/** FloatParams */
	private static FloatParams mFloatParams = new FloatParams();
	/** FloatIcon Intent */
	private static Intent mFloatingIntent;
	/** Event Flag */
	private static int shouldResume;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private static Point point;
	/**
	 * Holds the raw sceneIds of the last showFloatIcon call, set even when configure has not
	 * completed.
	 */
	private static String mRequestSceneIds;
	/**
	 * True when the last getRecommendPage call named more than one scene id, counted before any
	 * cache filtering.
	 */
	private static Boolean multiSceneFlg = false;

	private static String unityCallbackObjectName;
	private static int middlewareType;

	/**
	 * Constructor
	 */
	private OrcaCore(){
		// Runs exactly once, while sOrcaCore is initialised.
		DebugTools.d(TAG, "Called OrcaCore Constructor");
	}

	public static OrcaCore getInstance() {
		return sOrcaCore;
	}

	public static Context getContext() {
		return mContext;
	}

	public InitResponse getInitResponse() {
		return mInitResponse;
	}

	public PageResponse getPageResponse() {
		return mPageResponse;
	}

	public FloatParams getFloatParams() {
		return mFloatParams;
	}

	public HashMap<String, SceneInfo> getOrcaCoreMap() {
		return sOrcaCoreMap;
	}

	public String getCurrentSceneId() {
		return sCurrentSceneId;
	}

	public String getPrePageId() {
		return sPrePageId;
	}

	public void setPrePageId(String pageId) {
		sPrePageId = pageId;
	}

	public void setShouldResume(int resume) {
		shouldResume = resume;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point p) {
		point = p;
	}
	public String getRequestSceneId() {
		return mRequestSceneIds;
	}

	public Boolean getMultiSceneFlg() {
		return multiSceneFlg;
	}

	public String getUnityCallbackObjectName() {
		return unityCallbackObjectName;
	}

	public void setUnityCallbackObjectName(String unityCallbackObjectName) {
		OrcaCore.unityCallbackObjectName = unityCallbackObjectName;
	}

	public int getMiddlewareType() {
		return middlewareType;
	}

	public void setMiddlewareType(int middlewareType) {
		OrcaCore.middlewareType = middlewareType;
	}

	/**
	 * Joins the cached rp values of the listed scenes with '|', skipping scenes that are absent,
	 * without checking expiry. Example: "a | b|c" with a and c cached gives "rpA|rpC". A null
	 * argument throws on replace.
	 */
	public String getRpIdsFromCache(String sceneIds) {
		String rpIds = "";
		// Both the ASCII space and the full-width space are stripped before splitting, and
		// StringTokenizer skips empty tokens, so "a||b" yields two ids.
		StringTokenizer st = new StringTokenizer(sceneIds.replace(" ", "").replace("　", ""), "|");
		while (st.hasMoreTokens()) {
			String sceneId = st.nextToken();
			if (sOrcaCoreMap.containsKey(sceneId)) {
				SceneInfo sceneObj = sOrcaCoreMap.get(sceneId);
				// The separator goes only between entries, so a single hit yields no '|'.
				if (!TextUtils.isEmpty(rpIds)) {
					rpIds += "|";
				}
				rpIds += sceneObj.getRp();
			}
		}
		return rpIds;
	}

	/**
	 * configure（Basic setting）
	 *
	 * @param context
	 * @param clientId
	 * @param applicationId
	 * @param initType
	 * @throws Exception
	 */
	public void configure(Context context, final String clientId, final String applicationId, final Integer initType) throws Exception {
		// Configure is the only path that sets the init flag, and only indirectly through
		// sendInit. With a null context it only logs. Offline it saves the ids and returns, so a
		// later resume can call configure again with them.
		Log.d(TAG, "[configure]");
		if (context == null) {
			Log.d(TAG, "context is null");
		} else {
			// The application context is kept rather than the caller's context, because the static
			// field outlives any activity.
			OrcaCore.mContext = context.getApplicationContext();
			// Preferences must be initialised before the puts below and before anything else reads
			// them.
			OrcaPreference.initPreferences(context);
			OrcaPreference.putString("clientid",	clientId);
			OrcaPreference.putString("appid", applicationId);
			OrcaPreference.putString("pageid", "");

			// Being offline skips init, but the ids above are already saved for resume to reuse.
			if (!Tools.isNetworkConnected(context)) {
				Log.d(TAG, "its not connected to any network");
			} else if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(applicationId)) {
				// The check only runs when a network is connected, and the empty ids have already
				// been saved by then.
				throw new Exception("parameter error: " + "clientId, applicationId is null or empty");
			} else {
				// A new tracking session id is created on each configure that passes the checks.
				setSpTrackingSessionId();
				// eventinfo、eventinfo_valueを削除
				OrcaPreference.remove("eventinfo");
				// Drops any running stay-time measurement, so a timer interrupted before configure
				// is not reported later.
				OrcaPreference.remove("eventinfo_value");
				// Deletes the per-application folder (root + "/Orca/" + appid + "/"), which holds
				// the downloaded icons named "<page>_i".
				String path = Tools.getAppRootDir(mContext.getApplicationContext(), "/Orca/") + getSpApplicationDir();
				FileUtil.del(path);

				// A new map drops every cached scene, so the next getRecommendPage requests all of
				// them.
				sOrcaCoreMap = new HashMap<String, SceneInfo>();

				// Both branches work on a worker thread because getXuniq may sleep up to about ten
				// seconds and the advertising-id lookup blocks.
				if (!AdvertisingId.isSupportedEnv()) {
					// Advertising ID is not available
					new Thread(new Runnable() {
						@Override
						public void run() {
							getXuniq();
							OrcaPreference.putString("adid", "");
							OrcaPreference.putString("adiddis", "0");
							try {
								// sendInit is attempted only when the OrcaPreference.isString
								// check on the stored xuniq passes.
								if (OrcaPreference.isString("xuniq", "")) {
									sendInit(initType);
								}
							} catch (Exception e) {
								DebugTools.e(TAG, "Got exception sendInit.", e);
							}
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							getXuniq();
							String adid = "";
							String adidDisable = "0";
							try {
								// With limit-ad-tracking on, the id is blanked and adiddis becomes
								// "1". Any caught exception leaves adid "" and adiddis "0".
								adid = AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
								boolean enable = AdvertisingIdClient.getAdvertisingIdInfo(mContext).isLimitAdTrackingEnabled();
								if (enable) {
									adid = "";
									adidDisable = "1";
								} else {
									adidDisable = "0";
								}
							} catch (IllegalStateException e) {
								DebugTools.e(TAG, "Got IllegalStateException.", e);
							} catch (GooglePlayServicesRepairableException e) {
								DebugTools.e(TAG, "Got GooglePlayServicesRepairableException.", e);
							} catch (IOException e) {
								DebugTools.e(TAG, "Got IOException.", e);
							} catch (GooglePlayServicesNotAvailableException e) {
								DebugTools.e(TAG, "Got GooglePlayServicesNotAvailableException.", e);
							} finally {
								// The finally block stores the ad values and attempts init whether
								// or not the lookup failed.
								OrcaPreference.putString("adid", adid);
								OrcaPreference.putString("adiddis", adidDisable);
								try {
									if (OrcaPreference.isString("xuniq", "")) {
										sendInit(initType);
									}
								} catch (Exception e) {
									DebugTools.e(TAG, "Got exception sendInit.", e);
								}
							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Get Recommend Page
	 *
	 * @param sceneIds
	 * @param getRpListener
	 */
	public void getRecommendPage(String sceneIds, String userLevel, String userExperience, String userCharacter, GetRpListener getRpListener) throws Exception {
		// Needs configure to have completed. Silently returns if not configured or if sceneIds is
		// empty. The three user values must be non-null, because URLEncoder.encode throws on null.
		DebugTools.d(TAG, "[getRecommendPage] sceneIds=" + sceneIds);
		if (!Constants.IS_SET_CONFIGURE) {
			DebugTools.d(TAG, "configure has not been Called");
		} else if (TextUtils.isEmpty(sceneIds)) {
			DebugTools.d(TAG, "parameter error: sceneId is null or empty");
		} else {
			// Encoding comes first, so the 128 limit below counts encoded characters. For example,
			// a multibyte character becomes nine characters of the form %XX%XX%XX.
			String userLevel_utf8 = URLEncoder.encode(userLevel, "utf-8");
			String userExperience_utf8 = URLEncoder.encode(userExperience, "utf-8");
			String userCharacter_utf8 = URLEncoder.encode(userCharacter, "utf-8");

			// A cut escape ("%E" of "%E3") is dropped too.
			if (userLevel_utf8.length() > 128) {
				// Example: if the cut leaves "...%" (one trailing char), the regex removes it and
				// 127 characters remain. A complete "%E3" at the end has two characters after '%'
				// and is kept.
				userLevel_utf8 = userLevel_utf8.substring(0, 128).replaceAll("%.?$", "");
			}
			if (userExperience_utf8.length() > 128) {
				userExperience_utf8 = userExperience_utf8.substring(0, 128).replaceAll("%.?$", "");
			}
			if (userCharacter_utf8.length() > 128) {
				userCharacter_utf8 = userCharacter_utf8.substring(0, 128).replaceAll("%.?$", "");
			}

			Boolean isCache = false;
			String requestSceneIds = "";
			StringTokenizer st = new StringTokenizer(sceneIds.replace(" ", "").replace("　", ""), "|");
			// Counts tokens before the cache filter, so "a|b" sets the flag even when both scenes
			// are cached.
			if (st.countTokens() > 1) {
				multiSceneFlg = true;
			} else {
				multiSceneFlg = false;
			}

			while (st.hasMoreTokens()) {
				String sceneId = st.nextToken();
				// キャッシュの存在確認
				if (isNeed2Update(sceneId)) {
					// キャッシュが存在しないシーンIDの連結
					if (!TextUtils.isEmpty(requestSceneIds)) {
						requestSceneIds += "|";
					}
					// Example: "s1|s2|s3" with only s2 fresh gives "s1|s3" and isCache true. The
					// request fires and onCache is not called, so the listener hears only
					// onSuccess or onFailure.
					requestSceneIds += sceneId;
				} else {
					isCache = true;
				}
			}
			if (!TextUtils.isEmpty(requestSceneIds)) {
				sendSceneInfo(requestSceneIds, userLevel_utf8, userExperience_utf8, userCharacter_utf8, getRpListener);
			} else if (isCache) {
				if (getRpListener != null) {
					getRpListener.onCache();
				}
			}
		}
	}

	/**
	 * Returns 3 when not configured or when Tools.isSupportedJSI() is false, otherwise
	 * checkCache's 1 or 2.
	 */
	public int checkRecommendPage(String sceneId) throws Exception {
		int checkCacheCode = 3;
		DebugTools.d(TAG, "[checkRecommendPage] sceneId = " + sceneId);
		if (!Constants.IS_SET_CONFIGURE) {
			DebugTools.d(TAG, "configure has not been Called");
		} else if (!Tools.isSupportedJSI()) {
			DebugTools.d(TAG, "parameter error: sceneId is null or empty");
		} else {
			checkCacheCode = checkCache(sceneId);
		}
		return checkCacheCode;
	}


	/**
	 * Returns 1 when the scene is cached and Tools.expirationCheck accepts its expire value, and 2
	 * otherwise. It does not look at IS_SET_CONFIGURE.
	 */
	public int checkCache(String sceneId) throws Exception {
		// キャッシュ情報が取れるかチェック
		int checkCacheCode = 2;
		if (sOrcaCoreMap.containsKey(sceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sceneId);
			if (Tools.expirationCheck(sceneObj.getExpire())) {
				checkCacheCode = 1;
			} else {
				DebugTools.d(TAG, "expire over time");
			}
		} else {
			DebugTools.d(TAG, "scene-cache is empty");
		}
		return checkCacheCode;
	}


	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because mContext is an application context, not an
	 * activity.
	 */
	public void alertRetryDialog(int type) throws Exception {
		Intent intent = new Intent(mContext, DialogActivity.class);
		intent.putExtra(DialogActivity.class.getSimpleName(), type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Show Recommend Page
	 *
	 * @param sceneId
	 * @return
	 */
	public Boolean showRecommendPage(String sceneId, int clearInfo, String optionalData) throws Exception {
		// Returns true once sendShow has been attempted, even if it threw. When the scene is not
		// cached, a DialogActivity of TYPE_NOT_LOADED is started and the method returns false.
		Boolean isSuccess = false;
		DebugTools.d(TAG, "[showRecommendPage] sceneId = " + sceneId);
		if (!Constants.IS_SET_CONFIGURE) {
			DebugTools.d(TAG, "configure has not been Called");
		} else if (!Tools.isNetworkConnected(mContext)) {
			DebugTools.d(TAG, "its not connected to any network");
		} else if (TextUtils.isEmpty(sceneId)) {
			DebugTools.d(TAG, "isEmpty");
		} else if (!sOrcaCoreMap.containsKey(sceneId)) {
			DebugTools.d(TAG, "HashMap is null.");
			Intent intent = new Intent(mContext, DialogActivity.class);
			intent.putExtra(DialogActivity.class.getSimpleName(), DialogActivity.TYPE_NOT_LOADED);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else {
			// The later calls that take no scene id read this value: getSceneInfoFromHashMap,
			// writeSD2ReviewHistory, sendVideoTracking and sendEvalution.
			sCurrentSceneId = sceneId;
			// Same file that writeSD2ReviewHistory appends to.
			ContentsPathInfo.setReviewHistoryPath(Tools.getAppRootDir(mContext, "/Orca/") + getSpApplicationId() + ".his");
			String optionalData_utf8 = "";
			if (!TextUtils.isEmpty(optionalData)) {
				// Null or empty optional data is sent as "".
				optionalData_utf8 = URLEncoder.encode(optionalData, "utf-8");
			}

			try {
				// Exceptions thrown while building the request, such as a non-numeric creative in
				// sendShow, are logged here and do not change the return value.
				sendShow(sceneId, clearInfo, optionalData_utf8);
			} catch (Exception e) {
				DebugTools.e(TAG, "Got exception sendShow.", e);
			}
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * Show Recommend Float Icon
	 *
	 * @param pageId, sceneIds
	 * @throws Exception
	 */
	public void showFloatIcon(final String pageId, final String sceneIds, final String userLevel, final String userExperience, final String userCharacter, final String optionalData) throws Exception {
		// The scene ids are recorded and the pending resume is cleared before the configure check,
		// so even an unconfigured call cancels a resume restart.
		DebugTools.d(TAG, "[showFloatIcon] pageId = " + pageId + ":sceneId = " + sceneIds);
		mRequestSceneIds = sceneIds;

		// Is Resume frag invalidate.
		shouldResume = 0;

		if (!Constants.IS_SET_CONFIGURE) {
			DebugTools.d(TAG, "configure has not been Called");
		} else {
			// bmode defaults to 3 until sendInit stores the server value, and only 2 or 3 allow
			// the icon.
			int bmode = OrcaPreference.getInt("bmode", 3);
			if (bmode == 2 || bmode == 3) {
				Boolean isFloatService = Tools.isServiceRunning(mContext, FloatService.class);
				if (isFloatService) {
					// サービスが存在している場合、一度Floatを破棄して改めて呼び出す（入力パラメータが変わっている場合のため）
					DebugTools.d(TAG, "Hide Float Icon");
					// A running service is stopped first, so a new icon with changed parameters
					// replaces the old one rather than staying beside it.
					mContext.stopService(mFloatingIntent);
				}

				// パラメータエラー時はIntentをnullにして次のイベントで何もしない
				if (TextUtils.isEmpty(pageId) || TextUtils.isEmpty(sceneIds)) {
					// A null intent makes pause and resume skip the service entirely.
					mFloatingIntent = null;
				} else {
					mFloatingIntent = new Intent(mContext.getApplicationContext(), FloatService.class);

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// The static lock serialises concurrent calls while they fill the
							// shared mFloatParams and issue the page request. The HTTP callbacks
							// run later, outside the lock.
							synchronized (lock) {
								try {
									mFloatParams.setAll(pageId, sceneIds, userLevel, userExperience, userCharacter, optionalData);
									showFloatIcon(mFloatParams);
								} catch (Exception e) {
									DebugTools.e(TAG, "Got Exception Show Float Icon", e);
									e.printStackTrace();
								}
							}
						}
					});
					t.start();
				}
			} else {
				DebugTools.d(TAG, "can not execute. button mode is built-in");
			}
		}
	}

	/**
	 * Instance listener, only stored and returned through setGetRpListener and getSceneListener.
	 */
	private GetRpListener getRpListener;

	private static Object lock = new Object();

	/**
	 * Show Recommend Float Icon From FloatSevice
	 * @param floatParams
	 * @throws Exception
	 */
	public void showFloatIcon(final FloatParams floatParams) throws Exception {
		// Chain: page info → store pageid → getRecommendPage → startService on either success or
		// cache. If init has not set the flag, getRecommendPage returns without any callback and
		// the icon never starts.
		sendPageInfo(floatParams.getPageId(), new GetRpListener() {

			@Override
			public void onSuccess() {
				try {
					// pageid is saved only after the page-info request succeeded.
					OrcaPreference.putString("pageid", floatParams.getPageId());
					getRecommendPage(floatParams.getSceneIds(), floatParams.getUserLevel(), floatParams.getUserExperience(), floatParams.getUserCharacter(), new GetRpListener() {
						public void onSuccess() {
							DebugTools.d(TAG, "[onSuccess] Show Float Icon");
							startService();
						}
						public void onFailure() {}
						public void onCache() {
							DebugTools.d(TAG, "[onCache] Show Float Icon");
							startService();
						}
					});
				} catch (Exception e) {
					DebugTools.e(TAG, "Got Exception Show Float Icon");
				}
			}
			@Override
			public void onFailure() {
				DebugTools.d(TAG, "[onFailure] Show Float Icon");
			}
			@Override
			public void onCache() {}
		});
	}

	/**
	 * Starts the service with the intent built by the String overload of showFloatIcon, and does
	 * nothing if the service is already running.
	 */
	public void startService() {
		Boolean isFloatService = Tools.isServiceRunning(mContext, FloatService.class);
		if (!isFloatService) {
			mContext.startService(mFloatingIntent);
		}
	}

	/**
	 * Send ReviewPageStayTime
	 *
	 * @param sceneId
	 * @param eventType
	 * @throws Exception
	 */
	public void sendReviewPageStayTime(String sceneId, int eventType) throws Exception {
		// Two preferences track stay time. "eventinfo" holds the start in ms of the running
		// interval, and "eventinfo_value" holds the ms added up from earlier intervals. sendShow
		// sets the first.
		if (!Constants.IS_SET_CONFIGURE) {
			DebugTools.d(TAG, "configure has not been Called");
		} else if (TextUtils.isEmpty(sceneId)) {
			DebugTools.d(TAG, "parameter error: sceneId is null or empty");
		} else {
			long startTime = OrcaPreference.getLong("eventinfo", 0);
			long beforeStayTime = OrcaPreference.getLong("eventinfo_value", 0);
			long currentTime = System.currentTimeMillis();

			// Example: show at 1000, eventType 2 at 6000 stores 5000. Type 3 at 20000 restarts the
			// interval at 20000. Type 4 at 23500 gives (23500−20000+5000)/1000 = 8 seconds.
			if (eventType == 2) {
				// 計測中であれば経過時間を加算して保存
				if (startTime != 0) {
					OrcaPreference.putLong("eventinfo_value", currentTime - startTime + beforeStayTime);
				}
			} else if (eventType == 3) {
				// 経過時間が保存されていれば計測を再開
				if (beforeStayTime != 0) {
					OrcaPreference.putLong("eventinfo", currentTime);
				}
			} else if (eventType == 4) {
				if (startTime != 0) {
					// 秒数に変換
					long stayTime = (currentTime - startTime + beforeStayTime) / 1000;
					// eventinfo削除
					OrcaPreference.remove("eventinfo");
					OrcaPreference.remove("eventinfo_value");
					if (stayTime > 0) {
						try {
							sendEvent(sceneId, String.valueOf(stayTime));
						} catch (Exception e) {
							DebugTools.e(TAG, "Got exception sendEvent.", e);
						}
					}
				}
			}
		}
	}

	public GetRpListener getSceneListener() {
		return getRpListener;
	}

	public void setGetRpListener(GetRpListener getRpListener) {
		this.getRpListener = getRpListener;
	}

	/**
	 * shouldResume is set to 1 even when no icon intent exists, so the next resume still runs
	 * sendInit(2).
	 */
	public void pause() throws Exception {
		DebugTools.d(TAG, "Called OrcaCore pause");
		try {
			if (mFloatingIntent != null && mContext != null) {
				Boolean isFloatService = Tools.isServiceRunning(mContext, FloatService.class);
				if (isFloatService) {
					mContext.stopService(mFloatingIntent);
				}
			}
			shouldResume = 1;
		} catch (Exception e) {
			DebugTools.e(TAG, "Got exception onPause", e);
		}
	}

	/**
	 * Acts only when shouldResume is 1 or 2. If not configured, it calls configure again with the
	 * stored ids and initType 1 and leaves shouldResume as is, so the next resume retries. Value 1
	 * also runs sendInit(2), while value 2 skips init.
	 */
	public void resume() throws Exception {
		DebugTools.d(TAG, "Called OrcaCore resume");
		try {
			if (shouldResume == 1 || shouldResume == 2) {
				if (!Constants.IS_SET_CONFIGURE) {
					// Resume時にConfigure() をコールする
					configure(mContext, getSpClientId(), getSpApplicationId(), 1);
				} else {
					if (shouldResume == 1) {
						sendInit(2);
					}
					if (mFloatingIntent != null && mContext != null) {
						Boolean isFloatService = Tools.isServiceRunning(mContext, FloatService.class);
						if (isFloatService) {
							mContext.stopService(mFloatingIntent);
						}
						// Stopping and then starting restarts the service even if it was already
						// running. shouldResume returns to 0 only when an intent and a context
						// exist.
						mContext.startService(mFloatingIntent);
						shouldResume = 0;
					}
				}
			}
		} catch (Exception e) {
			DebugTools.e(TAG, "Got exception onResume", e);
		}
	}

	/**
	 * Is Cache
	 *
	 * @param sceneId
	 * @return
	 */
	private Boolean isNeed2Update(String sceneId) {
		// The inverse of checkCache returning 1: true when the scene is missing or expirationCheck
		// rejects its expire value.
		if (sOrcaCoreMap.containsKey(sceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sceneId);
			if (Tools.expirationCheck(sceneObj.getExpire())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Set TrackingSessionId To SharedPreferences
	 */
	@SuppressLint("SimpleDateFormat")
	private void setSpTrackingSessionId() {
		// The input is a 14-digit timestamp in seconds plus an integer from 0 to 99, since
		// Math.random() is below 1. Two configures in the same second share the input one time in
		// a hundred.
		String trackingSessionId = Tools.Md5(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())  + (int)(Math.random() * 100));
		OrcaPreference.putString("trackid", trackingSessionId);
	}

	/**
	 * Get ClientId From SharedPreferences
	 * @return ClientId
	 */
	private String getSpClientId() {
		// Both id getters return "" when configure never stored a value.
		return OrcaPreference.getString("clientid", "");
	}

	/**
	 * Get ApplicationId From SharedPreferences
	 * @return ApplicationId
	 */
	private String getSpApplicationId() {
		return OrcaPreference.getString("appid", "");
	}

	/**
	 * Get ApplicationDir From SharedPreferences
	 *
	 * @return getAppDir
	 */
	public String getSpApplicationDir() {
		// Example: appid "abc" gives "abc/", the folder that configure deletes and that
		// sendPageInfo downloads into.
		return getSpApplicationId() + "/";
	}

	/**
	 * Finds the install id in this order. First, an existing id file, whose folder and name can be
	 * overridden by meta-data keys, is read. Second, when the meta-data app id is non-zero and the
	 * isString check fails, that file is polled up to 10 times one second apart. Otherwise, the id
	 * is read from the SDK's own file, or "orca-" + a random UUID is created and written there.
	 */
	private void getXuniq() {
		try {
			String directoryName = mContext.getPackageName();
			String fileName = "__FOX_XUNIQ__";
			int foxAppId = 0;

			ApplicationInfo appliInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);

			if (appliInfo.metaData != null) {
				String idDir = appliInfo.metaData.getString("APPADFORCE_ID_DIR");
				if (!TextUtils.isEmpty(idDir)) {
					directoryName = idDir;
				}

				String idFile = appliInfo.metaData.getString("APPADFORCE_ID_FILE");
				if (!TextUtils.isEmpty(idFile)) {
					fileName = idFile;
				}

				// Bundle.getInt returns 0 when the key is absent, which selects the final branch.
				foxAppId = appliInfo.metaData.getInt("APPADFORCE_APP_ID");
			}

			String xuniqPath = Tools.getAppRootDirWithFile(mContext, directoryName, fileName);
			String xuniq = "";

			// FOXの場合で、xuniqファイルが存在する場合
			if (FileUtil.isFileExist(xuniqPath)) {
				// FOXからxuniqを取得
				xuniq = FileUtil.getXuniqFromFOX(xuniqPath);
			} else if (foxAppId != 0) {
				// FOXの場合で、xuniqファイルが存在しない場合
				if (!OrcaPreference.isString("xuniq", "")) {
					for (int i = 0; i < 10; i++) {
						// xuniqの存在チェック
						if (FileUtil.isFileExist(xuniqPath)) {
							xuniq = FileUtil.getXuniqFromFOX(xuniqPath);
							DebugTools.d(TAG, "\"__FOX_XUNIQ__\" file is ready!");
							break;
						} else {
							DebugTools.d(TAG, "Waiting for \"__FOX_XUNIQ__\" file to generate...");
							Thread.sleep(1000); // 1sec
						}
					}
				}
			} else {
				// FOX以外の場合：保存済みのxuniqを読み込み、存在しなければ新規に発行して保存
				xuniqPath = Tools.getAppRootDir(mContext, "/Orca/") + getSpApplicationId() + "__ORCA_XUNIQ__";
				xuniq = FileUtil.readLineSdFile(xuniqPath);
				if (TextUtils.isEmpty(xuniq)) {
					xuniq = "orca-" + UUID.randomUUID().toString();
					FileUtil.write2SDFromBytes(xuniqPath, xuniq.getBytes());
				}
			}
			// The result of whichever branch ran is stored, including "" when polling never saw
			// the file.
			setXuniq(xuniq);

		} catch (Exception e) {
			// A missing package, an I/O error or an interrupted sleep is logged, and the stored
			// xuniq is left unchanged.
			DebugTools.e(TAG, "Got exception xuniq.", e);
		}
	}

	/**
	 * Checks that the given path lies inside the given directory
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		// Canonical paths resolve ".." and symbolic links before the comparison. Example: a base
		// of ".../Orca/abc/" with page "../x" resolves outside the base and returns false.
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Requiring the separator stops a sibling like "/a/bc" from matching base "/a/b", and
			// makes the base itself count as outside.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Set Xuniq To SharedPreferences
	 * @param xuniq
	 */
	private void setXuniq(String xuniq) {
		OrcaPreference.putString("xuniq", xuniq);
	}

	/**
	 * Get Creative Type From HashMap
	 *
	 * @param sceneId, key
	 * @return value
	 */
	public String getCreativeTypeFromHashMap(String sceneId, String key) {
		// Returns the creative of the cached scene, or "" when the scene is not cached.
		String value = "";
		if (sOrcaCoreMap.containsKey(sceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sceneId);
			value = sceneObj.getCreative();
		}
		return value;
	}

	/**
	 * Get SceneInfo From HashMap
	 *
	 * @param key
	 * @return value
	 */
	public String getSceneInfoFromHashMap(String key) {
		String value = "";
		// Reads the scene last chosen by showRecommendPage. An unknown key, or no current scene,
		// returns "".
		if (sOrcaCoreMap.containsKey(sCurrentSceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sCurrentSceneId);
			if (key.equals("scene")) {
				value = sceneObj.getScene();
			} else if (key.equals("rp")) {
				value = sceneObj.getRp();
			} else if (key.equals("creative")) {
				value = sceneObj.getCreative();
			} else if (key.equals("site")) {
				value = sceneObj.getSite();
			} else if (key.equals("hcontents")) {
				value = sceneObj.getHcontents();
			} else if (key.equals("vcontents")) {
				value = sceneObj.getVcontents();
			} else if (key.equals("scontents")) {
				value = sceneObj.getScontents();
			} else if (key.equals("review")) {
				value = sceneObj.getReview();
			} else if (key.equals("rcontents")) {
				value = sceneObj.getRcontents();
			} else if (key.equals("expire")) {
				value = sceneObj.getExpire();
			} else if (key.equals("visited")) {
				value = sceneObj.getVisited();
			}

		}
		DebugTools.d(TAG, "[getSceneInfoFromHashMap] value = " + value);
		return value;
	}


	/**
	 * Write2SD Review History
	 */
	@SuppressLint("SimpleDateFormat")
	public void writeSD2ReviewHistory() {
		try {
			// Each record is "\nscene,site,creative,yyyyMMddHHmmss", appended. When the scene is
			// not cached, site and creative are written as the text "null" through string
			// concatenation.
			String path = Tools.getAppRootDir(mContext, "/Orca/") + getSpApplicationId() + ".his";
			String siteId = null;
			String creative = null;

			if (sOrcaCoreMap.containsKey(sCurrentSceneId)) {
				SceneInfo sceneObj = sOrcaCoreMap.get(sCurrentSceneId);
				siteId = sceneObj.getSite();
				creative = sceneObj.getCreative();
			}

			String history = "\n" + sCurrentSceneId	+ "," + siteId + "," + creative + "," + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

			FileUtil.writeFileText(path, history, true);
			DebugTools.d(TAG, "review history : " + history);
		} catch (Exception e) {
			DebugTools.e(TAG, "Got exception write to file.", e);
		}

	}

	/**
	 * Sending Initialization API
	 *
	 * @throws Exception
	 */
	public void sendInit(final int type) throws Exception {
		// Does nothing unless Tools.isSupportedJSI() is true. The flag is set only when status is
		// "OK", errorCode is "0", and the result passes both the OS-version and the black checks.
		// Nothing here sets it back to false.
		if (Tools.isSupportedJSI()) {
			HttpUtil.request(HttpUtil.POST, "https://deliver.sdk.example/v9/init", ParamsUtil.getInitParams(getSpClientId(), getSpApplicationId(), type), new ResponseHandler(mContext, false) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					String jsonData = new String(responseBody);
					try {
						JSONObject jsonObj = new JSONObject(jsonData);

						String status = jsonObj.getString("status");
						String errorCode = jsonObj.getString("errorCode");
						String errorMessage = jsonObj.getString("errorMessage");

						if (!TextUtils.isEmpty(status) && status.equals("OK")) {
							if (errorCode.equals("0")) {
								DebugTools.d(TAG, "sendInit SUCCESS");
								JSONObject jsonResult = jsonObj.getJSONObject("result");
								InitInfo result = new InitInfo();
								result.setAll(jsonResult);
								mInitResponse.setResult(result);

								// isDebug
								if (mInitResponse.getResult().getDebug() == 1) {
									// Turns debug logging on only. A later response with a debug
									// value other than 1 does not turn it off.
									DebugTools.setDebugLog(true);
								}

								// Adav
								if (mInitResponse.getResult().getAdav() == 0) {
									// The server setting wins over the advertising id that
									// configure stored.
									OrcaPreference.putString("adid", "");
									OrcaPreference.putString("adiddis", "1");
								}

								// OScompver
								Boolean isAvailable = true;
								// Example: an OScompver of 21 on a device whose SDK_INT is 19
								// makes the SDK unavailable.
								if (mInitResponse.getResult().getOScompver() > Build.VERSION.SDK_INT) {
									isAvailable = false;
								}

								// Black
								if (mInitResponse.getResult().getBlack() == 1) {
									isAvailable = false;
								}
								// These values are stored even when the SDK is unavailable. A
								// missing key throws JSONException here, which skips setting the
								// flag.
								OrcaPreference.putInt("bmode", jsonResult.getInt("bmode"));
								OrcaPreference.putInt("browser", jsonResult.getInt("btype"));
								OrcaPreference.putInt("wvfooter", jsonResult.getInt("wvfooter"));

								if (isAvailable) {
									// 取得完了 設定完了
									Constants.IS_SET_CONFIGURE = true;
								}
							} else {
								DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
							}
						} else if ((status != null && status.equals("NG"))){
							DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
						} else {
							DebugTools.e(TAG, "status is null or invalid");
						}
					} catch (JSONException e) {
						DebugTools.e(TAG, "Got JSONException.", e);
					}
				}
			});
		}
	}

	/**
	 * Sending Scene-Info API
	 *
	 * @throws Exception
	 */
	public void sendSceneInfo(final String sceneIds, String userLevel, String userExperience, String userCharacter, final GetRpListener getRpListener) throws Exception {
		// Dots and pipes are percent-encoded for the request, for example "a.b|c" becomes
		// "a%2Eb%7Cc". The callback tokenizes the original string so the map keys match
		// getRecommendPage's tokens.
		HttpUtil.request(HttpUtil.POST, "https://deliver.sdk.example/v9/sceneInfo", ParamsUtil.getSceneInfoParams(sceneIds.replace(".", "%2E").replace("|", "%7C"), userLevel, userExperience, userCharacter), new ResponseHandler(mContext, false) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				String jsonData = new String(responseBody);
				try {
					JSONObject jsonObj = new JSONObject(jsonData);
					String status = jsonObj.getString("status");
					String errorCode = jsonObj.getString("errorCode");
					String errorMessage = jsonObj.getString("errorMessage");

					if (status != null && !status.equals("OK")) {
						DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
					}

					// Only errorCode decides success. A status other than "OK" is just logged.
					if (errorCode.equals("0")) {
						DebugTools.d(TAG, "receiveSceneInfo SUCCESS");
						JSONObject jsonResult = jsonObj.getJSONObject("result");
						StringTokenizer st = new StringTokenizer(sceneIds, "|");
						while (st.hasMoreTokens()) {
							String currentSceneId = st.nextToken();
							SceneInfo result = new SceneInfo();
							if (jsonResult.has(currentSceneId)) {
								//Json2HashMap
								JSONObject jsonObjSingle = jsonResult.getJSONObject(currentSceneId);
								String rp = jsonObjSingle.getString("rp");
								// Scenes missing from the result or with an empty rp are skipped,
								// and onSuccess is still called. A scene object without "rp"
								// throws, which goes to onFailure after any earlier scenes were
								// already cached.
								if (!TextUtils.isEmpty(rp)) {
									result.setAll(jsonObjSingle);
									sOrcaCoreMap.put(currentSceneId, result);
									// mSceneResponse keeps only the last scene stored in this
									// loop.
									mSceneResponse.setResult(result);
									if (TextUtils.isEmpty(result.getHcontents())) {
										DebugTools.d(TAG, "Header file is null or empty");
									}
								}
							}
						}
						// Callback
						if (getRpListener != null) {
							DebugTools.d(TAG, "json2map is done");
							getRpListener.onSuccess();
						}
					} else {
						DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
						if (getRpListener != null) {
							getRpListener.onFailure();
						}
					}
				} catch (JSONException e) {
					DebugTools.e(TAG, "Got JSONException.", e);
					if (getRpListener != null) {
						getRpListener.onFailure();
					}
				}
			}
		});
	}

	/**
	 * Video Tracking
	 *
	 * @param trackingType
	 * @param trackingTime
	 * @throws Exception
	 */
	public void sendVideoTracking(final int trackingType, final int trackingTime) throws Exception {
		// Reports on the current scene. rp and video are sent as null when that scene is not
		// cached.
		String rpId = null;
		String videoId = null;

		if (sOrcaCoreMap.containsKey(sCurrentSceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sCurrentSceneId);
			rpId = sceneObj.getRp();
			videoId = sceneObj.getVideo();
		}

		HttpUtil.request(HttpUtil.POST, "https://deliver.sdk.example/v9/vTrack", ParamsUtil.getVideoTrackingParams(sCurrentSceneId, rpId, videoId, trackingType, trackingTime), new ResponseHandler(mContext, false) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				String jsonData = new String(responseBody);
				try {
					JSONObject jsonObj = new JSONObject(jsonData);

					String status = jsonObj.getString("status");
					String errorCode = jsonObj.getString("errorCode");
					String errorMessage = jsonObj.getString("errorMessage");

					if (status != null && status.equals("OK")) {
						if (errorCode.equals("0")) {
							DebugTools.d(TAG, "sendVideoTracking SUCCESS");
						} else {
							DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
						}
					} else if ((status != null && status.equals("NG"))){
						DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
					} else {
						DebugTools.e(TAG, "status is null or invalid");
					}
				} catch (JSONException e) {
					DebugTools.e(TAG, "Got JSONException.", e);
				}
			}
		});
	}

	/**
	 * Send Evaluation
	 *
	 * @param eval
	 * @param reviewType
	 * @throws Exception
	 */
	public void sendEvalution(final BigDecimal eval, final int reviewType) throws Exception {
		String rpId = null;
		String videoId = null;
		String siteId = null;

		// キャッシュとして保持している内容から取得する
		if (sOrcaCoreMap.containsKey(sCurrentSceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sCurrentSceneId);
			rpId = sceneObj.getRp();
			siteId = sceneObj.getSite();
			videoId = sceneObj.getVideo();
		}

		// intValue drops the fraction, so an eval of 3.7 is sent as 3.
		HttpUtil.request(HttpUtil.POST, "https://deliver.sdk.example/v9/eval", ParamsUtil.getEvaluationParams(sCurrentSceneId, rpId, videoId, siteId, eval.intValue()), new ResponseHandler(mContext, false) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				String jsonData = new String(responseBody);
				try {
					JSONObject jsonObj = new JSONObject(jsonData);
					String status = jsonObj.getString("status");
					String errorCode = jsonObj.getString("errorCode");
					String errorMessage = jsonObj.getString("errorMessage");

					if (status != null && status.equals("OK")) {
						if (errorCode.equals("0")) {
							DebugTools.d(TAG, "sendEvalution SUCCESS");
						} else {
							DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
						}
					} else if ((status != null && status.equals("NG"))){
						DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
					} else {
						DebugTools.e(TAG, "status is null or invalid");
					}
				} catch (JSONException e) {
					DebugTools.e(TAG, "Got JSONException.", e);
				}
			}
		});
	}

	/**
	 * Send Show
	 *
	 * @throws Exception
	 */
	public void sendShow(String sceneId, int clearInfo, String optionalData) throws Exception {
		String rpId = null;
		String creativeType = null;
		String videoId = null;
		String siteId = null;

		// キャッシュとして保持している内容から取得する
		if (sOrcaCoreMap.containsKey(sceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sceneId);
			rpId = sceneObj.getRp();
			creativeType = sceneObj.getCreative();
			videoId = sceneObj.getVideo();
			siteId = sceneObj.getSite();
		}

		// The cached creative must be an integer string. parseInt throws NumberFormatException on
		// null or non-numeric text before any request is made.
		HttpUtil.request(HttpUtil.POST, "https://deliver.sdk.example/v9/show", ParamsUtil.getShowParams(sceneId, rpId, Integer.parseInt(creativeType), videoId, siteId, clearInfo, optionalData), new ResponseHandler(mContext, false) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				String jsonData = new String(responseBody);
				try {
					JSONObject jsonObj = new JSONObject(jsonData);
					String status = jsonObj.getString("status");
					String errorCode = jsonObj.getString("errorCode");
					String errorMessage = jsonObj.getString("errorMessage");

					if (status != null && status.equals("OK")) {
						if (errorCode.equals("0")) {
							DebugTools.d(TAG, "sendShow SUCCESS");
							// Show成功時 アプリを閉じてもShowしたレビューのタイムスタンプを計算できるようにこのタイミングでStayTimeを記録しておく
							OrcaPreference.putLong("eventinfo", System.currentTimeMillis());
						} else {
							DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
						}
					} else if ((status != null && status.equals("NG"))){
						DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
					} else {
						DebugTools.e(TAG, "status is null or invalid");
					}
				} catch (JSONException e) {
					DebugTools.e(TAG, "Got JSONException.", e);
				}
			}
		});
	}

	/**
	 * Send Event ( Stay Time )
	 *
	 * @throws Exception
	 */
	public void sendEvent(String sceneId, String stayTime) throws Exception {
		// stayTime is whole seconds as text. The response body is not examined.
		String rpId = null;
		String videoId = null;
		String siteId = null;

		// キャッシュとして保持している内容から取得する
		if (sOrcaCoreMap.containsKey(sceneId)) {
			SceneInfo sceneObj = sOrcaCoreMap.get(sceneId);
			rpId = sceneObj.getRp();
			videoId = sceneObj.getVideo();
			siteId = sceneObj.getSite();
		}

		HttpUtil.request(HttpUtil.POST, "https://deliver.sdk.example/v9/event", ParamsUtil.getEventParams(sceneId, rpId, videoId, siteId, EventInfo.EVENT_TYPE_WEBVIEW, stayTime), new ResponseHandler(mContext, false) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
			}
		});
	}

	/**
	 * Sending Page-Info API
	 *
	 * @param pageId
	 * @param getPageListener
	 * @throws Exception
	 */
	public void sendPageInfo(final String pageId, final GetRpListener getPageListener) throws Exception {
		// getPageListener must be non-null, since it is called without a check. On errorCode "0",
		// the page is stored and, when it has an icon URL, the icon is downloaded synchronously on
		// the callback's thread.
		HttpUtil.request(HttpUtil.POST, "https://deliver.sdk.example/v9/page", ParamsUtil.getPageInfoParams(pageId), new ResponseHandler(getContext(), false) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				String jsonData = new String(responseBody);
				try {
					JSONObject jsonObj = new JSONObject(jsonData);
					String status = jsonObj.getString("status");
					String errorCode = jsonObj.getString("errorCode");
					String errorMessage = jsonObj.getString("errorMessage");

					if (status != null && !status.equals("OK")) {
						DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
					}

					if (!errorCode.equals("0")) {
						DebugTools.d(TAG, "status = " + status + ", errorMessage = " + errorMessage);
						getPageListener.onFailure();
					} else {
						DebugTools.d(TAG, "receive PageInfo SUCCESS");
						JSONObject jsonResult = jsonObj.getJSONObject("result");
						PageInfo result = new PageInfo();
						result.setAll(jsonResult);
						mPageResponse.setResult(result);

						if (!TextUtils.isEmpty(result.getFiurl())) {
							String dir = Tools.getAppRootDir(mContext, "/Orca/") + getSpApplicationDir();
							// Example: appid "abc" and page "p1" give ".../Orca/abc/p1_i".
							String path = dir + result.getPage() + "_i";
							// A page id that would resolve outside the per-application folder is
							// rejected without a download, and onSuccess is not called.
							if (!isInsideDir(dir, path)) {
								DebugTools.d(TAG, "Float Icon file download failure");
							} else {
								Downloader downloader = new Downloader();
								int response = downloader.downloadSync(result.getFiurl(), path);
								if (response != 200) {
									DebugTools.d(TAG, "Float Icon file download failure");
								} else {
									// onSuccess fires only after a 200 download, which is what
									// lets the float-icon chain go on.
									getPageListener.onSuccess();
								}
							}
						}
					}
				} catch (JSONException e) {
					DebugTools.e(TAG, "Got JSONException.", e);
					getPageListener.onFailure();
				}
			}
		});
	}
}

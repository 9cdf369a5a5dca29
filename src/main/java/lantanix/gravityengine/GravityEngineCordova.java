/*
 * Starts the Gravity Engine analytics SDK once the user has accepted the privacy agreement,
 * initializes it with a device-derived account id, and forwards role-creation, payment and
 * ad-impression events to it. pluginInitialize reads the keys, starts the SDK, registers for ad
 * callbacks and enables auto-tracking, then picks an id: a previously stored one, else IMEI or
 * Android ID below Android Q, else an OAID polled for up to three seconds with Android ID as
 * fallback. Init retries failed initialization and stores the id on success, so later launches
 * reuse it. The static fields hold cached ids and the OAID timer start, and are shared by all
 * instances in the process.
 */
package lantanix.gravityengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.Log;

import cn.gravity.android.GEConfig;
import cn.gravity.android.GravityEngineSDK;
import cn.gravity.android.InitializeCallback;

import com.nowheregames.sdanalytics.ACRAApplication;
import com.nowheregames.sdanalytics.CordovaAnalytics;
import com.tendcloud.tenddata.TalkingDataSDK;

import cordova.plugins.ads.ADPluginBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with ADPluginBase as its analytics listener, so ad impressions from the ad plugin
 * arrive here.
 */
public class GravityEngineCordova extends CordovaPlugin implements ADPluginBase.IADAnalyticsListener {
	static final String TAG = "GravityEngineCordova";
	/**
	 * Name of the private SharedPreferences file that holds the stored account ids.
	 */
	static final String LOCAL_SAVE_KEY = "gesdk_reported_account_ids";

	private String appKey;
	private String accessToken;
	private String channelId;
	private GravityEngineSDK gravityEngineSDKInstance = null;
	/**
	 * Set to the id that last initialized successfully; empty until then.
	 */
	private String accountId="";
	/**
	 * Counts failed initialize attempts across every retry of Init; it bounds how many retries are
	 * posted.
	 */
	private int retryCount=0;

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		appKey = webView.getPreferences().getString("gravityengine_app_key", null);
		accessToken = webView.getPreferences().getString("gravityengine_access_token", null);
		channelId = ACRAApplication.getChannelName(cordova.getContext());

		// Without this flag nothing starts and gravityEngineSDKInstance stays null, so execute
		// returns false for every action.
		if (!PreferenceManager.getDefaultSharedPreferences(cordova.getContext()).getBoolean("LANTANIX_PRIVACY_AGREEMENT_AGREED", false))
			return;

		// Set only once per process, so the three-second OAID window runs from the first
		// initialization, not from each plugin instance.
		if(0 == s_startTime)
			s_startTime = System.currentTimeMillis();
		GEConfig config = GEConfig.getInstance(this.cordova.getContext(), this.accessToken);
		config.setMode(GEConfig.ModeEnum.NORMAL);
		gravityEngineSDKInstance = GravityEngineSDK.setupAndStart(config);
		ADPluginBase.RegisterADAnalyticsListener(this);
		enableAutoTrack();

		// An id stored by an earlier successful Init skips device-id lookup, keeping the same
		// account across launches; the empty default falls through to lookup.
		this.accountId = this.getLocalAccount2();
		if (this.accountId == null || this.accountId.isEmpty())
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				String imei = GetIMEI();
				if (imei != null && !imei.isEmpty())
					Init(imei);
				else {
					String android_id = GetAndroidID();
					if (android_id != null && !android_id.isEmpty())
						Init(android_id);
					else
						Log.e(TAG, "获取imei和android id失败, 未成功初始化引力引擎");
				}
			} else {
				WaitForOAID(() -> {
					String id = s_oaid;
					if (id == null || id.isEmpty())
						id = GetAndroidID();
					if (id != null && !id.isEmpty())
						Init(id);
					else
						Log.e(TAG, "获取oaid和android id失败, 未成功初始化引力引擎");
				});
			}
		} else {
			Init(this.accountId);
		}
	}

	private static String s_imei = null;
	/**
	 * A non-empty result is cached in s_imei; a null result is also stored, so the next call
	 * queries the system again.
	 */
	private String GetIMEI() {
		if (s_imei != null && !s_imei.isEmpty())
			return s_imei;

		String imei = null;
		TelephonyManager telephonyManager = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Below Android O only getDeviceId is used; from O, IMEI is tried first, then MEID,
			// and an all-zero MEID counts as none. A SecurityException leaves the id null.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				imei = telephonyManager.getDeviceId();
			} else {
				imei = telephonyManager.getImei();
				if (imei == null) {
					imei = telephonyManager.getMeid();
					if (imei != null && "000000000000000".equals(imei)) {
						imei = null;
					}
				}
			}
		} catch (SecurityException ignored) {
		}
		s_imei = imei;
		return imei;
	}

	private static String s_oaid = null;
	private static boolean s_oaid_waited = false;
	private static long s_startTime = 0;
	private static String s_androidId = null;
	/**
	 * Queries the system on every call; if the query throws, the previous static value is
	 * returned.
	 */
	private String GetAndroidID() {
		try {
			s_androidId = Settings.Secure.getString(this.cordova.getActivity().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception ignored) {
		}
		return s_androidId;
	}

	/**
	 * Checks the OAID now and then every 100 ms, running func exactly once: as soon as an OAID
	 * appears, or on the first check more than 3000 ms after s_startTime, with s_oaid possibly
	 * still null. The Handler is bound to the calling thread's looper, so each retry runs on that
	 * thread.
	 */
	private void WaitForOAID(Runnable func) {
		//最多等待3秒, 如果不能获取到oaid, 则用android id
		String id = TalkingDataSDK.getOAID(this.cordova.getContext());
		if (id != null && !id.isEmpty()) {
			s_oaid = id;
			Log.d(TAG, "s_oaid = " + s_oaid);
			s_oaid_waited = true;
			func.run();
			return;
		}
		if (System.currentTimeMillis() > s_startTime + 3000) {
			s_oaid_waited = true;
			func.run();
			return;
		}
		new Handler().postDelayed(() -> WaitForOAID(func), 100);
	}

	/**
	 * Sends the same id in two parameters. On failure it retries after 300 ms while retryCount is
	 * at most 50, so the 51st failure stops retrying.
	 */
	private void Init(String id) {
		if (id != null && !id.isEmpty()) {
			gravityEngineSDKInstance.initialize(accessToken, id, id, channelId, new InitializeCallback() {
				@Override
				public void onFailed(String message, JSONObject data) {
					// 回调失败
					Log.e(TAG, "Gravity Engine initialize failed");
					retryCount++;
					if (retryCount <= 50) {
						new Handler().postDelayed(() -> Init(id), 300);
					}
				}

				@Override
				public void onSuccess(JSONObject responseActive, JSONObject responseDeepLink) {
					// 回调成功
					Log.d(TAG, "Gravity Engine initialize success");
					// Setting the counter to 50 means any later failure pushes it to 51 and posts
					// no retry.
					retryCount = 50;

					accountId = id;
					// Stores the id so the next launch takes the stored-id branch in
					// pluginInitialize.
					setLocalAccount2(id);
				}
			}, false, true);
		} else
			Log.e(TAG, "初始化引力引擎失败, 账号未空");
	}

	/**
	 * 开启自动埋点事件
	 */
	public void enableAutoTrack() {
		// Calls the SDK instance, so it must run after setupAndStart has assigned it.
		List<GravityEngineSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
		eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_INSTALL);
		eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_END);
		eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_CRASH);
		eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_VIEW_SCREEN);
		eventTypeList.add(GravityEngineSDK.AutoTrackEventType.APP_CLICK);
		gravityEngineSDKInstance.enableAutoTrack(eventTypeList);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// A false return tells Cordova the action was not handled.
		if (gravityEngineSDKInstance == null)
			return false;
		switch (action) {
			case "onAppRoleCreate":
				gravityEngineSDKInstance.trackRegisterEvent();
				break;
			case "onAppPaySuccess": {
				// The purchase data is the object at index 1. It is reported only when it has a
				// receipt id; a missing currency, revenue or content-type key throws a
				// JSONException out of execute.
				JSONObject json = args.getJSONObject(1);
				if(json.has("af_receipt_id")){
					String orderId = json.getString("af_receipt_id");
					String currency = json.getString("af_currency");
					double payPrice = json.getDouble("af_revenue");
					String productName = json.getString("af_content_type");
					// Revenue is sent in cents, rounded: 0.29 gives 28.999999999999996, which becomes 29.
					int realPayPrice = (int)Math.round(payPrice * 100);
					gravityEngineSDKInstance.trackPayEvent(realPayPrice, currency, orderId, productName, "");
				}
				break;
			}
			// Unknown actions are ignored but still reported as handled.
			default:
				break;
		}
		return true;
	}

	private String getLocalAccount() {
		SharedPreferences cache = cordova.getContext().getSharedPreferences(LOCAL_SAVE_KEY, Context.MODE_PRIVATE);
		return cache.getString("GravityEngineAccount", "");
	}

	private String getLocalAccount2() {
		SharedPreferences cache = cordova.getContext().getSharedPreferences(LOCAL_SAVE_KEY, Context.MODE_PRIVATE);
		return cache.getString("GravityEngineAccount2", "");
	}

	private boolean setLocalAccount(String account) {
		SharedPreferences cache = cordova.getContext().getSharedPreferences(LOCAL_SAVE_KEY, Context.MODE_PRIVATE);
		String account_id = cache.getString("GravityEngineAccount", "");
		if (account_id.equals(account))
			return false;
		cache.edit().putString("GravityEngineAccount", account).apply();
		return true;
	}

	/**
	 * Writes only when the value differs and returns whether it wrote; apply stores the change
	 * asynchronously.
	 */
	private boolean setLocalAccount2(String account) {
		SharedPreferences cache = cordova.getContext().getSharedPreferences(LOCAL_SAVE_KEY, Context.MODE_PRIVATE);
		String account_id2 = cache.getString("GravityEngineAccount2", "");
		if (account_id2.equals(account))
			return false;
		cache.edit().putString("GravityEngineAccount2", account).apply();
		return true;
	}

	@Override
	public void onClick(ADPluginBase.ADN_ID adnId, String adnUnitId, ADPluginBase.ADN_ID unionId, String unionUnitId) {

	}

	@Override
	public void onImpression(ADPluginBase.ADN_ID adnId, String adnUnitId, ADPluginBase.ADN_ID unionId, String unionUnitId) {

	}

	@Override
	public void onImpression(ADPluginBase.ADN_ID adnId, String adnUnitId, ADPluginBase.ADN_ID unionId, String unionUnitId, String adType, double ecpm) {
		// The network and mediation names are mapped through the tables below. An ad type missing
		// from AD_TYPE is passed on as null, and the ecpm is narrowed to float.
		final String type = GetAdnType(adnId);
		if (type != null) {
			String union = GetAdnUnion(unionId);
			final String adtp = AD_TYPE.get(adType);
			gravityEngineSDKInstance.trackAdShowEvent(union, unionUnitId, adnUnitId, adtp, type, (float) ecpm);
		}
	}

	/**
	 * Maps ad-network ids to the network names sent with ad-show events.
	 */
	private final static Map<ADPluginBase.ADN_ID, String> ADN_ID_MAP = createADAdnId();

	private static Map<ADPluginBase.ADN_ID, String> createADAdnId() {
		// The map is wrapped as unmodifiable, so it cannot change after class initialization.
		Map<ADPluginBase.ADN_ID, String> map = new ArrayMap<>();
		map.put(ADPluginBase.ADN_ID.CSJ, "csj");
		map.put(ADPluginBase.ADN_ID.TENCENT, "gdt");
		map.put(ADPluginBase.ADN_ID.KUAISHOU, "ks");
		map.put(ADPluginBase.ADN_ID.MINTEGRAL, "mint");
		map.put(ADPluginBase.ADN_ID.BAIDU, "baidu");
		map.put(ADPluginBase.ADN_ID.UNITYADS, "unity");
		map.put(ADPluginBase.ADN_ID.CROSS_PROMOTION, "crosspromotion");
		return Collections.unmodifiableMap(map);
	}

	/**
	 * A mapped id returns its table name, for example TENCENT gives "gdt"; UNKNOWN gives "other";
	 * any other id gives its lowercased enum name, for example TOPON gives "topon".
	 */
	private static String GetAdnType(ADPluginBase.ADN_ID adn) {
		String adnName = ADN_ID_MAP.get(adn);
		if (adnName != null) {
			return adnName;
		} else {
			if (ADPluginBase.ADN_ID.UNKNOWN == adn) {
				return "other";
			} else {
				return adn.name().toLowerCase();
			}
		}
	}

	private final static Map<ADPluginBase.ADN_ID, String> AD_UNION = createADUnion();

	private static Map<ADPluginBase.ADN_ID, String> createADUnion() {
		Map<ADPluginBase.ADN_ID, String> map = new ArrayMap<>();
		map.put(ADPluginBase.ADN_ID.TOPON, "topon");
		map.put(ADPluginBase.ADN_ID.GROMORE, "gromore");
		map.put(ADPluginBase.ADN_ID.TRADPLUS, "tradplus");
		return Collections.unmodifiableMap(map);
	}

	/**
	 * TOPON, GROMORE and TRADPLUS map through AD_UNION, UNKNOWN gives "self", and any other id
	 * gives its lowercased name, for example CSJ gives "csj".
	 */
	private static String GetAdnUnion(ADPluginBase.ADN_ID union) {
		String adnUnion = AD_UNION.get(union);
		if (adnUnion != null) {
			return adnUnion;
		} else {
			if (ADPluginBase.ADN_ID.UNKNOWN == union) {
				return "self";
			} else {
				return union.name().toLowerCase();
			}
		}
	}

	/**
	 * Translates CordovaAnalytics ad-type constants into the ad-type names passed to
	 * trackAdShowEvent.
	 */
	private final static Map<String, String> AD_TYPE = createADType();

	private static Map<String, String> createADType() {
		Map<String, String> map = new ArrayMap<>();
		map.put(CordovaAnalytics.ADType_RewardedVideo, "reward");
		map.put(CordovaAnalytics.ADType_Banner, "banner");
		map.put(CordovaAnalytics.ADType_Native, "native");
		map.put(CordovaAnalytics.ADType_Interstitial, "interstitial");
		map.put(CordovaAnalytics.ADType_Splash, "splash");
		return Collections.unmodifiableMap(map);
	}

}

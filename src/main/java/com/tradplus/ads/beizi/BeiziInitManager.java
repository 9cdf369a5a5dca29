/*
 * Lazily created singleton that initialises the Beizi SDK for the Beizi adapters. initSDK takes
 * the app id and an optional display name from the server extras. It then uses isInited and
 * hasInit from the TPInitMediation base to answer repeat calls. On the first real run it applies
 * the OAID version, builds a custom controller from the local privacy parameters unless one was
 * injected, starts the SDK, sets the personalized-ad switch and reports through sendResult.
 */
package com.tradplus.ads.beizi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beizi.fusion.BeiZiCustomController;
import com.beizi.fusion.BeiZis;
import com.tradplus.ads.base.adapter.TPInitMediation;

import java.util.Map;

public class BeiziInitManager extends TPInitMediation {
	private static final String TAG = "Beizi";
	private static BeiziInitManager sInstance;
	private String mAppId;
	private BeiZiCustomController mBeiZiCustomController;
    private String mName;
	private boolean testMode;

    /**
     * Must be set before the first initSDK; once a controller exists, initSDK does not build its
     * own.
     */
    public void setBeiZiCustomController(BeiZiCustomController mBeiZiCustomController) {
        this.mBeiZiCustomController = mBeiZiCustomController;
    }

	/**
	 * Read by the reward adapter, which then substitutes a fixed price when the SDK reports none.
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isTestMode(){
		return testMode;
	}
	@Override
	public void suportGDPR(Context context, Map<String, Object> localParams){
	}

	public static synchronized BeiziInitManager getInstance() {
		if (sInstance == null) {
			sInstance = new BeiziInitManager();
		}
		return sInstance;
	}

	/**
	 * Stores the appId on every call, so later steps use the latest one. A missing or empty value
	 * fails validation.
	 */
	private boolean availableParams(Map<String, String> map) {
		mAppId = map.get("appId");
		return mAppId != null && mAppId.length() > 0;
	}

	@Override
	public void initSDK(Context context, Map<String, Object> localParams, Map<String, String> serverExras, InitCallback listener) {
		// A missing app id is reported with an empty error code before any SDK work.
		if (!availableParams(serverExras)) {
			listener.onFailed("", "Empty AppId @初始化sdk所需参数为null");
			return;
		}
        // The name is replaced only when the key is present; otherwise a name from an earlier call
        // remains.
        if(serverExras != null && serverExras.size()>0){
            if (serverExras.containsKey(BeiziConstant.NAME)){
                mName = serverExras.get(BeiziConstant.NAME);
            }
        }

		// Runs after the name update, so repeat calls still refresh the name before returning.
		if (isInited(mAppId)) {
			listener.onSuccess();
			return;
		}
		if (hasInit(mAppId, listener)) {
			return;
		}

		// Any exception from the casts below or from the SDK is reported through sendResult as a
		// failure for this app id.
		try {
			String oaidVersion = "";
			if (localParams != null && localParams.size() > 0) {
				if (localParams.containsKey(BeiziConstant.OAID_VERSION)) {
					oaidVersion = (String) localParams.get(BeiziConstant.OAID_VERSION);
					if (!TextUtils.isEmpty(oaidVersion)) {
						BeiZis.setOaidVersion(oaidVersion);
					}
				}
			}

			// Consent defaults to true when the key is absent.
			boolean privacyUserAgree = true;
			if(localParams != null && localParams.containsKey(BeiziConstant.PRIVACY_USERAGREE)){
				privacyUserAgree = (boolean) localParams.get(BeiziConstant.PRIVACY_USERAGREE);
			}

			if (mBeiZiCustomController == null) {
				mBeiZiCustomController = new BeiZiTPCustomController(privacyUserAgree, null,oaidVersion,localParams);
			}

			// The SDK is started before the personalization switch is applied.
			BeiZis.init(context, mAppId, mBeiZiCustomController);

			//贝视个性化权限
			boolean openPersonalizedAd = true;
			// Personalized ads default to on unless local params carry an explicit value.
			if (localParams != null && localParams.size() > 0) {
				if (localParams.containsKey(BeiziConstant.OPEN_PERSIONALIZEDAD)) {
					openPersonalizedAd = (boolean) localParams.get(BeiziConstant.OPEN_PERSIONALIZEDAD);
				}
			}
			Log.i("PersonalizeEnable","Beizi openPersonalizedAd 个性化开关: "+openPersonalizedAd);
			BeiZis.setSupportPersonalized(openPersonalizedAd);

			sendResult(mAppId, true);
		} catch (Throwable e) {
			sendResult(mAppId, false, "", e.getMessage());
		}
	}

	@Override
	public String getNetworkVersionCode() {
		return BeiZis.getSdkVersion();
	}

    @Override
    public String getNetworkVersionName() {
		// Falls back to "Beizi" when no name was supplied by the server extras.
		return TextUtils.isEmpty(mName)?"Beizi":mName;
    }
}

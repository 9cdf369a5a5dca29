/*
 * Reward-video adapter that loads and shows a Beizi RewardedVideoAd through the TradPlus reward
 * adapter contract, in both waterfall and client-side bidding modes. loadCustomAd reads the
 * placement, payload, reward and user parameters and initialises the SDK through BeiziInitManager;
 * requestAd then builds the ad and loads it. The shared rewardedVideoAdListener sends SDK
 * callbacks to the load listener, the C2S token listener or the show listener. getC2SBidding turns
 * on bidding mode and posts loadCustomAd to the main thread; the first load reports a price, and a
 * later loadCustomAd hands over the already-loaded ad. getBiddingToken is a separate path that
 * only fetches a bid token after init.
 */
package com.tradplus.ads.beizi;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.beizi.fusion.BeiZis;
import com.beizi.fusion.RewardedVideoAd;
import com.beizi.fusion.RewardedVideoAdListener;
import com.tradplus.ads.adapter.ErrorUtil;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.reward.TPRewardAdapter;
import com.tradplus.ads.base.common.TPError;
import com.tradplus.ads.base.common.TPTaskManager;

import java.util.HashMap;
import java.util.Map;

public class BeiziInterstitialVideo extends TPRewardAdapter {
    private static final String TAG = "BeiziRewardVideo";
    /**
     * Created by requestAd and cleared by clean; isReady and showAd depend on it.
     */
    private RewardedVideoAd rewardedVideoAd;
    private String mPlacementId;

    private String customData;
    private String userId;
    /**
     * When true, the reward fires on close even if onRewarded never arrived.
     */
    private boolean alwaysRewardUser;
    /**
     * Set by onRewarded and read on close. Once true, it stays true for this instance.
     */
    private boolean hasGrantedReward = false;

    //-----------------c2s bidding
    private int ecpm;
    /**
     * Sends load results to onC2STokenListener instead of the load listener. Only getC2SBidding
     * sets it, and nothing here clears it.
     */
    private boolean isC2SBidding;
    /**
     * Set after a bidding load produced a positive price, so the follow-up load reuses
     * rewardedVideoAd instead of requesting again.
     */
    private boolean isBiddingLoaded;
    private TPBaseAdapter.OnC2STokenListener onC2STokenListener;
    /**
     * Server bid response, attached to the ad before loading when non-empty.
     */
    private String mPayload;
    private String mName;

    @Override
    public void loadCustomAd(final Context context, final Map<String, Object> localParams, Map<String, String> event) {
        // Outside bidding, without a load listener there is nobody to report to, so nothing is
        // loaded.
        if(mLoadAdapterListener==null && !isC2SBidding){
            return;
        }
        if (event != null && event.size() > 0) {

            mPlacementId = event.get("placementId");
            if(event.containsKey(BeiziConstant.NAME)){
                mName = event.get(BeiziConstant.NAME);
            }
            mPayload = event.get("Bidding-Payload");

            if (!TextUtils.isEmpty(event.get("always_reward"))) {
                // Only the value 1 enables always-reward; any other integer disables it.
                alwaysRewardUser = Integer.parseInt(event.get("always_reward")) == 1;
            }
            if(localParams != null && localParams.size()>0){
                if(localParams.containsKey("user_id")){
                    userId = (String) localParams.get("user_id");
                }
                if(localParams.containsKey("custom_data")){
                    customData = (String) localParams.get("custom_data");
                }
            }
            // Both an init failure and the later request outcome go through loadFailed or the
            // listener, which choose between the bidding and waterfall receivers.
            BeiziInitManager.getInstance().initSDK(context,localParams, event, new TPInitMediation.InitCallback() {
                @Override
                public void onSuccess() {
                    requestAd(context);
                }

                @Override
                public void onFailed(String error, String message) {
                    loadFailed(new TPError("Third-party network SDK failed to init"), error, message);
                }
            });
        } else {
            loadFailed(new TPError("Native Network or Custom Event adapter was configured incorrectly."), "", "");
        }
    }

    private void requestAd(Context context) {
        // This is the second call in bidding mode: a bid that already loaded is handed to the load
        // listener without a new request.
        if (isC2SBidding) {
            if (isBiddingLoaded) {
                if (mLoadAdapterListener != null) {
                    setNetworkObjectAd(rewardedVideoAd);
                    mLoadAdapterListener.loadAdapterLoaded(null);
                }
                return;
            }
        }

        rewardedVideoAd = new RewardedVideoAd(context, mPlacementId, rewardedVideoAdListener,10*1000,2);

        if (!TextUtils.isEmpty(userId)) {
            Log.i(TAG, "userId: "+userId);
            rewardedVideoAd.setUserId(userId);
        }
        if (!TextUtils.isEmpty(customData)) {
            Log.i(TAG, "customData: "+customData);
            rewardedVideoAd.setExtra(customData);
        }
        // The payload is attached before loadAd, so the request carries the server bid.
        if (!TextUtils.isEmpty(mPayload)) {
            rewardedVideoAd.setBidResponse(mPayload);
        }
        rewardedVideoAd.loadAd();
    }



    /**
     * In bidding mode tpError is ignored, and only the code and message reach onC2SBiddingFailed.
     * In waterfall mode a null tpError reports nothing.
     */
    private void loadFailed(TPError tpError, String errorCode, String errorMsg) {
        if (isC2SBidding) {
            OnC2STokenListener onC2STokenListener = this.onC2STokenListener;
            if (onC2STokenListener != null) {
                onC2STokenListener.onC2SBiddingFailed(errorCode, errorMsg);
            }
        } else {
            if (tpError != null) {
                if (mLoadAdapterListener != null) {
                    tpError.setErrorCode(errorCode);
                    tpError.setErrorMessage(errorMsg);
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }
        }
    }

    private final RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            // In bidding mode without a token listener, the load result is dropped silently.
            if (isC2SBidding) {
                if (onC2STokenListener != null) {
                    if (rewardedVideoAd != null) {

                        ecpm = rewardedVideoAd.getECPM();
                        // Test mode turns a zero or negative ECPM into 2, so a bid can still be
                        // produced.
                        if(ecpm <= 0 && BeiziInitManager.getInstance().isTestMode()){
                            ecpm = 2;
                        }
                        if (ecpm > 0) {
                            isBiddingLoaded = true;
                            Map<String, Object> ext = new HashMap<>();
                            // The price goes out as a double under the "ecpm" key; for example, an
                            // ECPM of 150 is sent as 150.0.
                            ext.put(BeiziConstant.ECPM,(double)ecpm);
                            onC2STokenListener.onC2SBiddingResult(ext);
                        } else {
                            // A non-positive price fails the bid. The null TPError is fine here
                            // because the bidding branch of loadFailed does not use it.
                            loadFailed(null, "", "ecpmLevel is Empty");
                        }
                    } else {
                        loadFailed(new TPError("Third-party network failed to provide an ad."), "", "onRewardedVideoAdLoaded,but mNativeAd == null");
                    }
                }
            } else {
                Log.i(TAG, "onRewardedVideoAdLoaded: ");
                if (mLoadAdapterListener != null) {
                    mLoadAdapterListener.loadAdapterLoaded(null);
                }
            }
        }

        @Override
        public void onRewardedVideoCacheSuccess() {
            Log.i(TAG, "onRewardedVideoCacheSuccess: ");
        }

        @Override
        public void onRewardedVideoAdShown() {
            Log.i(TAG, "onRewardedVideoAdShown: ");
            // Shown and video-start are both reported from this one SDK callback.
            if (mShowListener != null) {
                mShowListener.onAdShown();
                mShowListener.onAdVideoStart();
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.i(TAG, "onRewardedVideoAdClosed: ");
            if (mShowListener != null) {
                // The reward is decided at close: it is granted if onRewarded fired earlier or
                // always_reward is set, and it is sent before video end and close.
                if (hasGrantedReward || alwaysRewardUser) {
                    mShowListener.onReward();
                }
                mShowListener.onAdVideoEnd();
                mShowListener.onAdClosed();
            }

        }

        @Override
        public void onRewardedVideoComplete() {
            Log.i(TAG, "onRewardedVideoComplete: ");
        }

        @Override
        public void onRewardedVideoClick() {
            Log.i(TAG, "onRewardedVideoClick: ");
            if (mShowListener != null) {
                mShowListener.onAdClicked();
            }
        }

        @Override
        public void onRewardedVideoPlayError() {
            Log.i(TAG, "onRewardedVideoPlayError: ");
            TPError tpError = new TPError("Didn't find valid adv.Show Failed");
            tpError.setErrorMessage("onRewardedVideoPlayError");
            if (mShowListener != null) {
                mShowListener.onAdVideoError(tpError);
            }

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int code) {
            Log.i(TAG, "onRewardedVideoAdFailedToLoad: "+code);
            // The numeric SDK code becomes the string error code, and the message is left empty.
            loadFailed(new TPError("Third-party network failed to provide an ad."), code + "", "");
        }

        @Override
        public void onRewarded() {
            Log.i(TAG, "onRewarded: ");
            hasGrantedReward = true;
        }
    };
    @Override
    public boolean isReady() {
        // Ready only after the SDK itself reports the ad as loaded.
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    @Override
    public void showAd() {
        // Without a show listener the ad is not shown at all, so no outcome is lost unreported.
        if (mShowListener == null) {
            return;
        }

        TPError tpError = new TPError("Didn't find valid adv.Show Failed");
        if(rewardedVideoAd == null){
            if (mShowListener != null) {
                tpError.setErrorMessage("showFailed: rewardedVideoAd == null");
                mShowListener.onAdVideoError(tpError);
            }
            return;
        }

        // Showing needs the current Activity from GlobalTradPlus; a null one is reported as a
        // video error instead.
        Activity activity = GlobalTradPlus.getInstance().getActivity();
        if (activity == null) {
            if (mShowListener != null) {
                tpError.setErrorMessage("showFailed: activity == null");
                mShowListener.onAdVideoError(tpError);
            }
            return;
        }
        rewardedVideoAd.showAd(activity);
    }

    @Override
    public void clean() {
        // Destroys the ad and clears the reference, so isReady returns false and showAd reports an
        // error afterwards.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }

    @Override
    public String getAdapterVersion() {
        return "58.16.10.0.1_5.2.2.4";
    }

    @Override
    public String getNetworkName() {
        return TextUtils.isEmpty(mName)?"Beizi":mName;
    }

    @Override
    public String getNetworkVersion() {
        return BeiZis.getSdkVersion();
    }


    @Override
    public void getC2SBidding(final Context context, final Map<String, Object> localParams, final Map<String, String> event, TPBaseAdapter.OnC2STokenListener listener) {
        // The listener and mode are set before the load is posted, so every callback from that
        // load takes the bidding branch.
        this.onC2STokenListener = listener;
        isC2SBidding = true;
        TPTaskManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadCustomAd(context,localParams, event);
            }
        });

    }

    @Override
    public void getBiddingToken(final Context context, Map<String, String> serverExtra, final Map<String, Object> localExtra, final TPBaseAdapter.OnS2STokenListener listener) {
        try {
            if (serverExtra != null && serverExtra.size() > 0) {
                mPlacementId = serverExtra.get("placementId");
                BeiziInitManager.getInstance().setInitState("2");
                BeiziInitManager.getInstance().initSDK(context,localExtra, serverExtra, new TPInitMediation.InitCallback() {
                    @Override
                    public void onSuccess() {
                     try {
                         // A null or empty token is sent as "". Exceptions from the SDK call go to
                         // biddingTokenError.
                         String token =  BeiZis.getBidToken(mPlacementId);
                         Log.i(TAG, "bidToken: "+token);
                         if (listener != null) {
                             if(TextUtils.isEmpty(token)){
                                 token = "";
                             }
                             listener.onTokenResult(token,null);
                         }
                     }catch (Throwable e){
                         ErrorUtil.biddingTokenError(listener,e);
                     }

                    }

                    @Override
                    public void onFailed(String error, String message) {
                        ErrorUtil.biddingTokenError(listener,error,message);
                    }
                });
            } else {
                // Missing server extras are reported with the BIDDING_TOKEN_FAILED message and an
                // empty code.
                ErrorUtil.biddingTokenError(listener,"",BeiziConstant.BIDDING_TOKEN_FAILED);
            }
        } catch (Throwable e) {
            ErrorUtil.biddingTokenError(listener,e);
        }
    }
}

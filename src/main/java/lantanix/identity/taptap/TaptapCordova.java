/*
 * Cordova plugin that bridges the JavaScript side to the TapTap login SDK. pluginInitialize reads
 * the client id and token from the app's preferences and initialises the SDK. execute then routes
 * the "login" action to login, which opens the TapTap scoped login. Each SDK callback outcome is
 * turned into a single JSON success or error result. The client id is kept in a static field so
 * the success callback can echo it back, which means initialisation has to run before any login.
 */
package lantanix.identity.taptap;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaptapCordova extends CordovaPlugin {
    static final String TAG = "TaptapCordova";
    static final int RPC_RESULT_FAILED = -1;
    static final int RPC_RESULT_USER_CANCEL = -2;


    /**
     * Written in pluginInitialize and read later inside the login success callback.
     */
    static String mClientID = "";

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        mClientID = webView.getPreferences().getString("taptap_client_id", null);
        String clientToken = webView.getPreferences().getString("taptap_client_token", null);


        // 使用获取到的 client_id 和 client_token 初始化 SDK
        TapTapSdkOptions options = new TapTapSdkOptions(mClientID, clientToken, 0);
        // The options are built from both preference values read just above, so those reads must
        // come first.
        TapTapSdk.init(cordova.getContext(), options);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        // Only "login" is handled; for any other action, returning false tells Cordova the action
        // is unknown.
        if ("login".equals(action)) {
            login(args, callbackContext);
            return true;
        }

        return false;
    }

    private void login(JSONArray args, final CallbackContext callbackContext) {
        // Only the public_profile scope is requested.
        String[] permissions = {"public_profile"};
        TapTapLogin.loginWithScopes(this.cordova.getActivity(), permissions, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount tapTapAccount) {
                JSONObject obj = new JSONObject();
                try {
                    // A JSONException here is swallowed, so success is still reported, possibly
                    // without the token keys.
                    obj.put("client_id", mClientID);

                    AccessToken accessToken = tapTapAccount.getAccessToken();
                    obj.put("kid", accessToken.getKid());
                    obj.put("mac_key", accessToken.getMacKey());
                } catch (JSONException e) {
                }
                callbackContext.success(obj);
            }

            @Override
            public void onFail(TapTapException e) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("errMsg", "login error:"+e.getLocalizedMessage());
                    // Failures carry errCode -1 and cancellation -2, so the JavaScript error
                    // handler can tell the two apart.
                    obj.put("errCode", RPC_RESULT_FAILED);
                } catch (JSONException e2) {
                }
                callbackContext.error(obj);
            }

            @Override
            public void onCancel() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("errMsg", "user cancel login");
                    obj.put("errCode", RPC_RESULT_USER_CANCEL);
                } catch (JSONException e) {
                }

                callbackContext.error(obj);
            }
        });
    }
}

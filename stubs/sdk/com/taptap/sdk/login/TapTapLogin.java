// Stand-in for the TapTap sign-in SDK, which can't be had here: only what TaptapCordova calls.
// A plain dialog stands for TapTap's authorization page; confirming it signs in with a new token.
package com.taptap.sdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.security.SecureRandom;

/**
 * Confirming signs in with a kid and mac key made of 16 and 30 random bytes in URL-safe Base64,
 * not tokens issued by TapTap's server as in the real SDK, and nothing goes over the network.
 */
public class TapTapLogin {
    private static final String TAG = "TapTapLogin";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        if (TapTapSdk.getOptions() == null) {
            callback.onFail(new TapTapException("TapTapSdk.init was not called"));
            return;
        }
        String clientId = TapTapSdk.getOptions().clientId;
        if (clientId == null || clientId.isEmpty()) {
            callback.onFail(new TapTapException("client id is empty"));
            return;
        }
        Log.d(TAG, "authorize client " + clientId + " for " + String.join(",", scopes));
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("TapTap")
                .setMessage("授权登录，申请权限: " + String.join(", ", scopes))
                .setPositiveButton("确认", (dialog, which) ->
                        callback.onSuccess(new TapTapAccount(new AccessToken(random(16), random(30)))))
                .setNegativeButton("取消", (dialog, which) -> callback.onCancel())
                .setOnCancelListener(dialog -> callback.onCancel())
                .show());
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.encodeToString(value, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }
}

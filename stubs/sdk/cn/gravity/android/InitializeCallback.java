// Stand-in for the GravityEngine analytics SDK, whose server can't be had here: only what
// GravityEngineCordova calls.
package cn.gravity.android;

import org.json.JSONObject;

public interface InitializeCallback {
    void onFailed(String message, JSONObject data);

    void onSuccess(JSONObject responseActive, JSONObject responseDeepLink);
}

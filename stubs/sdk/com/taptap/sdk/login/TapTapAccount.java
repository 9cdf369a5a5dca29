// Stand-in for the TapTap sign-in SDK, which can't be had here: only what TaptapCordova calls.
package com.taptap.sdk.login;

public class TapTapAccount {
    private final AccessToken accessToken;

    TapTapAccount(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

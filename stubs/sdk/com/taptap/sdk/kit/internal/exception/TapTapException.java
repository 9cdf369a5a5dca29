// Stand-in for the TapTap sign-in SDK, which can't be had here: only what TaptapCordova calls.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) {
        super(message);
    }
}

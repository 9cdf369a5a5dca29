/*
 * Supplies a User-Agent string for ad requests. It prefers a manually set value, then an in-memory
 * automatic value, then one persisted in shared preferences, and as a last resort collects
 * WebSettings' default agent in the background. The manual value is loaded lazily from preferences
 * once, and collectAsync writes it back there. The automatic value is stored together with the OS
 * release it was captured under, so an OS change forces a fresh capture. Automatic collection is
 * suppressed when privacy data blocks "ua"; that decision is made once and cached, and all shared
 * state sits in atomics on one singleton.
 */
package com.tradplus.ads.base.common;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.tradplus.ads.base.Const;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.util.PrivacyDataInfo;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * WebView User-Agent：自动采集（delay 10s → SP）+ 手动内存缓存。
 */
public final class TPWebViewUserAgent {

    /**
     * Delay before the main-thread task that starts WebView collection, so the capture runs ten
     * seconds after the first collectAsync call.
     */
    private static final long COLLECT_DELAY_MS = 10_000L;
    private static final TPWebViewUserAgent INSTANCE = new TPWebViewUserAgent();

    /**
     * Once non-null it wins over every automatic path, and this class never clears it.
     */
    private final AtomicReference<String> manualUserAgent = new AtomicReference<>();
    /**
     * Filled either by publishAutoUa, which overwrites, or by rememberAutoUaIfEmpty, which writes
     * only the first value.
     */
    private final AtomicReference<String> cachedAutoUa = new AtomicReference<>();
    /**
     * Lets the body of collectAsync run at most once. The delayed task resets it only when it
     * finds no Context, so a later call can retry.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    /**
     * Set when the manual preference key has been read, so the read happens at most once per
     * process even if the key held nothing.
     */
    private final AtomicBoolean manualSpResolved = new AtomicBoolean();
    /**
     * null = 尚未从 PrivacyDataInfo 解析；non-null = 已解析。
     */
    private final AtomicReference<Boolean> autoUaPrivacyBlocked = new AtomicReference<>();

    private TPWebViewUserAgent() {
    }

    public static TPWebViewUserAgent getInstance() {
        return INSTANCE;
    }

    /**
     * A persisted agent is reused only when it is non-blank and was saved under exactly the
     * current release. For example, a value saved under "13" is rejected once the device reports
     * "14", and a null current release rejects everything.
     */
    static boolean isCacheValid(String ua, String savedOsVersion, String currentOs) {
        return valid(ua) != null && currentOs != null && currentOs.equals(savedOsVersion);
    }

    /**
     * Turns blank input into null and returns non-blank strings unchanged, without trimming. Every
     * stored agent passes through here, so the atomics never hold a blank string.
     */
    private static String valid(String value) {
        return (value == null || value.trim().isEmpty()) ? null : value;
    }

    /**
     * ua 不在 PrivacyDataInfo 时启动自动采集链路；手动 UA 走 {@link #setManualUserAgent(String)}。
     */
    public void collectAsync() {
        // The first caller claims the flag, and every later or concurrent call returns here.
        if (!scheduled.compareAndSet(false, true)) {
            return;
        }
        // With a manual agent nothing is collected. The manual value is only persisted, so
        // ensureManualLoadedFromSp can restore it in a later process.
        if (usesManualUserAgent()) {
            syncManualToSp(GlobalTradPlus.getInstance().getContext());
            return;
        }
        // Every early return from here down leaves scheduled set, so collection is not retried in
        // this process.
        if (isDisabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Context context = GlobalTradPlus.getInstance().getContext();
        if (context == null) {
            return;
        }
        String saved = SPCacheUtil.getString(context, Const.SPU_NAME, "user_agent", "");
        String savedOs = SPCacheUtil.getString(context, Const.SPU_NAME, "user_agent_os_version", "");
        String currentOs = Build.VERSION.RELEASE;
        // A cache hit publishes the stored value at once and skips the delayed WebView work.
        if (isCacheValid(saved, savedOs, currentOs)) {
            publishAutoUa(saved);
            return;
        }
        // After the delay on the main thread, the work is handed to the runDyCorePool executor.
        TPTaskManager.getInstance().runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                TPTaskManager.getInstance().runDyCorePool(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because a manual agent or a privacy block may have
                            // appeared during the delay.
                            if (usesManualUserAgent() || isDisabled()) {
                                return;
                            }
                            Context ctx = GlobalTradPlus.getInstance().getContext();
                            if (ctx == null) {
                                // This is the only path that clears scheduled, so a later
                                // collectAsync or getUA can schedule a new attempt.
                                scheduled.set(false);
                                return;
                            }
                            String ua = valid(WebSettings.getDefaultUserAgent(ctx));
                            if (ua == null) {
                                return;
                            }
                            SPCacheUtil.putString(ctx, Const.SPU_NAME, "user_agent", ua);
                            // Stores the release read when collectAsync ran, not when the task
                            // runs, so isCacheValid compares against that value.
                            SPCacheUtil.putString(ctx, Const.SPU_NAME, "user_agent_os_version", currentOs);
                            publishAutoUa(ua);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        }, COLLECT_DELAY_MS);
    }

    /**
     * Resolves manual, then in-memory automatic, then persisted automatic. When none exists it
     * triggers collectAsync and returns null, so a caller gets the collected value only on a later
     * call. Any exception yields null.
     */
    public String getUA() {
        try {
            ensureManualLoadedFromSp();
            String m = manualUserAgent.get();
            if (m != null) {
                return m;
            }
            // A privacy block returns null even when an automatic value is already cached.
            if (isDisabled()) {
                return null;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return null;
            }
            String cached = cachedAutoUa.get();
            if (cached != null) {
                return cached;
            }
            Context context = GlobalTradPlus.getInstance().getContext();
            if (context == null) {
                return null;
            }
            // Unlike collectAsync, this read does not compare the saved OS release.
            String spUa = valid(SPCacheUtil.getString(context, Const.SPU_NAME, "user_agent", ""));
            if (spUa != null) {
                // Fills memory only when it is empty, so a value already published by
                // publishAutoUa is kept.
                rememberAutoUaIfEmpty(spUa);
                return spUa;
            }
            collectAsync();
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 为 true 时禁用自动采集链路。
     */
    public void setAutoUaPrivacyBlocked(boolean blocked) {
        // From now on this overrides the lazy PrivacyDataInfo lookup in isDisabled. Passing false
        // does not rerun collectAsync if it has already claimed scheduled.
        autoUaPrivacyBlocked.set(blocked);
    }

    /**
     * Blank input is ignored, so an existing manual agent cannot be cleared. The value stays in
     * memory until collectAsync persists it.
     */
    public void setManualUserAgent(String ua) {
        String v = valid(ua);
        if (v == null) {
            return;
        }
        manualUserAgent.set(v);
    }

    boolean usesManualUserAgent() {
        // Triggers the one-time preference load first, so a manual agent saved in an earlier
        // process counts.
        ensureManualLoadedFromSp();
        return manualUserAgent.get() != null;
    }

    private void ensureManualLoadedFromSp() {
        if (manualUserAgent.get() != null) {
            return;
        }
        if (manualSpResolved.get()) {
            return;
        }
        Context context = GlobalTradPlus.getInstance().getContext();
        // Returns before marking the key resolved, so a later call retries once a Context exists.
        if (context == null) {
            return;
        }
        // Only the thread that wins this flag reads preferences.
        if (!manualSpResolved.compareAndSet(false, true)) {
            return;
        }
        String saved = valid(SPCacheUtil.getString(context, Const.SPU_NAME, "user_agent_manual", ""));
        if (saved != null) {
            // Compare-and-set keeps any value that setManualUserAgent stored in the meantime.
            manualUserAgent.compareAndSet(null, saved);
        }
    }

    /**
     * The write is best effort; any error is swallowed.
     */
    private void syncManualToSp(Context context) {
        String manual = manualUserAgent.get();
        if (context == null || manual == null) {
            return;
        }
        try {
            SPCacheUtil.putString(context, Const.SPU_NAME, "user_agent_manual", manual);
        } catch (Throwable ignored) {
        }
    }

    private void publishAutoUa(String ua) {
        String v = valid(ua);
        if (v == null) {
            return;
        }
        cachedAutoUa.set(v);
    }

    private void rememberAutoUaIfEmpty(String ua) {
        String v = valid(ua);
        if (v == null) {
            return;
        }
        cachedAutoUa.compareAndSet(null, v);
    }

    /**
     * The PrivacyDataInfo check runs only while the cache is null. If another thread or
     * setAutoUaPrivacyBlocked sets the cache first, the stored value is returned instead of the
     * one just computed.
     */
    private boolean isDisabled() {
        Boolean blocked = autoUaPrivacyBlocked.get();
        if (blocked != null) {
            return blocked;
        }
        boolean disabled = PrivacyDataInfo.getInstance().getPrivacyDeviceParam().containsKey("ua");
        if (autoUaPrivacyBlocked.compareAndSet(null, disabled)) {
            return disabled;
        }
        return autoUaPrivacyBlocked.get();
    }
}

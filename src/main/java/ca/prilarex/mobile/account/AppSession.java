package ca.prilarex.mobile.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tiny process-wide holder for the signed-in identity (bearer token, email,
 * role, tier, discount, expiry) plus the device push token and chat thread id.
 *
 * <p>Everything persists in {@code SharedPreferences} under {@link #PREFS}, so
 * a cold launch restores the previous sign-in. All access is guarded by a
 * single monitor and is safe to call from any thread.
 */
public final class AppSession {

    private static final String PREFS = "prilarex_native_store";

    private static final String KEY_TOKEN = "app_session_token";
    private static final String KEY_EMAIL = "app_session_email";
    private static final String KEY_ROLE = "app_session_role";
    private static final String KEY_TIER = "app_session_tier";
    private static final String KEY_DISCOUNT = "app_session_discount";
    private static final String KEY_EXPIRES = "app_session_expires";
    private static final String KEY_DEVICE_TOKEN = "app_session_device_token";
    /** Chat thread id, persisted so a resumed session keeps its history. */
    private static final String KEY_CHAT_THREAD = "app_session_chat_thread";
    /** A push token that has been recorded but not yet confirmed as delivered. */
    private static final String KEY_PENDING_DEVICE_TOKEN = "app_session_pending_device_token";

    private static AppSession instance;

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();

    // Identity mirrored in memory; persisted on every write so a process death
    // never loses a sign-in.
    private String token = "";
    private String email = "";
    private String role = "";
    private String tier = "";
    private double discountPct = 0d;
    private long expiresAt = 0L;

    /** Notified on the main thread whenever the signed-in identity changes. */
    public interface Listener {
        void onSessionChanged();
    }

    public static synchronized AppSession get(Context context) {
        if (instance == null) {
            // The application context is held so the singleton never keeps an Activity alive.
            instance = new AppSession(context.getApplicationContext());
        }
        return instance;
    }

    private AppSession(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only identity is cached. Device tokens and the chat thread id are read from preferences
        // on every call.
        synchronized (lock) {
            token = read(KEY_TOKEN);
            email = read(KEY_EMAIL);
            role = read(KEY_ROLE);
            tier = read(KEY_TIER);
            discountPct = readDouble(KEY_DISCOUNT);
            expiresAt = readLong(KEY_EXPIRES);
        }
    }

    /** True only when a token exists and, when an expiry was given, it has not lapsed. */
    public boolean isSignedIn() {
        synchronized (lock) {
            return signedInLocked();
        }
    }

    public String email() {
        synchronized (lock) {
            // Accessors return empty values once the token is missing or expired, even though the
            // stored fields are still held.
            return signedInLocked() ? email : "";
        }
    }

    public String role() {
        synchronized (lock) {
            return signedInLocked() ? role : "";
        }
    }

    public String tier() {
        synchronized (lock) {
            return signedInLocked() ? tier : "";
        }
    }

    public double discountPct() {
        synchronized (lock) {
            return signedInLocked() ? discountPct : 0d;
        }
    }

    /** The raw bearer token, or "" when signed out or expired. */
    public String token() {
        synchronized (lock) {
            return signedInLocked() ? token : "";
        }
    }

    /**
     * Saves the authenticated identity. {@code expiresAtMillis <= 0} means no
     * expiry and the session is treated as non-expiring.
     */
    public void store(String token, String email, String role, String tier, double discountPct,
                      long expiresAtMillis) {
        synchronized (lock) {
            this.token = AccountJson.nz(token).trim();
            this.email = AccountJson.nz(email).trim();
            this.role = AccountJson.nz(role).trim();
            this.tier = AccountJson.nz(tier).trim();
            // NaN, infinite, zero and negative discounts are all stored as 0.
            this.discountPct = sane(discountPct);
            // A zero or negative expiry is normalised to 0, which signedInLocked reads as never
            // expiring.
            this.expiresAt = expiresAtMillis > 0L ? expiresAtMillis : 0L;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_TOKEN, this.token);
            editor.putString(KEY_EMAIL, this.email);
            editor.putString(KEY_ROLE, this.role);
            editor.putString(KEY_TIER, this.tier);
            // Stored as text and read back with Double.parseDouble, so the round trip is exact.
            editor.putString(KEY_DISCOUNT, Double.toString(this.discountPct));
            editor.putLong(KEY_EXPIRES, this.expiresAt);
            // apply() writes asynchronously, but the in-memory fields are already updated, so
            // reads see the new values at once.
            editor.apply();
        }
        // Listeners are notified outside the lock and on every store, even when nothing changed.
        notifyListeners();
    }

    /** Drops the identity and the chat thread id. The device push tokens are kept. */
    public void clear() {
        boolean wasSignedIn;
        synchronized (lock) {
            // Checks the raw fields rather than signedInLocked, so clearing an expired session
            // still notifies listeners.
            wasSignedIn = token.length() > 0 || email.length() > 0;
            token = "";
            email = "";
            role = "";
            tier = "";
            discountPct = 0d;
            expiresAt = 0L;
            prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_EMAIL)
                .remove(KEY_ROLE)
                .remove(KEY_TIER)
                .remove(KEY_DISCOUNT)
                .remove(KEY_EXPIRES)
                .remove(KEY_CHAT_THREAD)
                .apply();
        }
        if (wasSignedIn) {
            notifyListeners();
        }
    }

    /**
     * The stored device push token, or "" when none has been recorded yet.
     * Survives sign-out (unlike {@link #token()}).
     */
    public String deviceToken() {
        synchronized (lock) {
            return read(KEY_DEVICE_TOKEN);
        }
    }

    public void setDeviceToken(String deviceToken) {
        synchronized (lock) {
            prefs.edit().putString(KEY_DEVICE_TOKEN, AccountJson.nz(deviceToken).trim()).apply();
        }
    }

    /** The push token still waiting to be confirmed, or "" when nothing is pending. */
    public String pendingDeviceToken() {
        synchronized (lock) {
            return read(KEY_PENDING_DEVICE_TOKEN);
        }
    }

    public void setPendingDeviceToken(String deviceToken) {
        synchronized (lock) {
            prefs.edit()
                .putString(KEY_PENDING_DEVICE_TOKEN, AccountJson.nz(deviceToken).trim())
                .apply();
        }
    }

    /** Clears the pending push token slot. */
    public void clearPendingDeviceToken() {
        synchronized (lock) {
            prefs.edit().remove(KEY_PENDING_DEVICE_TOKEN).apply();
        }
    }

    /**
     * The chat thread this install last spoke in, or "" when none.
     * Cleared on {@link #clear()}.
     */
    public String chatThreadId() {
        synchronized (lock) {
            return read(KEY_CHAT_THREAD);
        }
    }

    /** Stores the thread id; a blank id removes the stored one. */
    public void setChatThreadId(String threadId) {
        String value = AccountJson.nz(threadId).trim();
        synchronized (lock) {
            if (value.length() == 0) {
                prefs.edit().remove(KEY_CHAT_THREAD).apply();
            } else {
                prefs.edit().putString(KEY_CHAT_THREAD, value).apply();
            }
        }
    }

    /** True when the signed-in role is admin. */
    public boolean isAdmin() {
        // Goes through role(), so an expired session is never admin.
        return "admin".equalsIgnoreCase(role());
    }

    /**
     * Locally drops the admin role without signing out. Returns true when a
     * role was actually stripped (false if the role was already non-admin).
     */
    public boolean revokeAdmin() {
        synchronized (lock) {
            // Compares the raw role without checking sign-in, so an expired admin session can
            // still be stripped.
            if (!"admin".equalsIgnoreCase(role)) {
                return false;
            }
            role = "";
            // Only the role is cleared. Token, tier and discount stay, so the user remains signed
            // in.
            prefs.edit().putString(KEY_ROLE, "").apply();
        }
        notifyListeners();
        return true;
    }

    /** True when the signed-in role is a trade buyer (or a tier is set). */
    public boolean isTrade() {
        synchronized (lock) {
            // A non-empty tier alone makes the user trade, whatever the role.
            return signedInLocked()
                && ("trade".equalsIgnoreCase(role) || tier.length() > 0);
        }
    }

    public long expiresAt() {
        synchronized (lock) {
            // Not gated on sign-in: a lapsed expiry is still returned, and 0 means no expiry or
            // signed out.
            return expiresAt;
        }
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners() {
        if (listeners.isEmpty()) {
            return;
        }
        // The list is read when the posted task runs on the main thread, so it covers listeners
        // registered or removed in between.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    try {
                        // A throwing listener is ignored so the others still run.
                        listener.onSessionChanged();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /** Caller must hold {@link #lock}. */
    private boolean signedInLocked() {
        if (token.length() == 0) {
            return false;
        }
        // Strict comparison: the session lapses at exactly expiresAt.
        return expiresAt <= 0L || expiresAt > System.currentTimeMillis();
    }

    private String read(String key) {
        try {
            // getString throws ClassCastException when the key holds another type; that case reads
            // as "".
            return AccountJson.nz(prefs.getString(key, ""));
        } catch (Exception ignored) {
            return "";
        }
    }

    private double readDouble(String key) {
        try {
            // A missing discount reads as "" and fails to parse, giving 0.
            return sane(Double.parseDouble(read(key)));
        } catch (Exception ignored) {
            return 0d;
        }
    }

    private long readLong(String key) {
        try {
            return prefs.getLong(key, 0L);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static double sane(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0d) {
            return 0d;
        }
        return value;
    }
}

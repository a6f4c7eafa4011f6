/*
 * Wraps the app's account, chat and staff endpoints in asynchronous methods that check and
 * normalize input on the caller's thread, then run the HTTP work on a shared pool of four threads.
 * Each public method either rejects bad input at once through deliver or hands a Work to submit,
 * which posts the result or a friendlier error back on the main looper. Every JSON request goes
 * through call, which attaches the bearer token from AppSession according to the auth mode, clears
 * the session on a 401 and revokes the cached admin role on a 403 under the admin prefix. Sign-in,
 * device registration and sign-out share session state: a push token stays pending until a
 * signed-in registration succeeds.
 */
package ca.prilarex.mobile.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import ca.prilarex.mobile.net.HttpFetcher;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background gateway to the customer/admin API under {@code /api/app/*}.
 *
 * <ul>
 *   <li><strong>Auth.</strong> Most endpoints require {@code Authorization: Bearer
 *       &lt;token&gt;} — we read the token from {@link AppSession} and surface a
 *       friendly message if it's missing or expired.</li>
 *   <li><strong>Device registration.</strong> Push tokens can
 *       arrive before sign-in, so we cache the latest one in
 *       {@link AppSession#setPendingDeviceToken(String)} and send it
 *       right after a successful sign-in.</li>
 *   <li><strong>Admin routes are restricted to staff.</strong> A 403 on an
 *       admin path revokes the cached admin role.</li>
 * </ul>
 *
 * <p>Threading: callers pass a {@link Callback}; the call runs on an
 * executor and posts the result to the main looper.
 */
public final class AccountApi {

    /**
     * Read once at class load from a system property, with a built-in default; every request URL
     * is this base followed by a path that starts with a slash.
     */
    public static final String BASE = System.getProperty("prilarex.apiBase", "https://api.plankway.example");
    /**
     * Paths under this prefix get two extra rules: adminSend refuses any other path, and a 403 on
     * them makes call revoke the cached admin role.
     */
    public static final String ADMIN_PREFIX = "/api/app/admin/";
    private static final String PLATFORM = "android";
    private static final int DEFAULT_LIMIT = 20;
    /**
     * clampLimit turns a non-positive limit into DEFAULT_LIMIT and caps larger ones at MAX_LIMIT
     * before any paged path is built.
     */
    private static final int MAX_LIMIT = 100;
    /**
     * Auth modes for call: AUTH_NONE sends no bearer, AUTH_REQUIRED fails locally with a 401
     * ApiException when no token exists, and AUTH_OPTIONAL sends the token when present and goes
     * out anonymously otherwise.
     */
    private static final int AUTH_NONE = 0;
    private static final int AUTH_REQUIRED = 1;
    private static final int AUTH_OPTIONAL = 2;
    /**
     * Only the label download uses this, for both its connect and its read timeout; JSON calls go
     * through HttpFetcher with whatever timeouts it applies.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * pruneLabelCache deletes label files last modified before now minus this age, then trims the
     * rest to LABEL_CACHE_MAX_FILES.
     */
    private static final long LABEL_CACHE_MAX_AGE_MS = 604800000L;
    private static final int LABEL_CACHE_MAX_FILES = 20;
    /**
     * Byte ceiling for one downloaded document; downloadToCache aborts and deletes the partial
     * file as soon as the running total passes it.
     */
    private static final long MAX_DOWNLOAD_BYTES = 26214400L;

    /**
     * Scope values go out verbatim as the scope query value of adminOrders; nothing here checks a
     * scope against this set.
     */
    public static final String SCOPE_ALL = "all";
    public static final String SCOPE_AUTOMATIC = "active";
    public static final String SCOPE_IMPORTED = "imported";
    public static final String SCOPE_TEST = "test";

    /**
     * Invoked on the main thread once per request when the callback is not null: either value is
     * non-null and error is null, or value is null and error is non-null.
     */
    public interface Callback<T> {
        void onResult(T value, Exception error);
    }

    /**
     * Background unit run by submit; any exception it throws reaches the callback after friendly
     * maps it, and a null return is reported by deliver as the generic error.
     */
    private interface Work<T> { T run() throws Exception; }

    private final Context appContext;
    private final AppSession session;
    private final String appVersion;
    /**
     * Up to four requests run at the same time, so callbacks for separate calls may arrive in a
     * different order than the calls were made.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper so every callback runs on the UI thread, whichever pool thread
     * finished the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static AccountApi instance;

    /**
     * Lazily creates the single instance under the class lock; only the application context is
     * kept, so passing an Activity does not keep that Activity reachable through the singleton.
     */
    public static synchronized AccountApi get(Context context) {
        if (instance == null) {
            instance = new AccountApi(context.getApplicationContext());
        }
        return instance;
    }

    private AccountApi(Context appContext) {
        this.appContext = appContext;
        this.session = AppSession.get(appContext);
        // User-agent setup runs here, before any request can be issued, because every network
        // method goes through this instance.
        HttpFetcher.initUserAgent(appContext);
        // Read once; postDevice sends it as appVersion with every device registration.
        this.appVersion = readVersionName(appContext);
    }

    public AppSession session() { return session; }

    // ---------- Auth ----------

    public void requestCode(String emailInput, final Callback<Boolean> cb) {
        // Trimmed and lowercased with Locale.US, so mixed case and surrounding spaces collapse to
        // one form; null becomes empty and is rejected below without a request.
        final String email = normalizeEmail(emailInput);
        if (email.length() == 0) {
            deliver(cb, null, new Exception("Enter your email address."));
            return;
        }
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("lang", language());
                // AUTH_NONE because no token exists yet; the response body is ignored, and only a
                // non-2xx status turns into an error.
                call("POST", "/api/app/auth/request", body.toString(), AUTH_NONE);
                return Boolean.TRUE;
            }
        });
    }

    public void verifyCode(String emailInput, String codeInput, final Callback<Boolean> cb) {
        final String email = normalizeEmail(emailInput);
        // Non-digits are stripped, so "123 456" and "123-456" both become "123456"; input with no
        // digits becomes empty and fails the check below.
        final String code = digitsOnly(codeInput);
        if (email.length() == 0) {
            deliver(cb, null, new Exception("Enter your email address."));
            return;
        }
        if (code.length() == 0) {
            deliver(cb, null, new Exception("Enter the 6-digit code we emailed you."));
            return;
        }
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("code", code);
                JSONObject json = call("POST", "/api/app/auth/verify", body.toString(), AUTH_NONE);
                // A 2xx reply without a token is still treated as a rejected code, so the caller
                // gets a specific message instead of a signed-in state with no credentials.
                String token = AccountJson.str(json, "token");
                if (token.length() == 0) {
                    throw new ApiException(401, "bad_code",
                            "That code did not work. Request a new one.");
                }
                String verifiedEmail = AccountJson.str(json, "email");
                // Falls back to the locally normalized address when the server leaves the email
                // field out or empty.
                if (verifiedEmail.length() <= 0) verifiedEmail = email;
                // The session must be stored before flushPendingDevice runs, because it checks
                // isSignedIn and its AUTH_REQUIRED call needs the new token.
                session.store(token, verifiedEmail,
                        AccountJson.str(json, "role"),
                        AccountJson.str(json, "tier"),
                        AccountJson.firstDbl(json, "discountPct", "discount"),
                        AccountJson.firstMillis(json, "expiresAtMs", "expiresAt"));
                // Queues a separate background registration for a push token that arrived before
                // sign-in; its outcome does not affect this callback.
                flushPendingDevice();
                return Boolean.TRUE;
            }
        });
    }

    public void signOut(final Callback<Boolean> cb) {
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception {
                // Read up front, before session.clear below wipes local state, so the token can be
                // parked as pending afterwards.
                String deviceToken = session.deviceToken();
                // If we were signed in, try to unregister the device and
                // sign out gracefully. Either path then clears local state.
                if (session.isSignedIn()) {
                    // Unregistering runs first, while the session still holds the token its
                    // AUTH_REQUIRED call needs; failures of either request are swallowed so
                    // sign-out always completes locally.
                    if (deviceToken.length() > 0) {
                        try {
                            JSONObject unregister = new JSONObject();
                            unregister.put("token", deviceToken);
                            call("DELETE", "/api/app/devices", unregister.toString(), AUTH_REQUIRED);
                        } catch (Exception ignored) { /* non-fatal */ }
                    }
                    try {
                        call("POST", "/api/app/auth/logout", "{}", AUTH_REQUIRED);
                    } catch (Exception ignored) { /* non-fatal */ }
                }
                // Parks the current push token as the pending one, the slot that
                // flushPendingDevice reads after the next verifyCode.
                if (deviceToken.length() > 0) {
                    session.setPendingDeviceToken(deviceToken);
                }
                session.clear();
                return Boolean.TRUE;
            }
        });
    }

    // ---------- Account state ----------

    public void me(final Callback<Profile> cb) {
        submit(cb, new Work<Profile>() {
            @Override public Profile run() throws Exception {
                // Profile.fromJson gets an empty object when the server answers 2xx with no body,
                // since parseObject maps a blank body to an empty object.
                return Profile.fromJson(call("GET", "/api/app/me", null, AUTH_REQUIRED));
            }
        });
    }

    public void orders(int limit, int offset, final Callback<OrderPage> cb) {
        // Example: orders(0, -10) requests limit=20&offset=0, and orders(500, 40) requests
        // limit=100&offset=40.
        final int safeLimit = clampLimit(limit);
        final int safeOffset = Math.max(0, offset);
        submit(cb, new Work<OrderPage>() {
            @Override public OrderPage run() throws Exception {
                String path = "/api/app/orders?limit=" + safeLimit + "&offset=" + safeOffset;
                OrderPage page = OrderPage.fromJson(call("GET", path, null, AUTH_REQUIRED));
                // A true hasMore from the server is kept; otherwise withComputedHasMore derives it
                // from the offset, the page size and the total.
                return withComputedHasMore(page, safeOffset);
            }
        });
    }

    public void orderDetail(String idInput, final Callback<OrderDetail> cb) {
        // Trimmed here and sent as one encoded path segment below, so a slash or space in the id
        // travels as %2F or %20 inside that segment.
        final String id = trim(idInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing order number."));
            return;
        }
        submit(cb, new Work<OrderDetail>() {
            @Override public OrderDetail run() throws Exception {
                String path = "/api/app/orders/" + encodePathSegment(id);
                return OrderDetail.fromJson(call("GET", path, null, AUTH_REQUIRED));
            }
        });
    }

    public void quotes(final Callback<QuoteList> cb) {
        submit(cb, new Work<QuoteList>() {
            @Override public QuoteList run() throws Exception {
                return QuoteList.fromJson(call("GET", "/api/app/quotes", null, AUTH_REQUIRED));
            }
        });
    }

    public void notifications(int limit, final Callback<NotificationPage> cb) {
        final int safeLimit = clampLimit(limit);
        submit(cb, new Work<NotificationPage>() {
            @Override public NotificationPage run() throws Exception {
                String path = "/api/app/notifications?limit=" + safeLimit;
                return NotificationPage.fromJson(call("GET", path, null, AUTH_REQUIRED));
            }
        });
    }

    public void markRead(List<Long> ids, boolean markAll, final Callback<Integer> cb) {
        // Copies the ids and drops null entries before the worker runs, so later changes to the
        // caller's list do not reach the request.
        final List<Long> safeIds = new ArrayList<Long>();
        if (ids != null) {
            for (Long id : ids) if (id != null) safeIds.add(id);
        }
        submit(cb, new Work<Integer>() {
            @Override public Integer run() throws Exception {
                JSONObject body = new JSONObject();
                // markAll takes precedence: the ids are ignored and the body carries only
                // all=true; with markAll false and no ids, an empty ids array is sent.
                if (markAll) {
                    body.put("all", true);
                } else {
                    JSONArray values = new JSONArray();
                    for (long id : safeIds) values.put(id);
                    body.put("ids", values);
                }
                JSONObject json = call("POST", "/api/app/notifications/read", body.toString(), AUTH_REQUIRED);
                // The returned unread count is floored at zero, so a negative value from the
                // server comes back as 0.
                return Math.max(0, AccountJson.i(json, "unread"));
            }
        });
    }

    public void registerDevice(String tokenInput, final Callback<Boolean> cb) {
        // Blank or null tokens are rejected before anything is stored in the session.
        final String deviceToken = trim(tokenInput);
        if (deviceToken.length() == 0) {
            deliver(cb, null, new Exception("Missing device token."));
            return;
        }
        // Always remember the token so the next sign-in
        // re-attaches it to the just-created session.
        session.setPendingDeviceToken(deviceToken);

        if (!session.isSignedIn()) {
            // Not signed in yet — caller can fire-and-forget; the token
            // lands on the server as soon as they verify their code.
            deliver(cb, Boolean.TRUE, null);
            return;
        }
        // postDevice uses AUTH_REQUIRED; if the session ends between the check above and the call,
        // call fails with the signed_out ApiException and the token stays pending.
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception { return postDevice(deviceToken); }
        });
    }

    // ---------- Chat ----------

    public void chatThreads(final Callback<List<ChatThread>> cb) {
        submit(cb, new Work<List<ChatThread>>() {
            @Override public List<ChatThread> run() throws Exception {
                // parseThreads keeps only array entries that are JSON objects and skips the rest.
                return parseThreads(call("GET", "/api/app/chat/threads", null, AUTH_REQUIRED));
            }
        });
    }

    public void chatSend(String threadInput, String messageInput, String pageInput,
                         final Callback<ChatReply> cb) {
        // Thread id and page are optional and left out of the body when blank; only an empty
        // message is refused before any request.
        final String threadId = trim(threadInput);
        final String message = trim(messageInput);
        final String page = trim(pageInput);
        if (message.length() == 0) {
            deliver(cb, null, new Exception("Type a message first."));
            return;
        }
        submit(cb, new Work<ChatReply>() {
            @Override public ChatReply run() throws Exception {
                JSONObject body = new JSONObject();
                if (threadId.length() > 0) body.put("threadId", threadId);
                body.put("message", message);
                body.put("lang", language());
                if (page.length() > 0) body.put("page", page);
                ChatReply reply;
                try {
                    // AUTH_OPTIONAL lets a signed-out user chat anonymously, while a signed-in
                    // user's token is attached.
                    reply = ChatReply.fromJson(call("POST", "/api/chat", body.toString(), AUTH_OPTIONAL));
                } catch (ApiException ex) {
                    // Only the assistant-paused code becomes a normal reply; every other
                    // ApiException is rethrown and reaches the callback as an error.
                    if (!CODE_ASSISTANT_PAUSED.equals(ex.code)) throw ex;
                    // The assistant is paused; keep the thread the server reported, if any.
                    String pausedThread = AccountJson.str(ex.payload, "threadId");
                    if (pausedThread.length() == 0) {
                        pausedThread = threadId;
                    } else {
                        session.setChatThreadId(pausedThread);
                    }
                    return ChatReply.paused(pausedThread);
                }
                // Storing the id lets the next message continue this thread; an empty id in the
                // reply leaves the stored one as it was.
                if (reply.threadId.length() > 0) {
                    session.setChatThreadId(reply.threadId);
                }
                return reply;
            }
        });
    }

    /**
     * Poll for teammate replies. {@code threadId} is required (an empty
     * result is delivered otherwise), {@code afterMillis} is
     * the millisecond watermark — pass {@code 0} for the initial pull.
     */
    public void chatPoll(String threadInput, long afterMillis, final Callback<ChatPollResult> cb) {
        final String threadId = trim(threadInput);
        // Negative watermarks are clamped to zero, and zero leaves the after parameter out, which
        // makes the request the initial pull.
        final long after = Math.max(0L, afterMillis);
        if (threadId.length() == 0) {
            // A blank thread id yields an empty success result without any request, not an error.
            deliver(cb, ChatPollResult.empty(), null);
            return;
        }
        submit(cb, new Work<ChatPollResult>() {
            @Override public ChatPollResult run() throws Exception {
                StringBuilder pathBuilder = new StringBuilder();
                // urlEncode applies query encoding, where a space becomes '+'; path segments use
                // encodePathSegment instead.
                pathBuilder.append("/api/chat?threadId=").append(urlEncode(threadId));
                if (after > 0L) {
                    pathBuilder.append("&after=").append(after);
                }
                return ChatPollResult.fromJson(call("GET", pathBuilder.toString(), null, AUTH_OPTIONAL));
            }
        });
    }

    // ---------- Admin ----------

    public void adminSummary(final Callback<AdminSummary> cb) {
        submit(cb, new Work<AdminSummary>() {
            @Override public AdminSummary run() throws Exception {
                return AdminSummary.fromJson(call("GET", "/api/app/admin/summary", null, AUTH_REQUIRED));
            }
        });
    }

    public void adminOrders(String statusInput, String searchInput, int limit, int offset,
                            Callback<OrderPage> cb) {
        // Delegates with a blank scope, which leaves the scope parameter out of the query.
        adminOrders(statusInput, searchInput, "", limit, offset, cb);
    }

    /**
     * Staff order queue. {@code scope} is blank or one of
     * {@link #SCOPE_ALL}, {@link #SCOPE_AUTOMATIC}, {@link #SCOPE_TEST}
     * and {@link #SCOPE_IMPORTED}.
     */
    public void adminOrders(String statusInput, String searchInput, String scopeInput,
                            int limit, int offset, Callback<OrderPage> cb) {
        final String status = trim(statusInput);
        final String search = trim(searchInput);
        final String scope = trim(scopeInput);
        final int safeLimit = clampLimit(limit);
        final int safeOffset = Math.max(0, offset);
        submit(cb, new Work<OrderPage>() {
            @Override public OrderPage run() throws Exception {
                StringBuilder sb = new StringBuilder();
                // Example: status "shipped", search "a b", blank scope, limit 0 and offset 5 give
                // limit=20&offset=5&status=shipped&q=a+b.
                sb.append("/api/app/admin/orders?limit=").append(safeLimit);
                sb.append("&offset=").append(safeOffset);
                if (status.length() > 0) sb.append("&status=").append(urlEncode(status));
                if (search.length() > 0) sb.append("&q=").append(urlEncode(search));
                if (scope.length() > 0) sb.append("&scope=").append(urlEncode(scope));
                OrderPage page = OrderPage.fromJson(call("GET", sb.toString(), null, AUTH_REQUIRED));
                return withComputedHasMore(page, safeOffset);
            }
        });
    }

    /**
     * Update one staff order. Blank values are left out of the request.
     */
    public void adminUpdateOrder(String idInput, String statusInput, String carrierInput,
                                 String trackingInput, final Callback<Boolean> cb) {
        final String id = trim(idInput);
        final String status = trim(statusInput);
        final String carrier = trim(carrierInput);
        final String tracking = trim(trackingInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing order number."));
            return;
        }
        // At least one field must change; a request carrying only the id is refused locally.
        if (status.length() == 0 && carrier.length() == 0 && tracking.length() == 0) {
            deliver(cb, null, new Exception("Choose a status or enter tracking details first."));
            return;
        }
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception {
                JSONObject body = new JSONObject();
                body.put("id", id);
                if (status.length() > 0) body.put("status", status);
                if (carrier.length() > 0) body.put("trackingCarrier", carrier);
                if (tracking.length() > 0) body.put("trackingNumber", tracking);
                JSONObject json = call("PATCH", "/api/app/admin/orders",
                        body.toString(), AUTH_REQUIRED);
                // A 2xx body without an ok field counts as success; an explicit ok=false is
                // delivered as the value false, not as an error.
                return json.optBoolean("ok", true);
            }
        });
    }

    /** Staff chat inbox — same thread shape as the account's own threads. */
    public void adminChats(int limit, int offset, Callback<List<ChatThread>> cb) {
        final int safeLimit = clampLimit(limit);
        final int safeOffset = Math.max(0, offset);
        submit(cb, new Work<List<ChatThread>>() {
            @Override public List<ChatThread> run() throws Exception {
                String path = "/api/app/admin/chats?limit=" + safeLimit + "&offset=" + safeOffset;
                return parseThreads(call("GET", path, null, AUTH_REQUIRED));
            }
        });
    }

    public void adminChatMessages(String threadInput, Callback<ChatPollResult> cb) {
        final String threadId = trim(threadInput);
        if (threadId.length() == 0) {
            deliver(cb, null, new Exception("Missing conversation."));
            return;
        }
        submit(cb, new Work<ChatPollResult>() {
            @Override public ChatPollResult run() throws Exception {
                // The thread id is encoded as a single path segment, so characters such as '/'
                // cannot add path levels.
                String path = "/api/app/admin/chats/" + encodePathSegment(threadId);
                return ChatPollResult.fromJson(call("GET", path, null, AUTH_REQUIRED));
            }
        });
    }

    public void adminChatReply(String threadInput, String messageInput, Callback<Boolean> cb) {
        final String threadId = trim(threadInput);
        final String message = trim(messageInput);
        if (threadId.length() == 0) {
            deliver(cb, null, new Exception("Missing conversation."));
            return;
        }
        if (message.length() == 0) {
            deliver(cb, null, new Exception("Type a reply first."));
            return;
        }
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception {
                JSONObject body = new JSONObject();
                body.put("message", message);
                String path = "/api/app/admin/chats/" + encodePathSegment(threadId) + "/reply";
                JSONObject json = call("POST", path, body.toString(), AUTH_REQUIRED);
                return json.optBoolean("ok", true);
            }
        });
    }

    /** Staff quote inbox, optionally filtered by {@code status}. */
    public void adminQuotes(String statusInput, int limit, int offset, Callback<QuoteList> cb) {
        final String status = trim(statusInput);
        final int safeLimit = clampLimit(limit);
        final int safeOffset = Math.max(0, offset);
        submit(cb, new Work<QuoteList>() {
            @Override public QuoteList run() throws Exception {
                StringBuilder sb = new StringBuilder();
                sb.append("/api/app/admin/quotes?limit=").append(safeLimit);
                sb.append("&offset=").append(safeOffset);
                if (status.length() > 0) sb.append("&status=").append(urlEncode(status));
                return QuoteList.fromJson(call("GET", sb.toString(), null, AUTH_REQUIRED));
            }
        });
    }

    public void adminUpdateQuote(String idInput, String statusInput, String notesInput,
                                 String totalInput, final Callback<Boolean> cb) {
        final String quoteId = trim(idInput);
        final String status = trim(statusInput);
        // Notes keep their whitespace and are always sent, as an empty string when the input is
        // null.
        final String notes = notesInput == null ? "" : notesInput;
        final String total = trim(totalInput);
        if (quoteId.length() == 0) {
            deliver(cb, null, new Exception("Missing quote number."));
            return;
        }
        // A total such as "12,50" is refused before any request; isNumeric accepts whatever
        // Double.parseDouble accepts, including "1e3".
        if (total.length() > 0 && !isNumeric(total)) {
            deliver(cb, null, new Exception("Enter the quoted total as a number, like 1899.00."));
            return;
        }
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception {
                JSONObject body = new JSONObject();
                body.put("id", quoteId);
                if (status.length() > 0) body.put("status", status);
                body.put("notes", notes);
                // A blank total is sent as an empty string rather than left out, while a numeric
                // one goes out as a JSON number, e.g. "1899.00" becomes 1899.0.
                body.put("quotedTotal", total.length() == 0 ? "" : Double.valueOf(total));
                JSONObject json = call("POST", "/api/app/admin/quotes/update", body.toString(), AUTH_REQUIRED);
                // Prefers an updated field, then ok, and treats a 2xx body with neither as
                // success.
                return json.optBoolean("updated", json.optBoolean("ok", true));
            }
        });
    }

    /**
     * Staff chat controls. Either {@code mode} or {@code status}
     * may be blank when only one control changed.
     */
    public void adminUpdateChat(String threadInput, String modeInput, String statusInput,
                                final Callback<Boolean> cb) {
        final String threadId = trim(threadInput);
        final String mode = trim(modeInput);
        final String status = trim(statusInput);
        if (threadId.length() == 0) {
            deliver(cb, null, new Exception("Missing conversation."));
            return;
        }
        // Mode and status change independently; either may be blank, but not both.
        if (mode.length() == 0 && status.length() == 0) {
            deliver(cb, null, new Exception("Nothing to change on this conversation."));
            return;
        }
        submit(cb, new Work<Boolean>() {
            @Override public Boolean run() throws Exception {
                JSONObject body = new JSONObject();
                if (mode.length() > 0) body.put("mode", mode);
                if (status.length() > 0) body.put("status", status);
                String path = "/api/app/admin/chats/" + encodePathSegment(threadId) + "/update";
                JSONObject json = call("POST", path, body.toString(), AUTH_REQUIRED);
                return json.optBoolean("updated", json.optBoolean("ok", true));
            }
        });
    }

    /**
     * Generic GET for lower-frequency staff panels.
     * {@code pathAndQuery} must begin with {@link #ADMIN_PREFIX}.
     */
    public void adminGet(String pathAndQuery, Callback<JSONObject> cb) {
        // adminSend checks the prefix, so a path outside it fails through the callback without a
        // request.
        adminSend("GET", pathAndQuery, null, cb);
    }

    /** Generic staff write bridge for non-vital admin workflows. */
    public void adminWrite(String method, String pathAndQuery, JSONObject body,
                           Callback<JSONObject> cb) {
        adminSend(method, pathAndQuery, body, cb);
    }

    /** Live staff queue. */
    public void adminLive(int limit, Callback<JSONObject> cb) {
        // The built path begins with the admin prefix, so it passes the adminSend check.
        adminGet("/api/app/admin/live?limit=" + clampLimit(limit), cb);
    }

    /** Paged supplier list. */
    public void adminSuppliers(int limit, int offset, Callback<JSONObject> cb) {
        adminGet("/api/app/admin/suppliers?limit=" + clampLimit(limit)
                + "&offset=" + Math.max(0, offset), cb);
    }

    /** Triggers the sync endpoint for one supplier. */
    public void adminSyncSupplier(String supplierIdInput, Callback<JSONObject> cb) {
        final String supplierId = trim(supplierIdInput);
        if (supplierId.length() == 0) {
            deliver(cb, null, new Exception("Missing supplier."));
            return;
        }
        // JSONObject.put declares a checked exception, so the catch is needed; any failure there
        // reports the same missing-supplier message.
        JSONObject body = new JSONObject();
        try {
            body.put("id", supplierId);
        } catch (Exception ex) {
            deliver(cb, null, new Exception("Missing supplier."));
            return;
        }
        adminSend("POST", "/api/app/admin/suppliers/sync", body, cb);
    }

    public void adminCatalogHealth(Callback<JSONObject> cb) {
        adminGet("/api/app/admin/catalog-health", cb);
    }

    public void adminReviews(int rating, String status, int limit, int offset,
                             Callback<JSONObject> cb) {
        // A rating of zero or below becomes a blank string, which the overload below treats as all
        // ratings.
        adminReviews(rating > 0 ? String.valueOf(rating) : "", status, limit, offset, cb);
    }

    /** Review browser. A blank or "0" rating means all ratings; a blank status is omitted. */
    public void adminReviews(String rating, String status, int limit, int offset,
                             Callback<JSONObject> cb) {
        StringBuilder path = new StringBuilder("/api/app/admin/reviews?limit=")
                .append(clampLimit(limit)).append("&offset=").append(Math.max(0, offset));
        String rawRating = trim(rating);
        // Both "" and "0" leave the rating filter off; any other value is query-encoded as given.
        if (rawRating.length() > 0 && !"0".equals(rawRating)) {
            path.append("&rating=").append(urlEncode(rawRating));
        }
        String rawStatus = trim(status);
        if (rawStatus.length() > 0) {
            path.append("&status=").append(urlEncode(rawStatus));
        }
        adminGet(path.toString(), cb);
    }

    /** Applies a moderation action to one review. */
    public void adminModerateReview(String reviewId, String action, Callback<JSONObject> cb) {
        final String id = trim(reviewId);
        final String verb = trim(action);
        // Both the id and the action are required, and either missing gives the same message.
        if (id.length() == 0 || verb.length() == 0) {
            deliver(cb, null, new Exception("Missing review."));
            return;
        }
        JSONObject body = new JSONObject();
        try { body.put("id", id); body.put("action", verb); }
        catch (Exception ignored) { deliver(cb, null, new Exception("Missing review.")); return; }
        adminSend("POST", "/api/app/admin/reviews/moderate", body, cb);
    }

    public void adminCarts(int limit, int offset, Callback<JSONObject> cb) {
        adminGet("/api/app/admin/carts?limit=" + clampLimit(limit)
                + "&offset=" + Math.max(0, offset), cb);
    }

    public void adminCartDetail(String archiveIdInput, Callback<JSONObject> cb) {
        final String id = trim(archiveIdInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing cart."));
            return;
        }
        // The archive id is encoded as one path segment before it is appended.
        adminGet("/api/app/admin/carts/" + encodePathSegment(id), cb);
    }

    /** Asks the server to send the abandoned-cart recovery email. */
    public void adminSendCartRecovery(String archiveIdInput, Callback<JSONObject> cb) {
        final String id = trim(archiveIdInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing cart."));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("id", id);
        } catch (Exception ex) {
            deliver(cb, null, new Exception("Missing cart."));
            return;
        }
        adminSend("POST", "/api/app/admin/carts/recover", body, cb);
    }

    /** Staff activity report. */
    public void adminActivity(int limit, Callback<JSONObject> cb) {
        adminGet("/api/app/admin/activity?limit=" + clampLimit(limit), cb);
    }

    /** Shipping preview for one order. */
    public void adminShipPreview(String orderIdInput, Callback<JSONObject> cb) {
        // This posts through call directly instead of adminSend, so no prefix check runs here; the
        // 403 handling in call still applies because the path starts with ADMIN_PREFIX.
        final String id = trim(orderIdInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing order number."));
            return;
        }
        submit(cb, new Work<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                JSONObject body = new JSONObject();
                body.put("id", id);
                return call("POST", "/api/app/admin/orders/ship", body.toString(), AUTH_REQUIRED);
            }
        });
    }

    /** Label availability for one order. */
    public void adminOrderLabel(String orderIdInput, Callback<JSONObject> cb) {
        final String id = trim(orderIdInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing order number."));
            return;
        }
        // The id is query-encoded, so a space becomes '+' and '&' becomes %26.
        adminGet("/api/app/admin/orders/label?id=" + urlEncode(id), cb);
    }

    /**
     * Downloads one label document of an order as a PDF into the app cache.
     */
    public void adminOrderLabelDocument(String orderIdInput, String documentInput,
                                        Callback<File> cb) {
        final String id = trim(orderIdInput);
        // Each value is query-encoded for the request and also reduced by safeFileName for the
        // cache file name.
        final String document = trim(documentInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing order number."));
            return;
        }
        if (document.length() == 0) {
            deliver(cb, null, new Exception("Missing document."));
            return;
        }
        submit(cb, new Work<File>() {
            @Override public File run() throws Exception {
                String path = "/api/app/admin/orders/label?id=" + urlEncode(id)
                        + "&doc=" + urlEncode(document);
                // Example: id "A 12/3" and document "label" write labels/label-A-12-3-label.pdf; a
                // repeat download of the same pair overwrites that file.
                return downloadToCache(path,
                        "label-" + safeFileName(id) + "-" + safeFileName(document) + ".pdf");
            }
        });
    }

    /** Pick list for one order. */
    public void adminOrderPickList(String orderIdInput, Callback<JSONObject> cb) {
        final String id = trim(orderIdInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing order number."));
            return;
        }
        adminGet("/api/app/admin/orders/pick-list?id=" + urlEncode(id), cb);
    }

    /**
     * Sends one order email of the given kind through the server.
     */
    public void adminOrderEmail(String orderIdInput, String kindInput,
                                Callback<JSONObject> cb) {
        final String id = trim(orderIdInput);
        final String kind = trim(kindInput);
        if (id.length() == 0) {
            deliver(cb, null, new Exception("Missing order number."));
            return;
        }
        if (kind.length() == 0) {
            deliver(cb, null, new Exception("Choose which email to send."));
            return;
        }
        submit(cb, new Work<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                JSONObject body = new JSONObject();
                body.put("id", id);
                body.put("kind", kind);
                // Uses this device's current language.
                body.put("lang", language());
                return call("POST", "/api/app/admin/orders/email",
                        body.toString(), AUTH_REQUIRED);
            }
        });
    }

    /**
     * Authenticated back-office bridge for {@code /api/app/admin/*}.
     * The path is constrained to the app admin namespace.
     */
    public void adminSend(String method, String path, JSONObject body,
                          final Callback<JSONObject> cb) {
        // A blank method defaults to GET; uppercasing with Locale.US keeps a method name from
        // changing under locales with special casing rules, such as Turkish.
        final String verb = trim(method).length() == 0 ? "GET" : trim(method).toUpperCase(Locale.US);
        final String route = trim(path);
        final String jsonBody = body == null ? null : body.toString();
        // The check runs on the trimmed path, so leading spaces are ignored; any other path is
        // refused before a request is built.
        if (!route.startsWith(ADMIN_PREFIX)) {
            deliver(cb, null, new Exception("That is not a back-office route."));
            return;
        }
        submit(cb, new Work<JSONObject>() {
            @Override public JSONObject run() throws Exception {
                return call(verb, route, jsonBody, AUTH_REQUIRED);
            }
        });
    }

    // ---------- Internals ----------

    private <T> void submit(final Callback<T> cb, final Work<T> work) {
        // The work and the callback dispatch both run on the pool, so submit returns at once.
        executor.execute(new Runnable() {
            @Override public void run() {
                T value = null;
                Exception error = null;
                try {
                    value = work.run();
                } catch (Exception ex) {
                    // friendly keeps ApiException unchanged so callers can read status and code,
                    // and rewraps every other failure with a user-facing message.
                    error = friendly(ex);
                }
                deliver(cb, value, error);
            }
        });
    }

    private <T> void deliver(final Callback<T> cb, final T value, final Exception error) {
        // A null callback, which flushPendingDevice passes, drops the result while the work itself
        // still runs.
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // A non-null value always wins, so a Work that returns null without throwing
                // reaches the callback as the generic error.
                if (value != null) cb.onResult(value, null);
                else cb.onResult(null, error != null ? error : new Exception("Something went wrong. Please try again."));
            }
        });
    }

    private JSONObject call(String method, String path, String jsonBody, int authMode) throws Exception {
        String bearer = "";
        if (authMode != AUTH_NONE) {
            bearer = session.token();
            // When the token reads empty while an expiry is still recorded, the leftover session
            // state is cleared; with AUTH_OPTIONAL the request then goes out anonymously.
            if (bearer.length() == 0 && session.expiresAt() > 0L) {
                session.clear();
            }
            if (bearer.length() == 0 && authMode == AUTH_REQUIRED) {
                throw new ApiException(401, "signed_out", "Please sign in to continue.");
            }
        }
        // The bearer stays empty for AUTH_NONE and for AUTH_OPTIONAL without a token; HttpFetcher
        // receives it in every case.
        HttpFetcher.JsonResponse response = HttpFetcher.sendJson(method, BASE + path, jsonBody, bearer);
        if (response.status == 401) {
            // The token is no longer valid; drop it if it is still the current one.
            if (bearer.length() > 0 && bearer.equals(session.token())) {
                session.clear();
            }
            // The 401 path falls back to the code "unauthorized", while other failures fall back
            // to an empty code.
            String code = errorCode(response.body, "unauthorized");
            throw new ApiException(401, code, errorMessage(response.body, "Your session expired. Please sign in again."));
        }
        if (!response.isSuccess()) {
            String code = errorCode(response.body, "");
            String message = errorMessage(response.body, defaultMessage(response.status, code));
            // A 403 on any admin route means our cached role is stale.
            if (response.status == 403 && path.startsWith(ADMIN_PREFIX)) {
                session.revokeAdmin();
            }
            // When the error body is a JSON object it travels with the exception, so chatSend, for
            // example, can read threadId from it.
            throw new ApiException(response.status, code, message, tryParse(response.body));
        }
        // A 2xx with a blank body becomes an empty object; a body that is not a JSON object
        // becomes a bad_response ApiException.
        return parseObject(response.body);
    }

    /**
     * Download one label PDF through the Bearer-authenticated API and
     * persist it under the app cache.
     */
    private File downloadToCache(String path, String fileName) throws Exception {
        // Unlike call, a download always requires a token and fails with signed_out when none is
        // stored.
        String bearer = session.token();
        if (bearer.length() == 0) {
            if (session.expiresAt() > 0L) session.clear();
            throw new ApiException(401, "signed_out", "Please sign in to continue.");
        }
        File directory = new File(appContext.getCacheDir(), "labels");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Could not create the download folder.");
        }
        // Pruning runs before the new file is written and skips the target name, so the cap leaves
        // room for it and an older copy is overwritten rather than deleted.
        pruneLabelCache(directory, fileName);
        File target = new File(directory, fileName);
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(BASE + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            connection.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/pdf");
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // getResponseCode sends the request; the lines before it only configure the
            // connection.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if (bearer.equals(session.token())) session.clear();
                throw new ApiException(401, "unauthorized", "Your session expired. Please sign in again.");
            }
            if (status < 200 || status >= 300) {
                // Error bodies come from the error stream and are parsed like JSON error bodies,
                // so code and message match what call produces.
                String body = readErrorBody(connection);
                String code = errorCode(body, "");
                throw new ApiException(status, code,
                        errorMessage(body, defaultMessage(status, code)),
                        tryParse(body));
            }
            input = connection.getInputStream();
            output = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long copied = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                copied += read;
                // The total is checked before writing, so the chunk that crosses
                // MAX_DOWNLOAD_BYTES never reaches the file.
                if (copied > MAX_DOWNLOAD_BYTES) {
                    throw new IOException("That document is too large to open on this device.");
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            // A 2xx with zero bytes counts as a failure, reported with status 200 and code
            // empty_document; the catch below then deletes the empty file.
            if (copied == 0L) {
                throw new ApiException(200, "empty_document",
                        "The carrier returned an empty document. Try again shortly.");
            }
            return target;
        } catch (Exception failure) {
            // Streams are closed before the delete so the partial file is not held open; if delete
            // fails, deleteOnExit takes over, and the original exception is rethrown unchanged.
            closeQuietly(output);
            closeQuietly(input);
            if (target.exists() && !target.delete()) target.deleteOnExit();
            throw failure;
        } finally {
            // Runs on both paths; closing again after the catch does no harm because a stream that
            // is already closed ignores another close.
            closeQuietly(output);
            closeQuietly(input);
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Keeps the app-private PDF cache bounded: drops expired files and the
     * oldest ones beyond the cap. Cleanup is best-effort.
     */
    private static void pruneLabelCache(File directory, String keepFileName) {
        try {
            File[] siblings = directory.listFiles();
            // listFiles returns null when the folder cannot be listed; that and an empty folder
            // end the pass early.
            if (siblings == null || siblings.length == 0) return;
            long expiry = System.currentTimeMillis() - LABEL_CACHE_MAX_AGE_MS;
            List<File> retained = new ArrayList<File>();
            for (File candidate : siblings) {
                // The file about to be written is skipped, so it is neither expired nor counted.
                if (candidate == null || !candidate.isFile()
                        || candidate.getName().equals(keepFileName)) {
                    continue;
                }
                if (candidate.lastModified() < expiry) {
                    deleteQuietly(candidate);
                } else {
                    retained.add(candidate);
                }
            }
            // With a cap of 20, up to 19 retained files return here, since adding the new file
            // then reaches exactly 20.
            if (retained.size() < LABEL_CACHE_MAX_FILES) return;
            // After this pass, the caller may add one more file. Keep the
            // newest nineteen so the directory stays within the cap.
            Collections.sort(retained, new Comparator<File>() {
                // Orders newest first: a positive result when right is newer puts left after it,
                // and comparing signs avoids the overflow of casting the long difference to int.
                @Override public int compare(File left, File right) {
                    long delta = right.lastModified() - left.lastModified();
                    if (delta == 0L) return 0;
                    return delta > 0L ? 1 : -1;
                }
            });
            // Starting at the cap minus one keeps indexes 0 to 18; e.g. 25 retained files lose
            // their six oldest, leaving 19 plus the new download.
            for (int i = LABEL_CACHE_MAX_FILES - 1; i < retained.size(); i++) {
                deleteQuietly(retained.get(i));
            }
        } catch (Exception ignored) {
            // Cache hygiene must never prevent generating or sharing a document.
        }
    }

    private static void deleteQuietly(File file) {
        if (file == null || !file.exists()) return;
        // When immediate deletion fails, the file is scheduled for deletion at VM exit instead.
        if (!file.delete()) file.deleteOnExit();
    }

    private static String readErrorBody(HttpURLConnection connection) {
        InputStream stream = null;
        try {
            stream = connection.getErrorStream();
            if (stream == null) return "";
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The size check runs after each read, so the result is roughly the first 65536 bytes,
            // exceeding that by less than one 4096-byte buffer; any failure yields an empty
            // string.
            while ((read = stream.read(buffer)) != -1 && output.size() < 65536) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        } finally {
            closeQuietly(stream);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
            // A close failure cannot change the result of an already complete transfer.
        }
    }

    private static String safeFileName(String value) {
        String clean = trim(value);
        StringBuilder out = new StringBuilder(clean.length());
        // Example: "A 12/3" becomes "A-12-3"; output stops at 48 characters, and a blank input
        // becomes "document".
        for (int i = 0; i < clean.length() && out.length() < 48; i++) {
            char c = clean.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_';
            out.append(safe ? c : '-');
        }
        return out.length() == 0 ? "document" : out.toString();
    }

    private Boolean postDevice(final String deviceToken) throws Exception {
        JSONObject body = new JSONObject();
        body.put("token", deviceToken);
        body.put("platform", PLATFORM);
        body.put("appVersion", appVersion);
        // The device token is stored only after the server accepts the registration; a failure
        // leaves both stored and pending values as they were.
        call("POST", "/api/app/devices", body.toString(), AUTH_REQUIRED);
        session.setDeviceToken(deviceToken);
        // The pending slot is cleared only while it still holds this token, so a newer token that
        // arrived during the request stays pending.
        if (deviceToken != null && deviceToken.equals(session.pendingDeviceToken())) {
            session.clearPendingDeviceToken();
        }
        return Boolean.TRUE;
    }

    private void flushPendingDevice() {
        final String pending = session.pendingDeviceToken();
        // Returns early when nothing is pending or no session exists; both checks run on the
        // calling thread before the background post.
        if (pending.length() == 0) return;
        if (!session.isSignedIn()) return;
        // Fire-and-forget — a silent failure leaves the pending value in
        // place so the next chance picks it up.
        submit(null, new Work<Boolean>() {
            @Override public Boolean run() throws Exception { return postDevice(pending); }
        });
    }

    private static List<ChatThread> parseThreads(JSONObject json) {
        List<ChatThread> out = new ArrayList<ChatThread>();
        JSONArray arr = AccountJson.arr(json, "threads");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject row = arr.optJSONObject(i);
            if (row != null) out.add(ChatThread.fromJson(row));
        }
        return out;
    }

    private static OrderPage withComputedHasMore(OrderPage page, int offset) {
        // Example: offset 40, 20 orders and total 75 give 60 < 75, so a copy with hasMore true is
        // returned; with total 60 the page comes back unchanged. An empty page is never marked as
        // having more.
        if (page.hasMore || page.orders.isEmpty()) return page;
        if (offset + page.orders.size() < page.total) {
            return new OrderPage(page.orders, page.total, true);
        }
        return page;
    }

    private static Exception friendly(Exception error) {
        // ApiException passes through so its status, code and payload reach the callback; other
        // errors are kept as the cause of the new exception.
        if (error instanceof ApiException) return error;
        if (error instanceof IOException) {
            return new IOException("Can't reach Plankway right now. Check your connection and try again.", error);
        }
        return new Exception("Something went wrong. Please try again.", error);
    }

    private static String errorMessage(String body, String fallback) {
        JSONObject json = tryParse(body);
        if (json != null) {
            // Reads the error and message keys through AccountJson.first; only a non-empty result
            // replaces the fallback.
            String error = AccountJson.first(json, "error", "message");
            if (error.length() > 0) return error;
        }
        return fallback;
    }

    private static String errorCode(String body, String fallback) {
        JSONObject json = tryParse(body);
        if (json != null) {
            String code = AccountJson.str(json, "code");
            if (code.length() > 0) return code;
        }
        return fallback;
    }

    /** Machine-readable code: the chat assistant is paused. */
    public static final String CODE_ASSISTANT_PAUSED = "assistant_paused";

    /** Machine-readable code: signed in, but not a staff account. */
    public static final String CODE_NOT_ADMIN = "not_admin";

    /**
     * A not_admin code takes precedence over the status; otherwise 403, 404, 429 and every 5xx get
     * their own text, and all other statuses the generic one.
     */
    private static String defaultMessage(int status, String code) {
        if (CODE_NOT_ADMIN.equals(code)) {
            return "That area is for Plankway staff accounts.";
        }
        if (status == 403) return "You don't have access to that.";
        if (status == 404) return "We couldn't find that.";
        if (status == 429) return "Too many attempts. Please wait a few minutes and try again.";
        if (status >= 500) return "Plankway is temporarily unavailable. Please try again shortly.";
        return "Something went wrong. Please try again.";
    }

    /**
     * Parses a response body the caller already knows should be an
     * object. Returns an empty object on a 2xx, no-content response;
     * throws on malformed JSON.
     */
    private static JSONObject parseObject(String body) throws ApiException {
        String clean = body == null ? "" : body.trim();
        if (clean.length() == 0) return new JSONObject();
        JSONObject json = tryParse(clean);
        if (json == null) {
            throw new ApiException(200, "bad_response",
                    "Unexpected response from Plankway. Please try again.");
        }
        return json;
    }

    private static JSONObject tryParse(String body) {
        String clean = body == null ? "" : body.trim();
        // Only bodies whose first non-blank character is '{' are parsed, so arrays, HTML pages and
        // plain text all yield null instead of an exception.
        if (clean.length() == 0 || clean.charAt(0) != '{') return null;
        try {
            return new JSONObject(clean);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String trim(String input) {
        return input == null ? "" : input.trim();
    }

    private static boolean isNumeric(String value) {
        try {
            // Trims before parsing: "1899.00" and " 12 " pass, while "12,50" and "" fail.
            Double.parseDouble(trim(value));
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static String normalizeEmail(String input) {
        return trim(input).toLowerCase(Locale.US);
    }

    private static String digitsOnly(String input) {
        String value = trim(input);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    private static int clampLimit(int limit) {
        // Example: 0 or -3 gives 20, 35 stays 35, and 250 gives 100.
        if (limit <= 0) return DEFAULT_LIMIT;
        return Math.min(MAX_LIMIT, limit);
    }

    private static String language() {
        Locale locale = Locale.getDefault();
        // Any French locale, such as fr-CA, maps to "fr"; every other language maps to "en", as
        // does a null locale.
        String code = locale == null ? "en" : locale.getLanguage();
        return "fr".equalsIgnoreCase(code) ? "fr" : "en";
    }

    private static String urlEncode(String value) {
        try {
            // Form encoding trims first and turns "a b&c" into "a+b%26c"; if encoding fails, the
            // trimmed raw text is returned.
            return URLEncoder.encode(value == null ? "" : value.trim(), "UTF-8");
        } catch (Exception ignored) {
            return value == null ? "" : value.trim();
        }
    }

    /**
     * Encodes one URL path segment, unlike {@link #urlEncode(String)} which is
     * used for query values and therefore treats a space as {@code +}. Unreserved
     * characters are kept and everything else becomes UTF-8 percent escapes.
     */
    private static String encodePathSegment(String input) {
        String value = trim(input);
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean unreserved = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~';
            if (unreserved) {
                out.append(c);
                continue;
            }
            // Characters outside the unreserved set are escaped byte by byte in UTF-8; e.g. "é"
            // becomes %C3%A9, a space %20 and a slash %2F.
            for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8)) {
                out.append('%')
                        .append(String.format(Locale.US, "%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    private static String readVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // An empty or missing version name also falls back to "unknown".
            if (info != null && info.versionName != null && info.versionName.length() > 0) {
                return info.versionName;
            }
        } catch (Exception ignored) {
            // Fall back to "unknown" so we don't break device registration.
        }
        return "unknown";
    }

    /**
     * Thrown by call and downloadToCache for HTTP and response-shape failures; status 200 marks a
     * 2xx whose body could not be used.
     */
    public static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;

        /** HTTP status of the failure. */
        public final int status;
        /** Stable {@code code} from the JSON error body, when present. */
        public final String code;
        /** The parsed error body for richer context. */
        public final JSONObject payload;

        ApiException(int status, String code, String message) {
            this(status, code, message, null);
        }

        ApiException(int status, String code, String message, JSONObject payload) {
            super(message);
            this.status = status;
            // Nulls are normalized so callers can compare code and read payload without null
            // checks.
            this.code = code == null ? "" : code;
            this.payload = payload == null ? new JSONObject() : payload;
        }

        /**
         * Also true for the local signed_out failure, which call and downloadToCache throw with
         * status 401 before any request.
         */
        public boolean isUnauthorized() { return status == 401; }
        public boolean isForbidden() { return status == 403; }
    }
}

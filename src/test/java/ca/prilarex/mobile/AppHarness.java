package ca.prilarex.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import ca.prilarex.mobile.account.AccountApi;
import ca.prilarex.mobile.account.AppSession;
import ca.prilarex.mobile.net.ImageLoader;
import ca.prilarex.mobile.net.PushService;
import ca.prilarex.stub.ApiStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: a fresh stand-in state and fresh app singletons for each test, MainActivity
 * started as the launcher starts it, and a user's taps, typing and reading of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    public static final String STAFF = "staff@prilarex.example";
    public static final String CUSTOMER = "alex@customer.example";

    protected ApiStub stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The device zone before the test; a test may move it to read dates as a device there does. */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void freshState() throws Exception {
        stub = ApiStub.fresh();
        clearSingleton(AccountApi.class);
        clearSingleton(AppSession.class);
        clearSingleton(ImageLoader.class);
        // FileProvider caches its roots per process; each test here has its own app folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void closeActivity() {
        if (controller != null) controller.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts MainActivity as the launcher or a notification does, optionally on a route. */
    protected MainActivity start(String route) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ca.prilarex.mobile");
        if (route != null) intent.putExtra(PushService.EXTRA_ROUTE, route);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts on the route and signs in through the app's form as staff; the route then shows. */
    protected MainActivity startAsStaff(String route) throws Exception {
        start(route);
        signIn(STAFF);
        return activity;
    }

    /** Types the email, asks for a code, reads it from the stand-in's outbox and signs in. */
    protected void signIn(final String email) throws Exception {
        type("Email", email);
        final int mails = stub.outbox.size();
        click("Send code");
        waitUntil(() -> stub.outbox.size() > mails);
        JSONObject mail = stub.outbox.get(stub.outbox.size() - 1);
        type("6-digit code", mail.getString("code"));
        click("Sign in");
        waitUntil(() -> activity.api().session().isSignedIn());
        idle();
    }

    // ------------------------------------------------------------------ looking and touching

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(15);
        }
        fail("Timed out waiting");
    }

    /** Waits until the text shows on screen (as part of some view's text). */
    protected void waitForText(final String text) throws Exception {
        try {
            waitUntil(() -> findText(text) != null);
        } catch (AssertionError timeout) {
            fail("Never saw \"" + text + "\" on screen:\n" + screenText());
        }
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** Every TextView (buttons and inputs too) in the window, in layout order. */
    protected List<TextView> texts() {
        List<TextView> out = new ArrayList<TextView>();
        collect(root(), out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first view whose text contains the value, or null. */
    protected TextView findText(String value) {
        for (TextView view : texts()) {
            if (!(view instanceof EditText) && view.getText().toString().contains(value)) return view;
        }
        return null;
    }

    /** All text on screen, one view a line. */
    protected String screenText() {
        StringBuilder out = new StringBuilder();
        for (TextView view : texts()) {
            if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
                out.append(view.getText()).append('\n');
            }
        }
        return out.toString();
    }

    /** Taps the view whose text is exactly the label (waiting for it to show), or its clickable parent. */
    protected void click(String label) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (TextView view : texts()) {
                if (!(view instanceof EditText) && view.getText().toString().equals(label)) {
                    tap(view);
                    return;
                }
            }
            idle();
            Thread.sleep(15);
        }
        fail("No \"" + label + "\" to tap on screen:\n" + screenText());
    }

    /** Taps the view, or its nearest clickable parent (a row around a label). */
    protected static void tap(View view) {
        View target = view;
        while (target != null && !target.isClickable()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        assertNotNull("nothing clickable around " + view, target);
        target.performClick();
        idle();
    }

    /** The first view under root whose text is exactly the label, or null. */
    protected static TextView labelled(View root, String label) {
        List<TextView> views = new ArrayList<TextView>();
        collect(root, views);
        for (TextView view : views) {
            if (view.getText().toString().equals(label)) return view;
        }
        return null;
    }

    /** Taps the view labelled exactly so in the dialog or sheet on top. */
    protected static void clickInDialog(String label) {
        TextView view = labelled(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull("No \"" + label + "\" in the dialog", view);
        tap(view);
    }

    /** The value in the tile whose label is exactly the given text. */
    protected String valueUnder(String label) {
        ViewGroup tile = (ViewGroup) labelled(root(), label).getParent();
        return ((TextView) tile.getChildAt(1)).getText().toString();
    }

    /** The route the host shows now. */
    protected String route() throws Exception {
        Field field = MainActivity.class.getDeclaredField("route");
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    /** Types into the input whose hint is the given text. */
    protected void type(String hint, String value) {
        for (TextView view : texts()) {
            if (view instanceof EditText && view.getHint() != null && hint.contentEquals(view.getHint())) {
                view.setText(value);
                return;
            }
        }
        fail("No \"" + hint + "\" field on screen:\n" + screenText());
    }
}

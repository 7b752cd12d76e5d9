package org.milelio.pr0gramm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.stub.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a freshly seeded stand-in site on a Wi-Fi connection, and helpers that run the
 * app as its user does.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h900dp")
public abstract class AppTest {
    /**
     * Set by startSite before every test, so each test begins with the site just as start()
     * returns it.
     */
    protected StubServer site;
    /**
     * Keyed by activity instance so comeBack and recreate can find its controller; recreate adds
     * the new instance and leaves the old entry in place.
     */
    private final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();
    protected Context app;

    @Before
    public void startSite() throws Exception {
        site = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every test starts on Wi-Fi; a test calls connect with another type to change the active
        // network.
        connect(ConnectivityManager.TYPE_WIFI);
    }

    protected void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper, its clock going on, until the condition holds, for up to ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is wall-clock time. idleFor moves the looper's clock separately, so the
        // ten-second limit holds however far simulated time runs.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("Timed out waiting");
                // The sleep lets other threads progress. idleFor then runs what they posted to the
                // main thread and moves the clock 50 ms, so delayed posts fire too.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            }
        } catch (Exception e) {
            // fail throws an Error, which this catch does not take. Only exceptions from the
            // condition or an interrupted sleep are wrapped here.
            throw new AssertionError(e);
        }
    }

    /** MainActivity as the launcher starts it, with the notice dismissed for good. */
    protected MainActivity launch() {
        // movementNoti is stored as true before the start, so the notice is not shown over the
        // feed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("movementNoti", true).apply();
        return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The frontpage after the launcher start, loaded. */
    protected MainActivity frontpage() {
        final MainActivity main = launch();
        // A count above 0 only means the first page has arrived.
        waitFor(() -> main.adapter.getCount() > 0);
        return main;
    }

    /** Logs in through the login screen, as the drawer's entry does. */
    protected void login(String name, String password) {
        org.milelio.pr0gramm.activities.LoginActivity login = start(org.milelio.pr0gramm.activities.LoginActivity.class,
                new Intent(app, org.milelio.pr0gramm.activities.LoginActivity.class));
        ((android.widget.EditText) login.findViewById(R.id.username)).setText(name);
        ((android.widget.EditText) login.findViewById(R.id.password)).setText(password);
        click(login.findViewById(R.id.login_but));
        waitFor(login::isFinishing);
    }

    /** Taps the drawer's entry at that position (0 the header, 1 to 9 the entries). */
    protected static void drawer(MainActivity main, int position) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.left_drawer);
        // findViewHolderForAdapterPosition gives null for a position with no laid-out row, and
        // this line then throws.
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Starts the activity; the site answers once it is laid out, as on a device. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // The site is held until setup has run create, start, resume and layout. Release and idle
        // then deliver the answers queued meanwhile.
        site.hold();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        site.release();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user comes back to the activity: it pauses and resumes. */
    protected void comeBack(Activity activity) {
        controllers.get(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system destroys the activity and builds it again, as on rotation. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        // recreate yields a new instance. Its controller is stored so later calls made with the
        // new activity find it.
        ActivityController<?> controller = controllers.get(activity).recreate();
        controllers.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) controller.get();
    }

    /** Builds the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        // getNextStartedActivity consumes the intent, so the next call returns the one started
        // after it, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return (T) start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on the view, and the main looper run until idle. */
    public static void click(android.view.View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        // This is the latest dialog shown in the whole test, so after a new dialog appears it
        // refers to that one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}

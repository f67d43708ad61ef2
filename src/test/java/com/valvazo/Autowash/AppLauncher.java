package com.valvazo.Autowash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.valvazo.Autowash.activities.LoadingActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.server.WebServiceStandIn;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: the web-service stand-in runs on this machine
 * and every https host the app names is sent to it. Not a test (its name keeps it out of the
 * default run); `mvn -q test -Dtest=AppLauncher [-Dscreen=<fragmentId>] [-Dprocessor=STRIPE|REALEX|MONERIS]`.
 * The tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static final String PREFS = "com.valvazo.Autowash.SHARED_PREFERENCES_KEY";
    public static final String KEY = "com.valvazo.Autowash.";

    /** The activities started since the last startApp, in order. */
    public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void launch() {
        String processor = System.getProperty("processor", "");
        if (!processor.isEmpty()) {
            Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.valueOf(processor.toUpperCase());
        }
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            System.out.println("== A new install");
            startApp(false);
            System.out.println("== With onboarding done");
            Activity tabs = startApp(true);
            if (tabs instanceof TabsActivity) {
                openScreen((TabsActivity) tabs, "More", null);
            }
        } else {
            Activity tabs = startApp(true);
            openScreen((TabsActivity) tabs, screen, null);
        }
    }

    /** Starts the stand-in (once per JVM) and reseeds its state. */
    public static void resetServer() {
        WebServiceStandIn.start();
        Store.get().reset();
    }

    public static SharedPreferencesHolder prefs() {
        return new SharedPreferencesHolder(RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    /** A short way for tests and runs to set the app's stored preferences. */
    public static class SharedPreferencesHolder {
        public final android.content.SharedPreferences prefs;
        SharedPreferencesHolder(android.content.SharedPreferences prefs) { this.prefs = prefs; }
        public SharedPreferencesHolder put(String key, Object value) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (value instanceof Boolean) editor.putBoolean(KEY + key, (Boolean) value);
            else editor.putString(KEY + key, String.valueOf(value));
            editor.commit();
            return this;
        }
        public String get(String key) { return String.valueOf(prefs.getAll().get(KEY + key)); }
    }

    /**
     * Starts LoadingActivity from the launcher intent, as the device does, follows each activity
     * the app starts, prints each screen and returns the last one.
     */
    public static Activity startApp(boolean onboardingDone) {
        resetServer();
        // A new process: no activity is left and nothing is loaded yet.
        for (ActivityController<? extends Activity> controller : started) {
            try {
                if (controller.get().getApplication() == RuntimeEnvironment.getApplication()) {
                    controller.pause().stop().destroy();
                } else {
                    // An earlier test's activity: destroying it stops its fragments' timers
                    controller.destroy();
                }
            } catch (Throwable earlierEnvironmentGone) {
                // nothing more to stop
            }
        }
        started.clear();
        AppManager.getInstance().appContent = null;
        AppManager.getInstance().menuItems = null;
        if (onboardingDone) {
            prefs().put("KEY_USER_COMPLETED_ONBOARDING", true);
        }
        track();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        return follow(start(LoadingActivity.class, intent));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        printScreen(controller.get());
        return controller.get();
    }

    /**
     * Follows the activities started from this one, printing each; returns the last. As on the
     * device, the one covered is paused, then stopped once the next shows, and destroyed if finished.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity activity) {
        while (true) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            ActivityController<? extends Activity> covered = null;
            for (ActivityController<? extends Activity> controller : started) {
                if (controller.get() == activity && activity.isResumed()) covered = controller.pause();
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = start(type, next);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            if (covered != null) {
                covered.stop();
                if (covered.get().isFinishing()) covered.destroy();
                idle();
            }
        }
    }

    /** Opens a screen as a menu tap does, then prints it. */
    public static Fragment openScreen(TabsActivity tabs, String fragmentId, HashMap params) {
        tabs.displayFragment(fragmentId, fragmentId, true, params);
        idle();
        printScreen(tabs);
        return currentFragment(tabs);
    }

    public static Fragment currentFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Runs the main looper until the stand-in has answered every request and nothing more is
     * posted (at most about 20 s). Robolectric's clock moves by each round's length, as time passes
     * on the device, so work posted with a delay (on any looper) comes due.
     */
    public static void idle() {
        track();
        int quiet = 0;
        // At most 800 rounds of 25 ms
        for (int round = 0; round < 800 && quiet < 4; round++) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            boolean busy = !main.isIdle() || WebServiceStandIn.busy() || pending.get() > 0;
            main.idle();
            main.runToEndOfTasks();
            try { Thread.sleep(25); } catch (InterruptedException e) { return; }
            main.idleFor(Duration.ofMillis(25));
            quiet = busy || !main.isIdle() ? 0 : quiet + 1;
        }
    }

    /**
     * Taps a view as a finger would: the nearest view that listens for clicks, or else the row of
     * the list that holds it.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    private static RequestQueue tracked;

    /** Counts the app's Volley requests from queued to finished (their answer delivered). */
    private static void track() {
        RequestQueue queue = AppManager.getInstance().httpRequestQueue;
        if (queue == null || queue == tracked) return;
        tracked = queue;
        pending.set(0);
        queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
            }
        });
    }

    public static void click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                idle();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        view.performClick();
        idle();
    }

    public static void type(TextView field, String text) {
        field.setText(text);
        idle();
    }

    /** The first visible view under root whose text is the given text. */
    public static View findText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The dialog now showing, or null. */
    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What a person sees: the activity, its fragment, the visible texts, a dialog, a page. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("[").append(activity.getClass().getSimpleName()).append("]");
        if (activity.getWindow() != null && activity.findViewById(R.id.fragment_container) != null) {
            Fragment fragment = currentFragment(activity);
            out.append(" fragment ").append(fragment == null ? "-" : fragment.getClass().getSimpleName());
        }
        out.append("\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("  dialog:\n");
            if (dialog instanceof AlertDialog) {
                TextView title = dialog.findViewById(android.R.id.title);
                if (title == null) title = dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
                if (title != null) out.append("    ").append(title.getText()).append("\n");
            }
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            out.append("    page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("\n");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(view instanceof Button ? "    [" : "    ").append(text.toString().trim().replace("\n", " | "))
                        .append(view instanceof Button ? "]\n" : "\n");
            }
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            // Every row of a list, also those scrolled out of sight
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                texts(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    public static void printScreen(Activity activity) {
        System.out.println(screenText(activity));
    }

    /** Robolectric's MediaPlayer plays only sources it knows: each of the app's raw sounds, as the device would. */
    @org.junit.Before
    public void setUpSounds() {
        registerSounds();
    }

    public static void registerSounds() {
        for (java.lang.reflect.Field sound : R.raw.class.getFields()) {
            try {
                org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                        "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound.getInt(null)),
                        new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

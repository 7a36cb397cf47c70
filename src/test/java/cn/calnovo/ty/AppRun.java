/*
 * Drives the app under Robolectric the way a user would. server() starts a local ApiServer and
 * publishes its address in the ty.api.uri system property, launch() finds the launcher activity
 * from the manifest, and next() turns each Intent a screen starts into a running activity. The
 * login helpers chain these: launch, wait for the login screen, fill the fields, click, then wait
 * for the next screen. waitFor is the only place where time passes: it idles the main looper in a
 * loop, so work posted back to it gets to run.
 */
package cn.calnovo.ty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.api.ApiServer;

/** Runs the app as the system would: the stand-in API server, the launcher intent, the screens it starts. */
public final class AppRun {
    /**
     * Created lazily by server() and shared by every caller in the same class loader.
     */
    private static ApiServer server;

    /** One stand-in server for each sandbox; ApiService reads ty.api.uri when its class loads. */
    public static synchronized ApiServer server() {
        if (server == null) {
            try {
                server = ApiServer.start(0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Set only once, right after the server starts.
            System.setProperty("ty.api.uri", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper until cond holds or the time is up; answers cond. */
    public static boolean waitFor(long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task already posted to the main looper, so callbacks from other
            // threads are delivered between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                // The short sleep gives background threads such as network calls time to finish;
                // the default 8000 ms allows at most about 400 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return cond.getAsBoolean();
    }

    public static boolean waitFor(BooleanSupplier cond) {
        return waitFor(8000, cond);
    }

    /** Starts the activity that the manifest names as launcher. */
    public static Activity launch() {
        // Called before any screen starts, so the property is set before ApiService's class loads.
        server();
        Application ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // Takes the first match; with several launcher activities, the choice follows the query
        // order.
        String name = ctx.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        return start(intent.setClassName(ctx, name));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The class comes from the Intent's component; an Intent without one throws
            // NullPointerException here, which is why next() skips those.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and visible, so the returned
            // activity is on screen.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the screen that from starts next, and starts it. */
    public static <T extends Activity> T next(Activity from) {
        // Intents with no component (a permission request, say) are not screens of the app.
        waitFor(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            // Consumed here, so the next round of the wait looks at the following Intent in the
            // queue.
            if (i != null && i.getComponent() == null) shadowOf(from).getNextStartedActivity();
            return i != null && i.getComponent() != null;
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Reached when waitFor timed out with no screen started.
        if (intent == null) throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
        return start(intent);
    }

    /** From the start, logs a courier in by SMS code as a person would; answers the screen that opens. */
    public static <T extends Activity> T loginCourier(String tel) {
        Activity login = launchToLogin();
        ((EditText) login.findViewById(R.id.etExpressTel)).setText(tel);
        login.findViewById(R.id.tvExpressGetPwd).performClick();
        // The code is taken from the server, which records the last code it sent to tel; the loop
        // waits until the request has reached it.
        waitFor(() -> server().lastCode(tel) != null);
        ((EditText) login.findViewById(R.id.etExpressPwd)).setText(server().lastCode(tel));
        ((CheckBox) login.findViewById(R.id.cbLogin)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        return next(login);
    }

    /** From the start, logs an outlet in by account and password; answers the screen that opens. */
    public static <T extends Activity> T loginOutlet() {
        Activity login = launchToLogin();
        login.findViewById(R.id.tvLoginOutlets).performClick();
        ((EditText) login.findViewById(R.id.etOutletsTel)).setText("outlet01");
        ((EditText) login.findViewById(R.id.etOutletsPwd)).setText("123456");
        ((CheckBox) login.findViewById(R.id.cbLogin)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        return next(login);
    }

    /** The launcher, then the login screen it opens for a new user. */
    public static Activity launchToLogin() {
        return next(launch());
    }

    /** The texts a person sees on the view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so none of its children are visited.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        } else if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    public static void png(Activity a, File file) throws IOException {
        View root = a.getWindow().getDecorView();
        // A view not yet laid out has size 0, which createBitmap refuses, so the bitmap is at
        // least 1 x 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

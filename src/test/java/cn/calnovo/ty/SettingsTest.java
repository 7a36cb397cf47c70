/*
 * Robolectric test of the outlet's settings screen, reached by scrolling the main screen's drawer
 * to its last entry. From settings it checks three paths. The agreement loads the configured
 * service address in a WebView. The about screen shows the installed version name. Logging out
 * needs confirmation: cancel changes nothing, while confirm finishes settings and main, opens
 * login, blanks the saved session values and stops push. On the login screen the service link is
 * checked both with and without the kept config. The find and click helpers walk the view tree by
 * shown text, the way a user finds a control.
 */
package cn.calnovo.ty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.calnovo.ty.ui.AboutActivity;
import cn.calnovo.ty.ui.LoginActivity;
import cn.calnovo.ty.ui.SettingActivity;
import cn.calnovo.ty.ui.WebActivity;
import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The person allows what the main screens ask for. */
    @Before
    public void allowPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * Both the agreement link in settings and the service link on login are expected to load this
     * address.
     */
    private static final String SERVICE = "https://www.bikeshare.example/service.html";

    @Test
    public void settingsOpenAgreementAndAboutAndLogOutAfterConfirming() throws Exception {
        Activity main = AppRun.loginOutlet();
        main.findViewById(R.id.ivUserInfo).performClick();
        // The drawer list is longer than the screen: scroll to its end.
        RecyclerView nav = main.findViewById(R.id.navigationView);
        // Scrolling only asks the list to lay out its last rows; the entry is not bound until the
        // main looper runs.
        nav.scrollToPosition(nav.getAdapter().getItemCount() - 1);
        // Idles the main looper in 50 ms steps, at most 20 times (one second), until the entry's
        // row is bound; if it never appears, click fails on the null view.
        for (int i = 0; i < 20 && find(nav, "设置") == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        click(nav, "设置");
        Activity settings = AppRun.next(main);
        assertEquals(SettingActivity.class, settings.getClass());

        settings.findViewById(R.id.tvAgreement).performClick();
        // webUrl also asserts that the screen settings opened is the web screen.
        assertEquals(SERVICE, webUrl(AppRun.next(settings)));

        settings.findViewById(R.id.tvAbout).performClick();
        Activity about = AppRun.next(settings);
        assertEquals(AboutActivity.class, about.getClass());
        // The version comes from the package manager rather than a literal, so the check follows
        // whatever versionName the build has; the label must be that name with a V in front.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("V" + version, ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        settings.findViewById(R.id.tvQuit).performClick();
        // Cancel must both dismiss the dialog and leave settings running; the combined assertion
        // fails if either does not hold.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || settings.isFinishing());
        // The dialog is opened a second time because the cancelled one is gone; getLatestDialog
        // now answers the new one.
        settings.findViewById(R.id.tvQuit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(confirm.getWindow().getDecorView()).contains("是否退出当前登录？"));
        click(confirm.getWindow().getDecorView(), "确定");
        assertFalse(confirm.isShowing());
        // Confirming finishes the main screen under settings too, so no logged-in screen stays in
        // the back stack.
        assertTrue(settings.isFinishing() && main.isFinishing());
        Activity login = AppRun.next(settings);
        assertEquals(LoginActivity.class, login.getClass());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The defaults (true, null) differ from the expected values, so a removed key fails;
        // logout must write false and empty strings, not delete them.
        assertFalse(prefs.getBoolean("isLogin", true));
        assertEquals("", prefs.getString("token", null));
        assertEquals("", prefs.getString("userMap", null));
        // Logout also stops push, checked through the push library's own query.
        assertTrue(JPushInterface.isPushStopped(login));

        login.findViewById(R.id.tvService).performClick();
        assertEquals(SERVICE, webUrl(AppRun.next(login)));
        // Had the start found no config to keep, the link still opens the web screen, with no address.
        prefs.edit().remove("appConfig").commit();
        login.findViewById(R.id.tvService).performClick();
        // The missing config shows as an empty webUrl extra on the started intent, so it is read
        // there rather than through webUrl.
        assertEquals("", AppRun.next(login).getIntent().getStringExtra("webUrl"));
    }

    /** The address the web screen loaded. */
    private static String webUrl(Activity web) {
        assertEquals(WebActivity.class, web.getClass());
        // Robolectric's WebView shadow records the last loadUrl address without rendering any
        // page.
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Taps the view showing text (or the row holding it) as a person would. */
    private static void click(View root, String text) {
        // Climbs to the first ancestor with a click listener, since rows usually listen on their
        // container rather than on the TextView; a text that is not shown makes this throw.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Depth-first in child order; answers the first TextView whose whole text equals text, or
     * null, so a label never matches a longer one that contains it.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

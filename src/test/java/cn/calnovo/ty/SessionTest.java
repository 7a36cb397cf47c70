/*
 * Robolectric tests of the app start and of how server answers turn into navigation or toasts.
 * Before each test the location, storage and camera permissions are granted, and screens are then
 * driven through AppRun. With no session the start lands on login, and a saved courier or outlet
 * login opens that role's main screen. A token the server rejects sends the user back to login
 * with the session cleared. Transport failures and failing requests each give their own toast. The
 * network test swaps RxVolley's process-wide request queue, so it restores a plain OkHttp client
 * before the next call.
 */
package cn.calnovo.ty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import cn.calnovo.ty.common.ApiService;
import cn.calnovo.ty.ui.LoginActivity;
import cn.calnovo.ty.util.ConfigUtil;
import cn.calnovo.ty.util.UserUtil;
import com.kymjs.okhttp3.OkHttpStack;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.http.RequestQueue;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/** The start, and how the app takes the server's answers (PostHttpCallback). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /** The person allows what the main screens ask for. */
    @Before
    public void allowPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void startLoadsTheConfigAndOpensTheScreenOfWhoIsLoggedIn() {
        // With no saved login the start ends on the login screen, and by then the fetched config
        // has been kept, which is why getService already answers the service address.
        assertEquals(LoginActivity.class, AppRun.launchToLogin().getClass());
        assertEquals("https://www.bikeshare.example/service.html", ConfigUtil.getService());

        AppRun.loginCourier("13800000001");
        // launch answers the first screen and next the one it opens, so a courier login must end
        // on the express main screen.
        assertEquals(cn.calnovo.ty.ui.express.MainActivity.class, AppRun.next(AppRun.launch()).getClass());

        // The courier session is cleared first so the second launch reflects only the outlet
        // login.
        UserUtil.Companion.logout();
        AppRun.loginOutlet();
        assertEquals(cn.calnovo.ty.ui.outlets.MainActivity.class, AppRun.next(AppRun.launch()).getClass());
    }

    @Test
    public void anExpiredSessionLogsOutAndOpensTheLoginScreen() {
        // Logged in with a token the server no longer knows (say it restarted since).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLogin", true).putString("token", "expired").commit();
        // The saved flag alone opens the courier main screen; the rejected token only shows once
        // that screen's requests are answered, and next then follows it to login.
        Activity main = AppRun.next(AppRun.launch());
        assertEquals(cn.calnovo.ty.ui.express.MainActivity.class, main.getClass());
        Activity login = AppRun.next(main);
        assertEquals(LoginActivity.class, login.getClass());
        // Besides finishing the main screen, the session must end up as false and an empty token
        // rather than stay stale.
        assertTrue(main.isFinishing());
        assertFalse(UserUtil.Companion.isLogin());
        assertEquals("", UserUtil.Companion.getToken());
    }

    @Test
    public void serverErrorsAndNoNetworkGiveTheirToasts() {
        Activity login = AppRun.launchToLogin();
        // The device loses its network.
        Interceptor noNetwork = chain -> {
            throw new IOException("Network is unreachable");
        };
        // The queue is global, so every request after this one fails with the IOException until
        // the queue is replaced below.
        RxVolley.setRequestQueue(RequestQueue.newRequestQueue(null, new OkHttpStack(new OkHttpClient.Builder().addInterceptor(noNetwork).build())));
        ((EditText) login.findViewById(R.id.etExpressTel)).setText("13800000001");
        // With a phone number entered, the tap sends a request, which the app-level interceptor
        // fails before any connection is made.
        login.findViewById(R.id.tvExpressGetPwd).performClick();
        // The toast comes from the request's failure callback, so the check polls for it instead
        // of reading it right after the click.
        assertTrue(AppRun.waitFor(() -> "暂无网络，请检查网络连接...".equals(ShadowToast.getTextOfLatestToast())));

        // A fresh OkHttpClient restores normal traffic; without it the courier login below would
        // fail the same way.
        RxVolley.setRequestQueue(RequestQueue.newRequestQueue(null, new OkHttpStack(new OkHttpClient())));
        AppRun.loginCourier("13800000001");
        // A ranking tab the server does not have: it fails and answers state 500.
        ApiService.Companion.leaderBoard("9", new ApiService.Companion.PostHttpCallback() {
            @Override
            public void onSuccess(Object any) {
            }
        });
        // A server error gives a different text from the no-network case, which is how the two
        // failure paths are told apart.
        assertTrue(AppRun.waitFor(() -> "连接异常，请检查网络...".equals(ShadowToast.getTextOfLatestToast())));
    }
}

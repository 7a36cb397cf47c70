/*
 * Drives the login screen under Robolectric through the AppRun helpers. A courier login by SMS
 * code and an outlet login by password must each land on their own MainActivity, record the
 * session in UserUtil and write a push alias to the app's preferences. Two more tests check the
 * rejection paths. Bad input is refused locally, before any request reaches AppRun.server(). A
 * password the server rejects leaves the user on the login screen and logged out.
 */
package cn.calnovo.ty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.calnovo.ty.util.UserUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void courierLogsInBySmsCodeAndReachesTheCourierMap() {
        // AppRun.loginCourier runs the whole flow for this number, so the assertions below read
        // the session state that flow left behind.
        Activity main = AppRun.loginCourier("13800000001");
        assertEquals(cn.calnovo.ty.ui.express.MainActivity.class, main.getClass());
        assertTrue(UserUtil.Companion.isLogin());
        assertFalse(UserUtil.Companion.getToken().isEmpty());
        assertEquals("13800000001", UserUtil.getTel());
        // The courier and outlet logins write different aliases ("1" here, "m1" below), so this
        // also shows which login path ran.
        assertEquals("1", pushAlias());
    }

    @Test
    public void outletLogsInByPasswordAndReachesTheOutletMap() {
        Activity main = AppRun.loginOutlet();
        assertEquals(cn.calnovo.ty.ui.outlets.MainActivity.class, main.getClass());
        assertTrue(UserUtil.Companion.isOutlets());
        assertEquals("outlet01", UserUtil.getTel());
        assertEquals("m1", pushAlias());
    }

    @Test
    public void courierLoginRefusesEmptyFieldsAndUntickedAgreementWithoutARequest() {
        String tel = "13800000001";
        Activity login = AppRun.launchToLogin();
        TextView getCode = login.findViewById(R.id.tvExpressGetPwd);
        // Tapped with no number entered: the phone toast appears and no code is requested; the
        // login button gives the same toast.
        getCode.performClick();
        assertEquals("请输入登录手机号", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入登录手机号", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.etExpressTel)).setText(tel);
        getCode.performClick();
        // lastCode stays null until a code request reaches the server, so waiting on it proves
        // this tap sent one.
        assertTrue(AppRun.waitFor(() -> AppRun.server().lastCode(tel) != null));
        // The countdown: the button is locked until the 60 s are over.
        assertTrue(getCode.getText().toString().matches("(60|59)s后重新获取"));
        assertFalse(getCode.isClickable());
        // Moving the main looper's clock on by 60 s runs every posted countdown tick without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
        String code = AppRun.server().lastCode(tel);
        ((EditText) login.findViewById(R.id.etExpressPwd)).setText(code);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请认真阅读用户协议", ShadowToast.getTextOfLatestToast());
        // No login request went out: the server still holds the unused code, and no screen opened.
        AppRun.waitFor(500, () -> false);
        assertEquals(code, AppRun.server().lastCode(tel));
        assertNull(shadowOf(login).getNextStartedActivity());

        // Ticked, the same code logs in (and is used up).
        ((CheckBox) login.findViewById(R.id.cbLogin)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        // AppRun.next returns the activity started from the login screen, here the courier map.
        assertEquals(cn.calnovo.ty.ui.express.MainActivity.class, AppRun.next(login).getClass());
    }

    @Test
    public void outletWithAWrongPasswordGetsTheServerMessageAndStays() {
        Activity login = AppRun.launchToLogin();
        // Switches the form to outlet login, whose account and password fields are filled next.
        login.findViewById(R.id.tvLoginOutlets).performClick();
        ((EditText) login.findViewById(R.id.etOutletsTel)).setText("outlet01");
        ((EditText) login.findViewById(R.id.etOutletsPwd)).setText("654321");
        ((CheckBox) login.findViewById(R.id.cbLogin)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        // The toast text comes back in the server's reply, so it is awaited instead of checked at
        // once.
        assertTrue(AppRun.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(UserUtil.Companion.isLogin());
    }

    private static String pushAlias() {
        // Reads the alias key from private preferences named jpush_standin; the result is null
        // when no login has written one.
        return RuntimeEnvironment.getApplication().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).getString("alias", null);
    }
}

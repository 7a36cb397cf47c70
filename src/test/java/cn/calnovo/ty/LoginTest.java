package cn.calnovo.ty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.calnovo.ty.util.UserUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void courierLogsInBySmsCodeAndReachesTheCourierMap() {
        Activity main = AppRun.loginCourier("13800000001");
        assertEquals(cn.calnovo.ty.ui.express.MainActivity.class, main.getClass());
        assertTrue(UserUtil.Companion.isLogin());
    }

    @Test
    public void outletLogsInByPasswordAndReachesTheOutletMap() {
        Activity main = AppRun.loginOutlet();
        assertEquals(cn.calnovo.ty.ui.outlets.MainActivity.class, main.getClass());
        assertTrue(UserUtil.Companion.isOutlets());
    }
}

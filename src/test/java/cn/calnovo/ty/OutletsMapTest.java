/*
 * Robolectric tests of the outlet map screen, plus static helpers that OutletsScreensTest imports
 * in full. login grants location and storage permissions and logs in as an outlet. open also feeds
 * one GPS position and waits for four bike markers, so any test that needs markers must start with
 * open. Markers are keyed by the string form of their attached object, shaped "state,deviceId",
 * and most checks read that map. frame and until step the main looper so that animations and
 * asynchronous answers can make progress.
 */
package cn.calnovo.ty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.*;
import android.location.*;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.amap.api.maps.*;
import com.amap.api.maps.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;

import cn.calnovo.ty.ui.outlets.MainActivity;

/** The outlets main map: counts and filters, parking, refresh, search, marker selection, top buttons, drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class OutletsMapTest {
    /**
     * Permissions are granted before login, so the map can enable its location layer without
     * asking.
     */
    static MainActivity login() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return AppRun.loginOutlet();
    }

    /** The first location fix centres the map; the bikes load. */
    static MainActivity open() {
        MainActivity main = login();
        // Waiting until the map's location layer is on means the simulated position arrives after
        // the map listens for it.
        AppRun.waitFor(() -> map(main).isMyLocationEnabled());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.08);
        fix.setLongitude(117.2);
        shadowOf((LocationManager) main.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(fix);
        // The bike list arrives asynchronously; four is the count every test here expects for this
        // outlet.
        until(() -> bikes(main).size() == 4);
        return main;
    }

    /** A frame: the clock runs on, the screen is drawn (the drawer slides on). */
    static boolean frame(Activity a) {
        // Each call advances 50 ms of looper time and draws the decor view into a 1x1 bitmap, so
        // layout and the drawer slide take a step. It always returns true, so it can be chained
        // inside an until condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return true;
    }

    static void until(java.util.function.BooleanSupplier cond) {
        // Fails the test when AppRun.waitFor gives up before cond holds.
        assertTrue(AppRun.waitFor(cond));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String next(Activity a) {
        // Returns the class name relative to the app package, e.g. ".ui.MessageActivity"; it
        // throws if nothing was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    static RecyclerView drawer(MainActivity main) {
        tap(main, R.id.ivUserInfo);
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The drawer only reports open once its slide has been stepped through by frames.
        until(() -> frame(main) && drawer.isDrawerOpen(Gravity.START));
        return main.findViewById(R.id.navigationView);
    }

    static <T extends Activity> T drawerEntry(int i) {
        MainActivity main = login();
        // Child 0 is the drawer header with name and account, so entry i sits at child i + 1.
        drawer(main).getChildAt(i + 1).performClick();
        return AppRun.next(main);
    }

    static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    static Map<String, Marker> markers(Activity a) {
        Map<String, Marker> out = new LinkedHashMap<>();
        // Markers with no attached object are skipped. LinkedHashMap keeps the order the map
        // returned them in.
        for (Marker m : map(a).getMapScreenMarkers()) if (m.getObject() != null) out.put(m.getObject().toString(), m);
        return out;
    }

    static List<String> bikes(Activity a) {
        return new ArrayList<>(markers(a).keySet());
    }

    static Marker marker(Activity a, String did) {
        // Matches on the suffix because each key begins with the state. It throws
        // NoSuchElementException when no marker ends with did.
        return markers(a).entrySet().stream().filter(e -> e.getKey().endsWith(did)).findFirst().get().getValue();
    }

    static BitmapDescriptor icon(Marker m) {
        // Only the first icon is read; the tests compare descriptors by identity to tell a
        // selected marker from a plain one.
        return m.getIcons().get(0);
    }

    /** Ticks only the filters given (online, using, overdue). */
    static List<String> only(MainActivity main, boolean... on) {
        int[] boxes = {R.id.cbOnline, R.id.cbUsing, R.id.cbDisabled};
        // A tap toggles a box, so only boxes whose state differs from the wanted one are tapped.
        // on must hold three values in box order: online, using, overdue.
        for (int i = 0; i < 3; i++) if (((CheckBox) main.findViewById(boxes[i])).isChecked() != on[i]) tap(main, boxes[i]);
        return bikes(main);
    }

    static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.etSearch)).setText(text);
        // Enter is sent as a down event and then an up event, like a real key press on the search
        // field.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            main.findViewById(R.id.etSearch).dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_ENTER));
        }
    }

    @Test
    public void mapCountsFiltersParkAndRefresh() {
        MainActivity main = open();
        tap(main, R.id.ivFilter);
        String boxes = String.join(",", AppRun.texts(main.findViewById(R.id.layoutFilter)));
        // Each filter label carries a count. The split between online and using may vary, but the
        // overdue count is 1 and the total is 4.
        assertTrue(boxes, boxes.matches("未使用 \\d+,使用中 \\d+,欠费 1,总数 4"));
        assertTrue(bikes(main).contains("disabled,860003"));
        assertNotSame(icon(marker(main, "860003")), icon(marker(main, "860001")));
        // With the overdue box off the overdue bike takes its state's icon.
        List<String> using = only(main, false, true, false), online = only(main, true, false, false);
        // With only the overdue box ticked, only the overdue bike is left, keyed "disabled".
        assertEquals(List.of("disabled,860003"), only(main, false, false, true));
        assertEquals("使用中 " + using.size() + ",未使用 " + online.size(), text(main, R.id.cbUsing) + "," + text(main, R.id.cbOnline));
        // Each single-state list must hold only keys of that state, and the overdue bike 860003
        // must turn up in one of them.
        assertTrue((using + "" + online).matches("\\[(using,\\d+(, )?)*\\]\\[(online,\\d+(, )?)*\\]") && (using + "" + online).contains("860003"));
        assertEquals(4, only(main, true, true, true).size());

        // Two parking polygons load asynchronously. The first ivPark tap removes them at once; the
        // second tap brings them back after a reload.
        until(() -> map(main).getPolygons().size() == 2);
        tap(main, R.id.ivPark);
        assertEquals(0, map(main).getPolygons().size());
        tap(main, R.id.ivPark);
        until(() -> map(main).getPolygons().size() == 2);

        Marker before = marker(main, "860001");
        ((EditText) main.findViewById(R.id.etSearch)).setText("8600");
        tap(main, R.id.ivRefresh);
        // Refresh clears the search text and replaces every marker, so the old marker object is
        // removed and four new ones load.
        assertEquals("", text(main, R.id.etSearch));
        assertTrue(before.isRemoved() && AppRun.waitFor(() -> bikes(main).size() == 4));
    }

    @Test
    public void searchByDeviceId() {
        MainActivity main = open();
        only(main, true, false, false);
        // The spaces around and inside the ID must be ignored for it to match 860002.
        search(main, " 86 00 02 ");
        until(() -> main.findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);
        // A search hit ticks the using and overdue filters again, yet leaves only the found bike's
        // marker on the map.
        assertTrue(((CheckBox) main.findViewById(R.id.cbUsing)).isChecked() && ((CheckBox) main.findViewById(R.id.cbDisabled)).isChecked());
        assertEquals(1, bikes(main).size());
        Marker found = marker(main, "860002");
        // The camera target is centred on the found marker's longitude.
        assertEquals(found.getPosition().longitude, map(main).getCameraPosition().target.longitude, 1e-9);
        assertNotNull(icon(found).getBitmap());

        int toasts = ShadowToast.shownToastCount();
        search(main, "");
        assertEquals("请输入需要搜索的设备ID", toast());
        // An empty search shows exactly one toast and nothing else.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        search(main, "999999");
        until(() -> "没有搜到车辆信息".equals(toast()));
        assertEquals(View.GONE, main.findViewById(R.id.layoutInfo).getVisibility());
    }

    @Test
    public void selectingAMarker() {
        MainActivity main = open();
        Marker first = marker(main, "860001"), second = marker(main, "860004");
        BitmapDescriptor plain = icon(first);
        // Calls the map's click listener directly, without a simulated touch.
        main.onMarkerClick(first);
        // Selected: the marker layout as a bitmap, the ID above the icon.
        assertTrue(icon(first).getBitmap().getHeight() > plain.getBitmap().getHeight());
        until(() -> main.findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);
        main.onMarkerClick(second);
        // Selecting another marker puts back the very same plain descriptor on the first one.
        assertSame(plain, icon(first));
        assertTrue(icon(second).getBitmap().getHeight() > plain.getBitmap().getHeight());
    }

    @Test
    public void topButtonsDrawerAndBack() {
        MainActivity main = login();
        List<String> opened = new ArrayList<>();
        for (int id : new int[]{R.id.ivMessage, R.id.ivRanking, R.id.ivGuide}) {
            tap(main, id);
            opened.add(next(main));
        }
        RecyclerView nav = drawer(main);
        assertEquals(List.of("天邮第一网点", "账号：outlet01", "车辆管理", "快递员管理", "优惠券", "异常反馈", "我的消息", "设置"), AppRun.texts(nav));
        // Children 1 to 6 are the six drawer entries that follow the header.
        for (int i = 1; i <= 6; i++) {
            nav.getChildAt(i).performClick();
            opened.add(next(main));
        }
        assertEquals(List.of(".ui.MessageActivity", ".ui.outlets.RankingActivity", ".ui.WebActivity", ".ui.outlets.CarManageActivity",
                ".ui.outlets.ExpressManageActivity", ".ui.CouponActivity", ".ui.express.FeedbackActivity", ".ui.MessageActivity", ".ui.SettingActivity"), opened);
        // The first back closes the drawer. The second only shows the press-again toast. The third
        // finishes the activity.
        main.onBackPressed();
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        until(() -> frame(main) && !drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

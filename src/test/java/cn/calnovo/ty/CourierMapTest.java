/*
 * Checks the courier main screen's map and car controls against the server from AppRun. It covers
 * markers for nearby bikes and parking areas, refresh, zoom and drag reloads, the bound-car panel,
 * borrowing a bike by QR scan or by tapping its marker, push handling and the press-back-twice
 * exit. courier() fixes the device location at HERE, logs in and waits until the map shows its
 * parking polygons, so every test starts from the same map. Other couriers act through Phone,
 * which logs in with the SMS code read from the server and posts forms the way the app does.
 * push() delivers JPush custom messages to the app's receiver.
 */
package cn.calnovo.ty;

import static cn.calnovo.ty.AppRun.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.*;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.calnovo.ty.ui.MoneyTwoActivity;
import cn.calnovo.ty.ui.WebActivity;
import cn.calnovo.ty.ui.express.FindCarActivity;
import cn.calnovo.ty.ui.express.ScanActivity;
import cn.calnovo.ty.util.UserUtil;
import cn.jpush.android.api.JPushInterface;

/**
 * The courier main screen. The borrowing tests run in the NATIVE sandbox (a QR picture needs real pixels), whose
 * own stand-in server keeps the messages they leave away from other tests; they give back the bikes they bind.
 */
@RunWith(RobolectricTestRunner.class)
public class CourierMapTest {
    /** Where the courier stands. */
    private static final double LAT = 39.0842, LNG = 117.2009;
    /**
     * HERE is the camera target the map is expected to centre on and the point whose nearby bikes
     * are compared.
     */
    private static final LatLng HERE = new LatLng(LAT, LNG);

    /**
     * mains holds the screens to destroy. courier adds each main screen here as well, so it gets
     * destroyed even after AppManager has let it go.
     */
    private final List<Activity> mains = new ArrayList<>();

    /** Screens left open (also earlier tests') would still hear the pushes: close them, and ours afterwards. */
    @Before
    @After
    public void closeScreens() {
        // Each pass adds AppManager's current screen to mains, and the loop's update step then
        // removes it, until AppManager tracks none.
        for (Activity a; (a = AppManager.getAppManager().currentActivity()) != null; AppManager.getAppManager().removeActivity(a)) mains.add(a);
        for (Activity a : mains) {
            try {
                // Screens that are already destroyed are skipped so none is destroyed twice, and
                // failures from broken screens are ignored.
                if (!a.isDestroyed()) new Instrumentation().callActivityOnDestroy(a);
            } catch (RuntimeException ignored) {
            }
        }
        mains.clear();
    }

    @Test
    public void mapShowsTheBikesAndParkingAreasAroundTheCourier() {
        Activity main = courier("13800000001");
        AMap map = map(main);
        // Seven markers are expected: the centre pin at index 0, four bikes and two area markers.
        // Turning parking off below leaves five.
        assertTrue(waitFor(() -> map.getMapScreenMarkers().size() == 1 + 4 + 2));
        assertEquals(HERE, map.getCameraPosition().target);
        assertPinOnCentre(map);
        assertBikesShown(map, HERE);
        // no car: the scan button, the app's name, and a borrow request is not shown
        assertTrue(shown(main, R.id.tvMainScan));
        assertFalse(shown(main, R.id.layoutCarUse));
        assertEquals("天邮智联", text(main, R.id.tvAppTitle));
        // With no car bound, a borrow-request push leaves the borrow panel hidden.
        push(0x20, "李四请求借用您的车辆");
        assertFalse(shown(main, R.id.layoutBorrow));

        // ivPark toggles the areas. The first click removes both polygons and their markers (7 →
        // 5), and the second brings them back.
        click(main, R.id.ivPark);
        assertEquals(0, map.getPolygons().size());
        assertEquals(1 + 4, map.getMapScreenMarkers().size());
        click(main, R.id.ivPark);
        assertTrue(waitFor(() -> map.getPolygons().size() == 2 && map.getMapScreenMarkers().size() == 7));

        // The refresh button replaces every marker except the pin with newly fetched ones.
        assertTrue(reloads(map, () -> click(main, R.id.ivUpdate)));
        assertPinOnCentre(map);

        // The map starts at zoom 18. Each ivMapAdd or ivMapLess click changes it by one level: 18
        // + 1 − 6 = 13.
        assertEquals(18f, map.getCameraPosition().zoom, 0);
        click(main, R.id.ivMapAdd);
        assertEquals(19f, map.getCameraPosition().zoom, 0);
        for (int i = 0; i < 6; i++) click(main, R.id.ivMapLess);
        assertEquals(13f, map.getCameraPosition().zoom, 0);

        // at zoom 13 a pixel is about 15 m: 40 px keep the bikes, 40 more (over 1000 m from them) reload them
        Marker first = map.getMapScreenMarkers().get(1);
        drag(main, 0, 40);
        // After the first 40 px, about 600 m, the original bike marker is still on the map; only
        // the second drag, about 1200 m in total, reloads.
        assertFalse(first.isRemoved());
        assertTrue(reloads(map, () -> drag(main, 0, 40)));
        LatLng moved = map.getCameraPosition().target;
        assertTrue(AMapUtils.calculateLineDistance(HERE, moved) > 1000);
        assertBikesShown(map, moved);

        // ivLocation takes the camera back to HERE and loads the bikes around it again.
        assertTrue(reloads(map, () -> click(main, R.id.ivLocation)));
        assertEquals(HERE, map.getCameraPosition().target);
        assertBikesShown(map, HERE);
    }

    @Test
    public void carPanelShowsTheBoundCarAndStartsAndStopsIt() {
        Activity main = courier("13800000002");
        // The bound car's device id replaces the app's name in the title.
        assertTrue(waitFor(() -> "ID：860002".equals(text(main, R.id.tvAppTitle))));
        assertEquals("8.6", text(main, R.id.tvCarMileage));
        assertEquals("12", text(main, R.id.tvCarTime));
        assertFalse(shown(main, R.id.tvMainScan));
        assertTrue(shown(main, R.id.layoutCarUse));
        // This courier's balance raises no low-balance dialog.
        assertEquals(null, dialog(main, "余额不足"));
        assertEquals(R.mipmap.icon_car_close, icon(main));

        // The Phone logs in as this same courier so the test can read the server's view of the
        // car.
        Phone server = new Phone("13800000002");
        click(main, R.id.ivCarStart);
        assertTrue(waitFor(() -> icon(main) == R.mipmap.icon_car_open));
        assertTrue(UserUtil.Companion.getCarState());
        assertEquals("车辆已启动", ShadowToast.getTextOfLatestToast());
        // The server's "open" flag follows the icon, so the start went through the server.
        assertTrue(server.data("UserService.userstate", "").getBooleanValue("open"));
        click(main, R.id.ivCarStart);
        assertTrue(waitFor(() -> icon(main) == R.mipmap.icon_car_close));
        assertFalse(UserUtil.Companion.getCarState());
        assertFalse(server.data("UserService.userstate", "").getBooleanValue("open"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScannedFreeBikeIsTakenAndLentOnRequest() throws Exception {
        Activity main = courier("13800000003");
        AMap map = map(main);
        click(main, R.id.tvMainScan);
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        // The scan screen is started directly from the intent main fired, so the test can drive
        // it.
        ScanActivity scan = AppRun.start(scanIntent);
        click(scan, R.id.btnScanGallery);
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery returns a PNG of a QR code whose link carries deviceid=860001, and the scan
        // screen decodes it from real pixels.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qr("https://www.bikeshare.example/bike?deviceid=860001"))));
        assertTrue(scan.isFinishing());
        // The scan screen's result is handed to main by hand, so that main handles it as the
        // answer to its own request.
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertTrue(waitFor(() -> shown(main, R.id.layoutBikeInfo)));
        // The bike panel shows the figure "8.5" for the scanned bike, and a free bike offers
        // "立即用车".
        assertEquals("8.5", text(main, R.id.tvMoney));
        assertEquals("立即用车", text(main, R.id.tvBikeUse));

        click(main, R.id.tvBikeUse);
        assertTrue(waitFor(() -> "ID：860001".equals(text(main, R.id.tvAppTitle))));
        assertFalse(shown(main, R.id.layoutBikeInfo));
        assertFalse(shown(main, R.id.tvMainScan));
        // Taking the bike brings up the low-balance dialog, whose button opens recharge for bike
        // "1", device 860001.
        Dialog low = dialog(main, "您的余额不足10元，请充值");
        click(low.getWindow().getDecorView(), "去充值");
        Intent recharge = shadowOf(main).getNextStartedActivity();
        assertEquals(MoneyTwoActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(List.of("1"), recharge.getStringArrayListExtra("deviceIds"));
        assertEquals(List.of("860001"), recharge.getStringArrayListExtra("deviceDIds"));
        // with a car the refresh keeps only the parking areas
        click(main, R.id.ivUpdate);
        // With a car bound, the refresh leaves the pin and the two area markers and no bikes.
        assertTrue(waitFor(() -> map.getMapScreenMarkers().size() == 1 + 2));

        // another courier asks for it by push: refused, it stays; asked again and agreed, the server frees it
        Phone borrower = new Phone("13800000001");
        // The first pass refuses and the second agrees. Both start with state "1" because the
        // refusal leaves the bike in use.
        for (View answer : new View[]{main.findViewById(R.id.tvBorrowDisagree), main.findViewById(R.id.tvBorrowAgree)}) {
            assertEquals("1", borrower.data("BikeService.scanCode", "&code=860001").getString("state"));
            assertEquals("借车请求已发送，请等待对方同意", borrower.msg("BikeService.requestBike", "&deviceid=860001"));
            push(0x20, "张三请求借用您的车辆860001");
            assertTrue(shown(main, R.id.layoutBorrow));
            assertEquals("张三请求借用您的车辆860001", text(main, R.id.tvBorrowTip));
            // Either answer hides the borrow panel once the app has sent it to the server.
            answer.performClick();
            assertTrue(waitFor(() -> !shown(main, R.id.layoutBorrow)));
        }
        // The refusal reaches the borrower as a message stored on the server.
        assertTrue(borrower.post("UserService.pushmsg", "").getString("data").contains("车辆860001的使用人未同意您的借车请求"));
        // After the agreement the server lists the bike as free again.
        assertEquals("0", borrower.data("BikeService.scanCode", "&code=860001").getString("state"));
        // until the push comes, starting the car fails and changes nothing
        click(main, R.id.ivCarStart);
        assertTrue(waitFor(() -> "请先绑定车辆".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(R.mipmap.icon_car_close, icon(main));
        assertFalse(UserUtil.Companion.getCarState());
        // the unbind push alone brings the nearby bikes back at once
        push(0x23, null);
        assertTrue(waitFor(() -> shown(main, R.id.tvMainScan) && map.getMapScreenMarkers().size() == 1 + 4 + 2));
        assertEquals("天邮智联", text(main, R.id.tvAppTitle));
        // the user-update push shows a car bound elsewhere; an agreed borrow gives it back
        Phone phone = new Phone("13800000003");
        // The courier rents the bike again through the server alone, without the UI. Only the
        // 0x100 push tells the app.
        assertEquals("租车成功", phone.msg("BikeService.createOrder", "&deviceid=860001"));
        push(0x100, null);
        assertTrue(waitFor(() -> "ID：860001".equals(text(main, R.id.tvAppTitle)) && shown(main, R.id.layoutCarUse)));
        // A borrow request with the owner's agreement frees the bike again, so later tests find it
        // free.
        borrower.msg("BikeService.requestBike", "&deviceid=860001");
        assertEquals("已同意借车", phone.msg("BikeService.responBike", "&state=1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTappedBikeInUseIsAskedForAndTheOwnerAnswers() {
        Activity main = courier("13800000003");
        click(main, R.id.ivMapLess); // zoom 17: the bikes are on the screen

        // refused
        tapBike(main, "860002");
        assertEquals("请求借车", text(main, R.id.tvBikeUse));
        // The figure "56.0" shown for 860002, which is in use, comes from the server's data for
        // that bike.
        assertEquals("56.0", text(main, R.id.tvMoney));
        click(main, R.id.tvBikeUse);
        assertTrue(waitFor(() -> !shown(main, R.id.layoutBikeInfo)));
        assertEquals("借车请求已发送，请等待对方同意", ShadowToast.getTextOfLatestToast());
        // The owner, courier 2, refuses through the server, and the 0x22 push then shows the
        // refusal dialog.
        assertEquals("已拒绝借车", new Phone("13800000002").msg("BikeService.responBike", "&state=0"));
        push(0x22, null);
        Dialog refused = dialog(main, "对方未同意你的借车请求");
        click(refused.getWindow().getDecorView(), "知道了");
        assertFalse(refused.isShowing());

        // agreed: looked up again, the bike is free to take
        Phone owner = new Phone("13800000001");
        // Courier 1 rents bike 4 (device 860004), so it is in use when tapped.
        assertEquals("租车成功", owner.msg("BikeService.createOrder", "&bid=4&deviceid=860004"));
        tapBike(main, "860004");
        assertEquals("请求借车", text(main, R.id.tvBikeUse));
        click(main, R.id.tvBikeUse);
        assertTrue(waitFor(() -> !shown(main, R.id.layoutBikeInfo)));
        assertEquals("已同意借车", owner.msg("BikeService.responBike", "&state=1"));
        // The 0x21 push shows its text as a toast and makes the app look the bike up again. It is
        // free now, so the panel offers "立即用车".
        push(0x21, "对方已同意您的借车请求");
        assertEquals("对方已同意您的借车请求", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> shown(main, R.id.layoutBikeInfo)));
        assertEquals("立即用车", text(main, R.id.tvBikeUse));
        assertEquals("120.0", text(main, R.id.tvMoney));
    }

    @Test
    public void findSoundFindMapGuidanceServiceAndBackTwice() throws Exception {
        Activity main = courier("13800000002");
        assertTrue(waitFor(() -> shown(main, R.id.layoutCarUse)));
        click(main, R.id.tvFindSound);
        assertTrue(waitFor(() -> "寻车指令已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        click(main, R.id.tvFindMap);
        assertEquals(FindCarActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.tvGuidance);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.bikeshare.example/manual.html", web.getStringExtra("webUrl"));
        click(main, R.id.ivService);
        assertNotNull(dialog(main, "是否拨打客服电话"));

        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2200); // the first press is forgotten after 2 s
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Logs the courier in, standing at HERE with the permissions granted; waits for the map to load. */
    private Activity courier(String tel) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before login so that the map centres on HERE from the start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Activity main = AppRun.loginCourier(tel);
        mains.add(main);
        AMap map = map(main);
        // Two parking polygons mean the map's first load has finished.
        assertTrue(waitFor(() -> map.getPolygons().size() == 2));
        // One more second lets the centre pin's jump animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    private static AMap map(Activity main) {
        return ((MapView) main.findViewById(R.id.mapView)).getMap();
    }

    private static Marker marker(AMap map, double lat, double lng) {
        for (Marker m : map.getMapScreenMarkers()) {
            // Coordinates match within 1e-9 degrees, about 0.1 mm, which allows for double
            // rounding without confusing neighbouring bikes.
            if (Math.abs(m.getPosition().latitude - lat) < 1e-9 && Math.abs(m.getPosition().longitude - lng) < 1e-9) return m;
        }
        return null;
    }

    /** Does the action; answers whether all markers but the centre pin come anew (bikes and areas fetched again). */
    private static boolean reloads(AMap map, Runnable action) {
        // Index 0 is the centre pin and is left out. The answer is true only when every old marker
        // is removed and the count is back to seven.
        List<Marker> old = map.getMapScreenMarkers().subList(1, map.getMapScreenMarkers().size());
        action.run();
        return waitFor(() -> old.stream().allMatch(Marker::isRemoved) && map.getMapScreenMarkers().size() == 7);
    }

    /** Once its jump is over, the centre pin is back on the map centre. */
    private static void assertPinOnCentre(AMap map) {
        // One second lets the pin's jump animation end before positions are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Projection projection = map.getProjection();
        // Camera target and pin are compared as screen pixels, so tiny coordinate differences that
        // draw at the same spot still pass.
        assertEquals(projection.toScreenLocation(map.getCameraPosition().target), projection.toScreenLocation(map.getMapScreenMarkers().get(0).getPosition()));
    }

    /** Each bike the server has around the point has its marker there. */
    private static void assertBikesShown(AMap map, LatLng at) {
        // The nearby-bike list is asked from the server for the same point, and each bike's device
        // id becomes the failure message when its marker is missing.
        for (Object o : new Phone("13800000001").post("BikeService.arroundBike", "&lat=" + at.latitude + "&lng=" + at.longitude).getJSONArray("data")) {
            JSONObject bike = (JSONObject) o;
            assertNotNull(bike.getString("deviceid"), marker(map, bike.getDoubleValue("lat"), bike.getDoubleValue("lon")));
        }
    }

    /** Taps the bike's marker where the map draws it, and waits for its figures. */
    private static void tapBike(Activity main, String deviceid) {
        AMap map = map(main);
        // The bike's coordinates come from bikeInfo and are projected to the screen point where
        // the map draws its marker.
        JSONObject bike = new Phone("13800000003").data("BikeService.bikeInfo", "&deviceid=" + deviceid);
        LatLng at = new LatLng(bike.getDoubleValue("lat"), bike.getDoubleValue("lon"));
        assertTrue(deviceid, waitFor(() -> marker(map, at.latitude, at.longitude) != null));
        Point p = map.getProjection().toScreenLocation(at);
        // Down and up at the same point make a tap on the marker.
        touch(main, p.x, p.y, p.x, p.y);
        assertTrue(waitFor(() -> shown(main, R.id.layoutBikeInfo)));
    }

    private static void drag(Activity main, int dx, int dy) {
        View v = main.findViewById(R.id.mapView);
        // The drag runs from the centre of the map view, shifted by dx and dy.
        touch(main, v.getWidth() / 2, v.getHeight() / 2, v.getWidth() / 2 + dx, v.getHeight() / 2 + dy);
    }

    private static void touch(Activity main, float x0, float y0, float x1, float y1) {
        View v = main.findViewById(R.id.mapView);
        long t = SystemClock.uptimeMillis();
        // The up event comes 100 ms after the down event. Different points make a drag, equal ones
        // a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A JPush custom message as JPush sends it: a broadcast to the app's receiver; runs only its delivery. */
    private static void push(int index, String value) {
        // The message field carries the index as text, and the extras hold {"value": value}, or
        // "{}" when there is no value.
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage("cn.calnovo.ty")
                .putExtra(JPushInterface.EXTRA_MESSAGE, String.valueOf(index))
                .putExtra(JPushInterface.EXTRA_EXTRA, value == null ? "{}" : JSON.toJSONString(Map.of("value", value)));
        // Earlier queued work runs first, so the single runOneTask after sending executes the
        // broadcast delivery and nothing posted before it.
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View root, String text) {
        // The first touchable TextView with exactly this text is clicked, and the looper is
        // drained. If none exists, the test fails.
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a) {
        // The resource id the start icon's drawable was created from, compared against the open
        // and closed icons.
        return shadowOf(((ImageView) a.findViewById(R.id.ivCarStart)).getDrawable()).getCreatedFromResId();
    }

    /** The dialog showing on the screen with that text, or null. */
    private static Dialog dialog(Activity a, String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            // The texts are joined so that a search string can match part of one label, for
            // example the start of a longer question.
            if (d.isShowing() && c == a && String.join("\n", AppRun.texts(d.getWindow().getDecorView())).contains(text)) return d;
        }
        return null;
    }

    /** A QR code picture saved as PNG. */
    private static File qr(String content) throws Exception {
        // The code is encoded into a 300×300 module matrix, one module per pixel.
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
        int[] px = new int[300 * 300];
        // Pixels are row-major: i % 300 is x and i / 300 is y, so i = 301 is (1, 1).
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(px, 300, 300, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Another courier's phone: logs in by SMS code and calls the stand-in server as the app does. */
    static final class Phone {
        private final String token;

        Phone(String tel) {
            // Login takes three calls in order: a code token, sending the code with that token,
            // and the login using the last code the server sent.
            String codeToken = call("/open/get", "", "module=CodeService.getToken").getString("data");
            call("/open/get", "", "module=CodeService.sendCodeByToken&tel=" + tel + "&c_token=" + codeToken);
            token = call("/open/post", "", "module=UserService.loginBytel&tel=" + tel + "&code=" + AppRun.server().lastCode(tel))
                    .getJSONObject("data").getString("token");
        }

        JSONObject post(String module, String params) {
            return call("/post", token, "module=" + module + params);
        }

        String msg(String module, String params) {
            return post(module, params).getString("msg");
        }

        JSONObject data(String module, String params) {
            return post(module, params).getJSONObject("data");
        }

        /**
         * There is no explicit method; asking an HttpURLConnection for its output stream turns the
         * request into a POST.
         */
        private static JSONObject call(String path, String token, String form) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().baseUrl() + path).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Cookie", "token=" + token);
                c.getOutputStream().write(form.getBytes(UTF_8));
                return JSON.parseObject(new String(c.getInputStream().readAllBytes(), UTF_8));
            } catch (IOException e) {
                // Failures are wrapped unchecked so that the constructor and the helpers called
                // inside waitFor lambdas need no throws clause.
                throw new UncheckedIOException(e);
            }
        }
    }
}

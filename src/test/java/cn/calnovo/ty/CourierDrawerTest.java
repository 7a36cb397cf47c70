/*
 * Exercises the courier's navigation drawer and the screens it leads to, against the HTTP server
 * from AppRun: header figures, entry routing, daily sign-in, avatar capture and crop, the car
 * wallet, points and the find-car map. Each test logs in a courier through AppRun.loginCourier,
 * taps views, and uses waitFor until the server's answers show up in the UI. Some helpers do what
 * outside apps would do: picture writes the JPEG a camera or crop screen leaves at the intent's
 * output Uri, and api calls the server directly so the UI can be compared with the server's own
 * state. Before each test the FileProvider path cache is cleared by reflection, and after each
 * test every screen AppManager still tracks is destroyed.
 */
package cn.calnovo.ty;

import static cn.calnovo.ty.AppRun.texts;
import static cn.calnovo.ty.AppRun.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import cn.calnovo.ty.adapter.DrawerAdapter;
import cn.calnovo.ty.ui.*;
import cn.calnovo.ty.ui.express.*;
import cn.calnovo.ty.util.UserUtil;

/** The courier's drawer and profile: header, entries, sign-in, avatar, car wallet, points, find car. Couriers 10-12 are this test's own. */
@RunWith(RobolectricTestRunner.class)
public class CourierDrawerTest {

    /** FileProvider keeps the first cache dir it saw, but each test here has a cache dir of its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private and static, so reflection opens it and reads it with a null
        // receiver. Emptying the map makes FileProvider resolve its paths again for the current
        // test's cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Screens left open would still hear RxBus events: close them. */
    @After
    public void closeScreens() {
        waitFor(300, () -> false); // answers still in flight arrive while their screens live
        Activity a;
        // The loop takes the current top screen until AppManager has none left. removeActivity
        // runs even when the destroy call throws, because otherwise the loop would keep finding
        // the same screen.
        while ((a = AppManager.getAppManager().currentActivity()) != null) {
            try {
                // callActivityOnDestroy runs the screen's onDestroy, which is where it stops
                // hearing events. A screen that is already broken throws here, and that is
                // ignored.
                new Instrumentation().callActivityOnDestroy(a);
            } catch (RuntimeException leftByAnEarlierTest) {
            }
            AppManager.getAppManager().removeActivity(a);
        }
    }

    @Test
    public void drawerShowsTheCourierAndItsEntriesOpenTheirScreens() {
        Activity main = AppRun.loginCourier("13800000010");
        View header = openDrawer(main);
        // The header texts are read in view order. The figures come from courier 10's data on the
        // server.
        assertEquals(List.of("13800000010", "我的积分：60", "签到", "所属网点：天邮第二网点", "88.8", "累计骑行(km)",
                "17.8", "节约碳排放", "7.5", "骑行时长"), texts(header));
        // The messages entry shows its unread count as a second text, and later checks expect that
        // count to disappear.
        assertEquals(List.of("我的消息", "2"), texts(entry(main, 4)));

        // Entry 0 is the car wallet. With no bound car it only shows a toast and starts no screen.
        entry(main, 0).performClick();
        assertEquals("请先绑定车辆", ShadowToast.getTextOfLatestToast());
        // A null slot marks an entry that starts no activity. Entry 6 shows the customer-service
        // call dialog, which is checked after the loop.
        Class<?>[] screens = {null, MyRouteActivity.class, WorkTableActivity.class, CouponActivity.class, MessageActivity.class,
                FeedbackActivity.class, null, SettingActivity.class};
        // Clearing the queue makes getNextStartedActivity answer only what each click started.
        // Without it, an earlier start would shift every comparison by one.
        shadowOf(main).clearNextStartedActivities();
        for (int i = 1; i < 8; i++) {
            entry(main, i).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            // Class names are compared, and the expected value is null for entries that start no
            // activity.
            assertEquals(screens[i] == null ? null : screens[i].getName(), next == null ? null : next.getComponent().getClassName());
            // The work-table screen receives the courier's name as the "name" extra.
            if (i == 2) assertEquals("赵六", next.getStringExtra("name"));
        }
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("是否拨打客服电话 400-000-0000？"));
        // opening the messages cleared the dot
        assertEquals(List.of("我的消息"), texts(entry(main, 4)));
    }

    @Test
    public void signInTurnsTheButtonAndShowsTheNewScore() throws Exception {
        Activity main = AppRun.loginCourier("13800000012");
        View header = openDrawer(main);
        TextView sign = header.findViewById(R.id.tvSign);
        assertEquals("签到", sign.getText().toString());
        sign.performClick();
        // The score goes up by exactly the 5 points the toast reports, and the header shows the
        // server's new value.
        assertTrue(waitFor(() -> text(header, R.id.tvIntegral).equals("我的积分：55")));
        assertEquals("已签到", sign.getText().toString());
        assertEquals("签到成功，积分+5", ShadowToast.getTextOfLatestToast());
        // performClick answers false when no click listener is set, so once signed in the button
        // no longer reacts at all.
        assertFalse(sign.performClick());
        // The server's userinfo confirms the sign-in, not only the screen.
        assertTrue(api("/post", UserUtil.Companion.getToken(), "module=UserService.userinfo").getJSONObject("data").getBooleanValue("signin"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheCameraIsUploadedAndShownFromTheServer() throws Exception {
        Activity main = AppRun.loginCourier("13800000012");
        View header = openDrawer(main);
        // pick taps the avatar, chooses the row and returns the intent that was started, here the
        // camera capture.
        Intent camera = pick(main, header, "拍照");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // cancelled: nothing follows
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled capture starts no crop screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        camera = pick(main, header, "拍照");
        // A red 800×600 JPEG is written where the camera intent's EXTRA_OUTPUT points, as a camera
        // app would leave it.
        picture(camera, Color.RED, 800);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop screen is started on the very Uri the camera wrote to.
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // The crop result is blue and smaller, so a blue avatar proves the app shows the cropped
        // picture and not the raw photo.
        picture(crop, Color.BLUE, 300);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        ImageView head = header.findViewById(R.id.ivHead);
        // waitFor is needed because the avatar is uploaded first and then loaded back from the
        // server.
        assertTrue(waitFor(() -> pixel(head) == Color.BLUE));
        String icon = UserUtil.Companion.getUserInfo().get("icon").toString();
        assertTrue(icon, icon.startsWith("/files/icon/"));
        // The server answers 200 for the stored path, so the upload really saved a file.
        HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().baseUrl() + icon).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileScreenShowsTheFiguresSignsInChangesTheAvatarAndLinks() throws Exception {
        Activity main = AppRun.loginCourier("13800000011");
        // The profile screen fetches its figures asynchronously, so the test waits before it
        // compares the whole text list.
        Activity ui = AppRun.start(new Intent(main, UserInfoActivity.class));
        View root = ui.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("我的积分：30")));
        assertEquals(List.of("< 返回", "个人中心", "13800000011", "我的积分：30", "所属网点：天邮第二网点", "签到", "40.5", "累计骑行(km)",
                "8.1", "节约碳排放", "3.2", "骑行时长", "车辆账户", "我的行程", "我的出勤", "我的消息", "异常反馈", "联系客服", "设置"), texts(root));
        ui.findViewById(R.id.tvSign).performClick();
        assertTrue(waitFor(() -> text(root, R.id.tvIntegral).equals("我的积分：35")));
        assertEquals("已签到", text(root, R.id.tvSign));

        Intent gallery = pick(ui, root, "从相册选择");
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        // A green 1200×900 JPEG plays the gallery photo. The gallery result gives its file Uri
        // directly.
        write(photo, Color.GREEN, 1200);
        shadowOf(ui).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(ui).getNextStartedActivity();
        // The crop screen works on the picked Uri itself.
        assertEquals(Uri.fromFile(photo), crop.getData());
        picture(crop, Color.GREEN, 300);
        shadowOf(ui).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> pixel(ui.findViewById(R.id.ivHead)) == Color.GREEN));

        // As in the drawer, the wallet link with no bound car only shows a toast.
        ui.findViewById(R.id.tvWallet).performClick();
        assertEquals("请先绑定车辆", ShadowToast.getTextOfLatestToast());
        // links and screens are parallel arrays: links[i] must start screens[i].
        int[] links = {R.id.tvStroke, R.id.tvWork, R.id.tvNews, R.id.tvFeedback, R.id.tvSetting, R.id.tvIntegral};
        Class<?>[] screens = {MyRouteActivity.class, WorkTableActivity.class, MessageActivity.class, FeedbackActivity.class,
                SettingActivity.class, MyPointActivity.class};
        shadowOf(ui).clearNextStartedActivities();
        for (int i = 0; i < links.length; i++) {
            ui.findViewById(links[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(ui).getNextStartedActivity().getComponent().getClassName());
        }
        ui.findViewById(R.id.tvService).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("拨打"));
        ui.findViewById(R.id.tvBack).performClick();
        // The back link finishes the profile screen.
        assertTrue(ui.isFinishing());
    }

    @Test
    public void carWalletShowsBalanceModeLogAndRecharge() throws Exception {
        Activity main = AppRun.loginCourier("13800000002");
        // Courier 2 has car 860002 bound, so the test first waits for the car panel to confirm the
        // binding has loaded.
        assertTrue(waitFor(() -> main.findViewById(R.id.layoutCarUse).getVisibility() == View.VISIBLE));
        Activity wallet = openWallet(main);
        // The balance is taken from the server's userstate and not written into the test, because
        // other tests can change it.
        JSONObject state = api("/post", UserUtil.Companion.getToken(), "module=UserService.userstate").getJSONObject("data");
        // Both log entries are dated 12 days back and formatted as the screen shows them,
        // year/month/day with slashes.
        String day = LocalDate.now().minusDays(12).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // The test waits for the last row's amount so that the whole log has loaded before it
        // compares every text.
        assertTrue(waitFor(() -> texts(wallet.getWindow().getDecorView()).contains("+100.00元")));
        assertEquals(List.of("< 返回", "车辆账户余额（元）", state.getString("money"), "月结算", "充值", "账户明细",
                "月租扣费", day, "-60.00元", "微信充值", day, "+100.00元"), texts(wallet.getWindow().getDecorView()));
        wallet.findViewById(R.id.btnRecharge).performClick();
        Intent recharge = shadowOf(wallet).getNextStartedActivity();
        assertEquals(MoneyTwoActivity.class.getName(), recharge.getComponent().getClassName());
        // The recharge screen receives the bike's id and its device id as one-element string
        // lists.
        assertEquals(List.of("2"), recharge.getStringArrayListExtra("deviceIds"));
        assertEquals(List.of("860002"), recharge.getStringArrayListExtra("deviceDIds"));
    }

    @Test
    public void carWalletClosesWhenTheCarIsNoLongerBound() throws Exception {
        // courier 12 takes free bike 860003 (daily charge); the outlet then frees it while the courier's map is open
        String outlet = api("/back/post", "", "module=MUserService.loginBypwd&tel=outlet01&password=123456").getJSONObject("data").getString("token");
        // The outlet's token, fetched above through the back-office login, is used later to free
        // this courier's bike.
        Activity mine = AppRun.loginCourier("13800000012");
        shadowOf(mine).clearNextStartedActivities();
        mine.findViewById(R.id.tvMainScan).performClick();
        // The scan screen's result is faked with the code 860003, as a camera scan would return
        // it.
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("code", "860003"));
        assertTrue(waitFor(() -> mine.findViewById(R.id.layoutBikeInfo).getVisibility() == View.VISIBLE));
        mine.findViewById(R.id.tvBikeUse).performClick();
        // deviceId changes to the new bike only once the server has confirmed the binding.
        assertTrue(waitFor(() -> "860003".equals(UserUtil.Companion.getDeviceId())));
        Activity daily = openWallet(mine);
        // This bike is billed by the day, so the wallet shows "日结算" instead of the monthly mode.
        assertTrue(waitFor(() -> texts(daily.getWindow().getDecorView()).contains("日结算")));
        // cancelBind with bid=3 frees the bike on the server while the courier's screens stay open
        // and unaware of it.
        api("/back/post", outlet, "module=MUserService.cancelBind&bid=3");
        // Opened again, the wallet finds no bound car. It finishes itself with a toast, and the
        // main screen falls back to the scan button with deviceId "0".
        Activity closed = openWallet(mine);
        assertTrue(waitFor(closed::isFinishing));
        assertEquals("请先绑定车辆", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> mine.findViewById(R.id.tvMainScan).getVisibility() == View.VISIBLE));
        assertEquals("0", UserUtil.Companion.getDeviceId());
    }

    @Test
    public void pointsShowTheScoreTheHistoryAndTheirDescription() {
        Activity main = AppRun.loginCourier("13800000010");
        openDrawer(main).findViewById(R.id.tvIntegral).performClick();
        // AppRun.next gives the screen that the last click started.
        Activity points = AppRun.next(main);
        assertEquals(MyPointActivity.class, points.getClass());
        View root = points.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("+5")));
        // Courier 10's single sign-in entry is dated two days back.
        String day = LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        assertEquals(List.of("< 返回", "我的积分", "积分说明", "当前积分", "60", "积分明细", "签到", day, "+5"), texts(root));
        points.findViewById(R.id.tvAppRight).performClick();
        Activity desc = AppRun.next(points);
        assertEquals(PointDescActivity.class, desc.getClass());
        assertEquals(List.of("< 返回", "积分说明", "每日签到可得5积分，积分可用于兑换优惠券。"), texts(desc.getWindow().getDecorView()));
    }

    @Test
    public void findCarShowsTheCarTheDistanceAndTheWalkingRoute() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The find-car screen needs location permission before it can use the simulated fix below.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = AppRun.loginCourier("13800000002");
        assertTrue(waitFor(() -> main.findViewById(R.id.layoutCarUse).getVisibility() == View.VISIBLE));
        main.findViewById(R.id.tvFindMap).performClick();
        Activity find = AppRun.next(main);
        assertEquals(FindCarActivity.class, find.getClass());
        AMap map = ((MapView) find.findViewById(R.id.mapView)).getMap();
        // Before any location fix the map holds one marker, the car, and the distance reads "--".
        assertTrue(waitFor(() -> map.getMapScreenMarkers().size() == 1));
        JSONObject car = api("/post", UserUtil.Companion.getToken(), "module=BikeService.scanCode&code=860002").getJSONObject("data");
        LatLng carAt = new LatLng(car.getDoubleValue("lat"), car.getDoubleValue("lon"));
        assertEquals(carAt, map.getMapScreenMarkers().get(0).getPosition());
        assertEquals("--", text(find.getWindow().getDecorView(), R.id.tv_end));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 0.003° of latitude is about 333 m (one degree is about 111 km), so the courier stands a
        // few hundred metres north of the car.
        here.setLatitude(carAt.latitude + 0.003);
        here.setLongitude(carAt.longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        LatLng me = new LatLng(here.getLatitude(), here.getLongitude());
        // The expected text is the same AMapUtils distance rounded to whole metres, so the test
        // follows the library's own figure instead of a fixed number.
        String metres = String.valueOf(Math.round(AMapUtils.calculateLineDistance(me, carAt)));
        assertTrue(waitFor(() -> metres.equals(text(find.getWindow().getDecorView(), R.id.tv_end))));
        // Once a fix exists, the app draws a walking route that runs from the courier's position
        // to the car.
        assertTrue(waitFor(() -> map.getPolylines().size() == 1));
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(me, line.get(0));
        assertEquals(carAt, line.get(line.size() - 1));
        // The map holds three markers once the route is drawn, against one before.
        assertEquals(3, map.getMapScreenMarkers().size());

        find.findViewById(R.id.ivSound).performClick();
        assertTrue(waitFor(() -> "寻车指令已发送".equals(ShadowToast.getTextOfLatestToast())));
        find.findViewById(R.id.ivService).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("拨打"));
        find.findViewById(R.id.btnCommit).performClick();
        // The confirm button closes the find-car screen.
        assertTrue(find.isFinishing());
    }

    /** Taps ivUserInfo; runs the main looper and draws until the drawer has slid open; answers its header. */
    private static View openDrawer(Activity main) {
        main.findViewById(R.id.ivUserInfo).performClick();
        // The drawer slides open with an animation, which needs both looper time and draw passes
        // before isDrawerOpen turns true.
        settle(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(main.findViewById(R.id.navigationView)));
        // The header view belongs to the drawer's adapter, not to the activity's layout.
        View header = ((DrawerAdapter) ((RecyclerView) main.findViewById(R.id.navigationView)).getAdapter()).getHeaderView();
        // The test waits until the phone number and score have loaded, so callers always read
        // filled-in texts.
        assertTrue(waitFor(() -> !text(header, R.id.tvTel).isEmpty() && text(header, R.id.tvIntegral).matches("我的积分：.+")));
        return header;
    }

    /** The row of drawer entry i, scrolled into view. */
    private static View entry(Activity main, int i) {
        RecyclerView nav = main.findViewById(R.id.navigationView);
        // Adapter position 0 is the header, so entry i sits at i+1. Scrolling and settling first
        // makes sure its view holder exists; findViewHolderForAdapterPosition answers null for
        // rows that are not laid out.
        nav.scrollToPosition(i + 1);
        settle(main);
        return nav.findViewHolderForAdapterPosition(i + 1).itemView;
    }

    /** From the courier's main screen, the drawer's wallet entry, and the screen it opens. */
    private static Activity openWallet(Activity main) {
        openDrawer(main);
        // The queue is cleared so AppRun.next picks up the wallet screen and not a screen started
        // earlier.
        shadowOf(main).clearNextStartedActivities();
        entry(main, 0).performClick();
        return AppRun.next(main);
    }

    private static void settle(Activity a) {
        // Drawing into a 1×1 bitmap is enough to run a draw pass.
        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Twenty steps of 50 ms give one second of looper time, with a draw after each step for
        // animations that advance while drawing.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            a.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }

    /** Taps the avatar, picks the sheet row with that text; answers the screen the helper starts. */
    private static Intent pick(Activity a, View root, String row) {
        shadowOf(a).clearNextStartedActivities();
        root.findViewById(R.id.ivHead).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet has exactly these two rows.
        assertEquals(List.of("拍照", "从相册选择"), texts(sheet.getWindow().getDecorView()));
        // Every touchable in the sheet is cast to TextView, and only the row whose text matches is
        // clicked.
        for (View v : sheet.getWindow().getDecorView().getTouchables()) {
            if (row.equals(((TextView) v).getText().toString())) v.performClick();
        }
        // Choosing a row closes the sheet.
        assertFalse(sheet.isShowing());
        return shadowOf(a).getNextStartedActivity();
    }

    /** What a camera or crop screen does: writes a picture where the intent's output Uri (the app's cache) points. */
    private static void picture(Intent intent, int color, int size) throws Exception {
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the Uri's last path segment is used, and the file is written under that name in the
        // app's cache dir.
        write(new File(RuntimeEnvironment.getApplication().getCacheDir(), out.getLastPathSegment()), color, size);
    }

    private static void write(File file, int color, int size) throws Exception {
        // The height is three quarters of the width, so 800 gives 800×600 and 300 gives 300×225.
        Bitmap b = Bitmap.createBitmap(size, size * 3 / 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The centre colour of what the ImageView shows once a fade-in is over, rounded to pure channels. */
    private static int pixel(ImageView v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Drawable d = v.getDrawable();
        // 0 is transparent black, which never equals an opaque test colour, so a missing drawable
        // simply fails the check.
        if (d == null) return 0;
        // The drawable is drawn into a 20×20 bitmap and its centre pixel at (10, 10) is read.
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 20, 20);
        d.draw(new Canvas(b));
        int p = b.getPixel(10, 10);
        // Each channel above 200 becomes 255 and the rest become 0, which takes away JPEG noise. A
        // blue pixel read as (3, 1, 252) becomes Color.BLUE, and Color.rgb makes it opaque, as the
        // constants are.
        return Color.rgb(Color.red(p) > 200 ? 255 : 0, Color.green(p) > 200 ? 255 : 0, Color.blue(p) > 200 ? 255 : 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Calls the stand-in server as the app does (form POST, token in the Cookie). */
    private static JSONObject api(String path, String token, String form) throws Exception {
        // The form is posted with the token in the Cookie header and the whole body is parsed as
        // one JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "token=" + token);
        c.getOutputStream().write(form.getBytes(UTF_8));
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }
}

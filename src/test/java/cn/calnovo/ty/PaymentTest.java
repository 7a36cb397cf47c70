/*
 * Drives the app's coupon, recharge and payment screens under Robolectric against a local test
 * server and checks what each screen shows and which payment orders reach that server. Each test
 * logs in, walks from screen to screen through the intents a screen starts (`started` and `open`),
 * and reads the order bodies in arrival order through `nextOrder`. `nextOrder` shares the `orders`
 * cursor with the `@Before` hook, so each test only sees the orders it caused. The Alipay and
 * WeChat results are set per test through `PayTask` and `WXAPIFactory`, and `@After` puts them
 * back to the unpaid answer. `car3` and `api` post straight to the server to set up the
 * low-balance case.
 */
package cn.calnovo.ty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import cn.calnovo.ty.ui.CouponActivity;
import cn.calnovo.ty.ui.fragment.UseCouponFragment;
import cn.calnovo.ty.ui.MoneyActivity;
import cn.calnovo.ty.ui.MoneyPaymentActivity;
import cn.calnovo.ty.ui.MoneyTwoActivity;
import cn.calnovo.ty.ui.outlets.CarManageActivity;
import cn.calnovo.ty.wxapi.WXPayEntryActivity;

/** Coupons, recharge and payment with Alipay and WeChat, and their results. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Login of the courier that `car3` lets rent car 860003; `car3` also logs in with it to place
     * that rental.
     */
    private static final String COURIER3 = "13800000003";
    /**
     * Index of the next server order this test has not read yet; `nextOrder` reads at it and then
     * moves it on by one.
     */
    private int orders;

    /**
     * Starts the cursor after the orders left by earlier tests, so `nextOrder` never returns one
     * of them.
     */
    @Before
    public void countOrders() {
        orders = AppRun.server().orders().size();
    }

    @After
    public void billingAnswersUnpaidAgain() {
        // A null status and err code -2 both lead to "支付失败" in the tests below, so a test that
        // sets a paid answer cannot leak it into the next test.
        PayTask.setTestResultStatus(null);
        WXAPIFactory.setTestErrCode(-2);
    }

    @Test
    public void couponsShowUsableAndUnusableOnesWithTheirMarks() {
        Activity main = AppRun.loginOutlet();
        CouponActivity coupons = AppRun.start(new Intent(main, CouponActivity.class)); // as the drawer opens it
        // Page 0 is the usable tab; `rows` waits until its list has items before reading it.
        List<View> usable = rows(page(coupons, 0));
        assertEquals(2, usable.size());
        // The first usable row's texts in layout order. Its dates come from `day`, so the expected
        // validity window moves with today's date.
        assertEquals(Arrays.asList("¥", "5", "满20元可用", "优惠券", "仅限账号：outlet01",
                "有效期：" + day(-10) + "至" + day(30), "仅剩30天"), AppRun.texts(usable.get(0)));
        assertEquals("满100元可用", text(usable.get(1).findViewById(R.id.tv_condition)));
        assertFalse("no price given: nothing to pick", usable.get(0).hasOnClickListeners());

        ((ViewGroup) coupons.findViewById(R.id.tabs)).getChildAt(1).performClick();
        // Clicking the second tab must also move the pager, so page 1 gets created and laid out
        // before it is read.
        assertEquals(1, ((ViewPager) coupons.findViewById(R.id.pager)).getCurrentItem());
        List<View> unusable = rows(page(coupons, 1));
        assertEquals(Arrays.asList("10", "满50元可用", "仅限账号：outlet01", "有效期：" + day(-40) + "至" + day(2)),
                AppRun.texts(unusable.get(0)));
        // The three unusable rows are told apart only by their state icon: used, expired and not
        // yet effective, in that order.
        assertEquals(R.mipmap.icon_coupon_used, icon(unusable.get(0), R.id.iv_state));
        assertEquals(R.mipmap.icon_coupon_expired, icon(unusable.get(1), R.id.iv_state));
        assertEquals(R.mipmap.icon_to_be_effective, icon(unusable.get(2), R.id.iv_state));
    }

    @Test
    public void theCouponScreenKeepsItsPagesWhenRecreatedAndCanBeLeftBeforeTheListArrives() {
        FragmentActivity main = AppRun.loginOutlet();
        // A coupon page taken away before its list arrives: the answer is let go.
        Fragment gone = UseCouponFragment.Companion.newInstance("0");
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gone).commitNow();
        main.getSupportFragmentManager().beginTransaction().remove(gone).commitNow();
        ShadowToast.reset();
        // The condition never holds, so this waits the full given time and lets the late answer
        // arrive. Any toast it caused would fail the check below.
        AppRun.waitFor(1000, () -> false); // the answer comes to a page already gone
        assertEquals(0, ShadowToast.shownToastCount());

        Intent intent = new Intent(main, CouponActivity.class);
        ActivityController<CouponActivity> screen = Robolectric.buildActivity(CouponActivity.class, intent).setup();
        assertEquals(2, rows(page(screen.get(), 0)).size());
        // After `recreate` the old views are gone, so the page is fetched again from the new
        // activity. Its width is only set once layout has run, hence the wait.
        screen.recreate();
        View usable = page(screen.get(), 0);
        AppRun.waitFor(() -> usable.getWidth() > 0);
        assertEquals(2, rows(usable).size());
        assertTrue(usable.getWidth() > 0 && usable.isShown());
    }

    @Test
    public void anAccountWithoutCouponsIsToldSoOnBothTabs() {
        Activity main = AppRun.loginCourier("13800000001");
        CouponActivity coupons = AppRun.start(new Intent(main, CouponActivity.class));
        for (int i = 0; i < 2; i++) {
            View page = page(coupons, i);
            // The empty-state text is read only after the refresh layout is gone, so the loading
            // view is not mistaken for the final content.
            AppRun.waitFor(() -> page.findViewById(R.id.swipeRefreshLayout).getVisibility() == View.GONE);
            assertEquals(Arrays.asList("暂无优惠券"), AppRun.texts(page));
        }
    }

    @Test
    public void aCouponThePriceMeetsIsPickedForThePaymentOneItDoesNotIsGreyed() {
        MoneyPaymentActivity pay = payment(outletRecharge(AppRun.loginOutlet(), 0)).get(); // 50 for car 860001
        pay.findViewById(R.id.layout_shop_coupon).performClick();
        Intent ask = started(pay, CouponActivity.class);
        // The payment screen passes its amount, 50 for one car, so the coupon screen can judge
        // each coupon against it.
        assertEquals("50", ask.getStringExtra("vipMoney"));
        CouponActivity coupons = AppRun.start(ask);
        List<View> rows = rows(page(coupons, 0));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.iv_coupon).getVisibility()); // needs 100
        // A coupon the price does not meet gets its amount drawn in this grey, and its selection
        // mark is hidden.
        assertEquals(0xFFB2B2B2, ((TextView) rows.get(1).findViewById(R.id.tv_money_count)).getCurrentTextColor());
        // Clicking a coupon the price does not meet returns nothing and leaves the screen open.
        // Clicking a met one finishes the screen with `RESULT_OK`.
        rows.get(1).performClick();
        assertFalse(coupons.isFinishing());
        assertEquals(R.drawable.icon_coupon_noselect, icon(rows.get(0), R.id.iv_coupon));
        rows.get(0).performClick();
        assertTrue(coupons.isFinishing());
        Intent picked = shadowOf(coupons).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
        assertEquals(Arrays.asList("1", "5"), Arrays.asList(picked.getStringExtra("cid"), picked.getStringExtra("money")));
        // The test hands the result back to the payment screen itself, using the same request
        // intent that started the coupon screen.
        shadowOf(pay).receiveResult(ask, Activity.RESULT_OK, picked);
        assertEquals("5元优惠券", text(pay.findViewById(R.id.tv_shop_coupon)));
        // 50 minus the 5 coupon gives 45, shown both as pay price and buy price.
        assertEquals(Arrays.asList("￥45", "￥45"), Arrays.asList(text(pay.findViewById(R.id.tv_pay_price)), text(pay.findViewById(R.id.tv_buy_price))));

        pay.findViewById(R.id.layout_shop_coupon).performClick(); // asked again, it shows the choice
        assertEquals(R.mipmap.icon_coupon_select, icon(rows(page(open(pay, CouponActivity.class), 0)).get(0), R.id.iv_coupon));
        pay.findViewById(R.id.btn_commit).performClick();
        // The chosen coupon's cid travels in the order body.
        assertEquals("1", nextOrder().get("cid"));
    }

    @Test
    public void rechargeOfSeveralCarsTotalsAmountTimesCarsAndTakesACustomAmount() {
        // Batch mode with rows 0 and 2 picks cars 860001 and 860003.
        MoneyTwoActivity two = outletRecharge(AppRun.loginOutlet(), 0, 2);
        assertEquals(Arrays.asList("ID：860001", "ID：860003"), AppRun.texts(two.findViewById(R.id.recyclerViewCar)));
        RecyclerView grid = two.findViewById(R.id.recyclerView);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Amount tiles and their bonus labels share the two-column grid, so the bonus texts sit
        // between the amounts.
        assertEquals(Arrays.asList("50元", "100元", "送10元", "200元", "送30元", "500元", "送100元"), AppRun.texts(grid));
        // The default first tile, 50, times 2 cars gives 100.
        assertEquals("支付金额：100元", text(two.findViewById(R.id.tv_money)));
        // Row 2 is the 200 tile, so 200 × 2 = 400. The next `rows` call lays the grid out again so
        // the new total is bound before it is read.
        rows(grid).get(2).findViewById(R.id.layout_money_main).performClick();
        rows(grid);
        assertEquals("支付金额：400元", text(two.findViewById(R.id.tv_money)));

        two.findViewById(R.id.tvAppRight).performClick();
        View dialog = dialog("自定义充值");
        click(dialog, "确定");
        // Confirming with an empty field only shows a toast and keeps the dialog open.
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) find(dialog, null)).setText("30");
        click(dialog, "确定");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A custom amount skips the tiles and goes straight to the payment screen with the two
        // cars' ids. Those are "1" and "3", not the shown device IDs.
        Intent custom = started(two, MoneyPaymentActivity.class);
        assertEquals("30", custom.getStringExtra("price"));
        assertEquals(Arrays.asList("1", "3"), custom.getStringArrayListExtra("deviceIds"));

        two.findViewById(R.id.btn_commit).performClick();
        MoneyPaymentActivity pay = open(two, MoneyPaymentActivity.class);
        // Unit price, count and totals follow the 200 tile picked above: ￥200 x 2 = ￥400.
        assertEquals(Arrays.asList("￥200", "x 2", "￥400", "￥400"), Arrays.asList(text(pay.findViewById(R.id.tv_shop_price)),
                text(pay.findViewById(R.id.tv_shop_count)), text(pay.findViewById(R.id.tv_pay_price)), text(pay.findViewById(R.id.tv_buy_price))));
    }

    @Test
    public void anOutletPaysForAllItsCarsByAlipayOrWeChatAndIsToldItIsUnpaid() {
        // Two cars at the first tile (50), so the payment screen is for 860001 and 860003.
        ActivityController<MoneyPaymentActivity> paying = payment(outletRecharge(AppRun.loginOutlet(), 0, 2));
        MoneyPaymentActivity pay = paying.get();
        pay.findViewById(R.id.cb_money_ali).performClick();
        // The two payment checkboxes are exclusive: checking Alipay clears WeChat.
        assertFalse(((CheckBox) pay.findViewById(R.id.cb_money_wx)).isChecked());
        pay.findViewById(R.id.btn_commit).performClick();
        pay.findViewById(R.id.cb_money_wx).performClick(); // switched before the reply: that order is still paid by Alipay
        // The order carries both bids, the per-car amount 50.0 rather than the 100 total, ptype
        // "0" for Alipay, cid "0" for no coupon and from 1.
        assertEquals(Arrays.asList("1,3", 50.0, "0", "0", 1), fields(nextOrder(), "bids", "price", "ptype", "cid", "from"));
        assertTrue(AppRun.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast())));

        ShadowToast.reset();
        pay.findViewById(R.id.cb_money_wx).performClick();
        pay.findViewById(R.id.btn_commit).performClick();
        assertEquals("1", nextOrder().get("ptype"));
        Intent toWeChat = started(pay, WXPayEntryActivity.class);
        // The payment screen is paused while the WeChat result screen runs, as it would be in the
        // background. That screen finishes at once after showing its toast.
        paying.pause();
        assertTrue(AppRun.start(toWeChat).isFinishing());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        paying.resume();
        // The failed WeChat result leaves the payment screen open even after it resumes.
        assertFalse("unpaid: the payment screen stays", pay.isFinishing());
    }

    @Test
    public void aCourierWithALowBalanceRechargesHisCarFromThePrompt() throws IOException {
        // Frees car 860003 and has courier 3 rent it, so the login below hits the low-balance
        // prompt.
        car3(true);
        // Counted again after the setup calls, so `nextOrder` starts after anything they added to
        // the order list.
        orders = AppRun.server().orders().size();
        try {
            Activity main = AppRun.loginCourier(COURIER3);
            click(dialog("您的余额不足10元，请充值"), "去充值");
            MoneyTwoActivity two = open(main, MoneyTwoActivity.class);
            assertEquals(Arrays.asList("ID：860003"), AppRun.texts(two.findViewById(R.id.recyclerViewCar)));
            // Waits for the amount tiles before committing, so the default first amount, 50, is
            // the one ordered.
            rows(two.findViewById(R.id.recyclerView));
            two.findViewById(R.id.btn_commit).performClick();
            MoneyPaymentActivity pay = open(two, MoneyPaymentActivity.class);
            pay.findViewById(R.id.btn_commit).performClick(); // WeChat is the default
            assertEquals(Arrays.asList("3", 50.0, "1"), fields(nextOrder(), "bids", "price", "ptype"));
            started(pay, WXPayEntryActivity.class);
        } finally {
            // Runs even when an assertion fails, so the car is freed again and other tests do not
            // see the prompt at login.
            car3(false);
        }
    }

    @Test
    public void paidAnswersShowSuccessAndOpenTheMainScreen() {
        Activity main = AppRun.loginOutlet();
        // Set before the payment so the Alipay answer reads as paid. On that answer the screen
        // shows "支付成功" and opens the outlet main screen.
        PayTask.setTestResultStatus("9000");
        MoneyPaymentActivity pay = payment(outletRecharge(main, 0)).get();
        pay.findViewById(R.id.cb_money_ali).performClick();
        pay.findViewById(R.id.btn_commit).performClick();
        started(pay, cn.calnovo.ty.ui.outlets.MainActivity.class);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

        WXAPIFactory.setTestErrCode(0);
        ActivityController<MoneyPaymentActivity> paying = payment(outletRecharge(main, 0));
        paying.get().findViewById(R.id.btn_commit).performClick();
        Intent toWeChat = started(paying.get(), WXPayEntryActivity.class);
        paying.pause();
        assertTrue(AppRun.start(toWeChat).isFinishing());
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // On a WeChat success the payment screen stays open while paused. It opens the main screen
        // and finishes only once it resumes.
        assertFalse(paying.get().isFinishing());
        paying.resume();
        started(paying.get(), cn.calnovo.ty.ui.outlets.MainActivity.class);
        assertTrue(paying.get().isFinishing());
    }

    @Test
    public void rechargeByOneDeviceIdPaysThePresetOrACustomAmount() {
        Activity main = AppRun.loginCourier("13800000001");
        MoneyActivity money = AppRun.start(new Intent(main, MoneyActivity.class).putExtra("deviceId", "860004"));
        List<View> tiles = rows(money.findViewById(R.id.recyclerView));
        // Only the first tile carries the recommended mark, and its 50 is the default payment
        // amount.
        assertEquals(View.VISIBLE, tiles.get(0).findViewById(R.id.iv_money_rec).getVisibility());
        assertEquals(View.GONE, tiles.get(1).findViewById(R.id.iv_money_rec).getVisibility());
        assertEquals("支付金额：50元", text(money.findViewById(R.id.tv_money)));

        money.findViewById(R.id.tvAppRight).performClick();
        View dialog = dialog("自定义充值");
        click(dialog, "确定");
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        ((EditText) find(dialog, null)).setText("25");
        click(dialog, "确定");
        // On this single-device screen a custom amount orders at once from the dialog, with WeChat
        // as the default (ptype "1") and no payment screen in between.
        assertEquals(Arrays.asList("860004", 25.0, "1"), fields(nextOrder(), "bids", "price", "ptype"));
        open(money, WXPayEntryActivity.class);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        PayTask.setTestResultStatus("9000");
        // The second tile is 100. The next `rows` call rebinds the grid before paying by Alipay.
        tiles.get(1).findViewById(R.id.layout_money_main).performClick();
        rows(money.findViewById(R.id.recyclerView));
        money.findViewById(R.id.cb_money_ali).performClick();
        money.findViewById(R.id.btn_commit).performClick();
        money.findViewById(R.id.cb_money_wx).performClick(); // switched before the reply: that order is still paid by Alipay
        assertEquals(100.0, nextOrder().get("price"));
        // A courier's success opens the express main screen, not the outlet one.
        started(money, cn.calnovo.ty.ui.express.MainActivity.class);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** The outlet opens car fee management, picks the cars at these rows in batch mode and commits. */
    private static MoneyTwoActivity outletRecharge(Activity main, int... rows) {
        // Rows are indexes into the car list as the server returns it.
        CarManageActivity cars = AppRun.start(new Intent(main, CarManageActivity.class)); // the drawer's item
        List<View> list = rows(cars.findViewById(R.id.recyclerView));
        // A single car uses that row's own deposit button. Several cars go through batch mode
        // instead: the title-bar button, row clicks, then commit.
        if (rows.length == 1) {
            list.get(rows[0]).findViewById(R.id.tvDeposit).performClick();
        } else {
            cars.findViewById(R.id.tvAppRight).performClick();
            // Read again because entering batch mode rebinds the list.
            list = rows(cars.findViewById(R.id.recyclerView));
            for (int row : rows) list.get(row).performClick();
            cars.findViewById(R.id.btnCommit).performClick();
        }
        MoneyTwoActivity two = open(cars, MoneyTwoActivity.class);
        // Waits for the amount tiles so callers can click them or commit the default one.
        rows(two.findViewById(R.id.recyclerView));
        return two;
    }

    /** Commits the first amount and opens the payment screen it asks for. */
    private static ActivityController<MoneyPaymentActivity> payment(MoneyTwoActivity two) {
        two.findViewById(R.id.btn_commit).performClick();
        // Returns the controller, not the activity, so tests can pause and resume the payment
        // screen around the WeChat result screen.
        return Robolectric.buildActivity(MoneyPaymentActivity.class, started(two, MoneyPaymentActivity.class)).setup();
    }

    /** Waits for the stand-in server's next payment order. */
    private JSONObject nextOrder() {
        // Order bodies are read in arrival order. Each call returns the next one and moves the
        // cursor, so two commits are checked with two calls.
        AppRun.waitFor(() -> AppRun.server().orders().size() > orders);
        return AppRun.server().orders().get(orders++);
    }

    /** Waits until from has started the screen cls (other starts, e.g. permission requests, are passed over). */
    private static Intent started(Activity from, Class<? extends Activity> cls) {
        List<Intent> seen = new ArrayList<>();
        Predicate<Intent> isCls = i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName());
        AppRun.waitFor(() -> {
            // `getNextStartedActivity` removes each intent it returns, so every poll drains all of
            // them into `seen`. A match from an earlier poll is not lost that way.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) seen.add(i);
            return seen.stream().anyMatch(isCls);
        });
        // This throw is reached only when `waitFor` gave up, and the message lists every intent
        // that was seen.
        return seen.stream().filter(isCls).findFirst().orElseThrow(() -> new AssertionError(cls.getSimpleName() + " not started: " + seen));
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        return AppRun.start(started(from, cls));
    }

    private static View page(CouponActivity a, int position) {
        ViewPager pager = a.findViewById(R.id.pager);
        // Finds the page fragment by a tag built from the pager id and the position, so it only
        // finds pages the screen has created and tagged this way.
        return a.getSupportFragmentManager().findFragmentByTag("UseCouponFragment:" + pager.getId() + ":" + position).getView();
    }

    private static List<View> rows(View listOrPage) {
        // Takes either a `RecyclerView` or a page that holds one with the id `recyclerView`.
        RecyclerView list = listOrPage instanceof RecyclerView ? (RecyclerView) listOrPage : listOrPage.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Lays the list out 1080 wide and up to 4000 tall so it binds its child rows. Without this
        // `getChildCount` would stay 0 in a test.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    private static String text(View v) {
        // Throws `ClassCastException` for a view that is not a `TextView`.
        return ((TextView) v).getText().toString();
    }

    private static List<Object> fields(JSONObject o, String... keys) {
        List<Object> out = new ArrayList<>();
        // A missing key adds null, so the compared list keeps one place per key.
        for (String k : keys) out.add(o.get(k));
        return out;
    }

    private static int icon(View row, int id) {
        // Resource id the row's image drawable was created from, as recorded by Robolectric.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String day(int ahead) {
        // `LocalDate.toString` gives the yyyy-MM-dd form; `ahead` may be negative for past days.
        return LocalDate.now().plusDays(ahead).toString();
    }

    /** The shown dialog that says text. */
    private static View dialog(String text) {
        // Matches a dialog when any text in its window contains `text` exactly.
        Predicate<Dialog> says = d -> AppRun.texts(d.getWindow().getDecorView()).contains(text);
        // Fails with the text as its message if no such dialog shows in time.
        assertTrue(text, AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(says)));
        return ShadowDialog.getShownDialogs().stream().filter(says).findFirst().get().getWindow().getDecorView();
    }

    private static void click(View root, String text) {
        // Throws `NullPointerException` when no view under `root` shows this text.
        find(root, text).performClick();
    }

    /** The view under v with this text; text null: the first text field. */
    private static View find(View v, String text) {
        // Searches depth first, so the first text field is the one found first in child order.
        // Buttons match by text because they are `TextView`s.
        if (text == null ? v instanceof EditText : v instanceof TextView && text.equals(text(v))) return v;
        // Leaf views fail the `ViewGroup` check, so the loop does not run for them.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Data for the low-balance prompt, made through the stand-in's API: the outlet frees car 860003 (balance
     * -3.2) and any car courier 3 holds; then, if asked, courier 3 rents it.
     */
    private static void car3(boolean rent) throws IOException {
        // Logs in as the outlet to get the token for the calls below.
        String outlet = api("/back/post", null, "module", "MUserService.loginBypwd", "tel", "outlet01", "password", "123456")
                .getJSONObject("data").getString("token");
        for (Object b : api("/back/post", outlet, "module", "MUserService.bikeList").getJSONArray("data")) {
            JSONObject car = (JSONObject) b;
            // Unbinds both car bid 3 and any car held by uid 3, so a later rent of 860003 starts
            // from a free car.
            if ("3".equals(car.getString("bid")) || "3".equals(car.getString("uid"))) {
                api("/back/post", outlet, "module", "MUserService.cancelBind", "bid", car.getString("bid"));
            }
        }
        if (!rent) return;
        // Courier login needs a code token, then a code sent to the phone, which is read back from
        // the server's record.
        String codeToken = api("/open/post", null, "module", "CodeService.getToken").getString("data");
        api("/open/post", null, "module", "CodeService.sendCodeByToken", "c_token", codeToken, "tel", COURIER3);
        String token = api("/open/post", null, "module", "UserService.loginBytel", "tel", COURIER3, "code",
                AppRun.server().lastCode(COURIER3)).getJSONObject("data").getString("token");
        // The rent must answer with this state, otherwise the test stops before the courier logs
        // in.
        assertEquals("000", api("/post", token, "module", "BikeService.createOrder", "deviceid", "860003").getString("state"));
    }

    private static JSONObject api(String path, String token, String... kv) throws IOException { // a form POST
        HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        // The session token is sent as a cookie; calls made before login pass null and send none.
        if (token != null) c.setRequestProperty("Cookie", "token=" + token);
        StringBuilder body = new StringBuilder();
        // `kv` alternates keys and values, and only the values are URL-encoded. Each pair is
        // prefixed with '&', and the first one is cut off below.
        for (int i = 0; i < kv.length; i += 2) body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // Assumes at least one pair: with an empty `kv` the body is empty and `substring(1)`
        // throws.
        c.getOutputStream().write(body.substring(1).getBytes(UTF_8));
        // The whole reply is read as UTF-8 and parsed as one JSON object.
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }
}

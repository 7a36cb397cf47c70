/*
 * Robolectric tests of the outlet screens reached from the map and its drawer: car fees, courier
 * groups, adding and editing couriers, ranking tabs, the account dialog and the ranking fragment.
 * The expected rows are built from the same data the app shows. ask fetches that data through the
 * app's own ApiService calls, and rows compares it with the text of RecyclerView children. find
 * walks a view tree and can click a labelled TextView. dialog and field reach the latest dialog,
 * and ids flattens the two ID lists a recharge intent carries.
 */
package cn.calnovo.ty;

import static cn.calnovo.ty.OutletsMapTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.function.Consumer;

import cn.calnovo.ty.common.ApiService;
import cn.calnovo.ty.dialog.UserInfoDialog;
import cn.calnovo.ty.ui.fragment.ExpressRankingFragment;
import cn.calnovo.ty.ui.outlets.*;

/** Car fees, courier groups and couriers, rankings, the account dialog, the ranking fragment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class OutletsScreensTest {
    /** What the stand-in server answers, through the app's client. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> ask(Consumer<ApiService.Companion.PostHttpCallback> call) {
        // A one-slot array lets the anonymous callback store the answer that the wait below polls.
        Object[] out = {null};
        call.accept(new ApiService.Companion.PostHttpCallback(false) {
            @Override
            public void onSuccess(Object any) {
                // A null answer is stored as "" so the wait still ends; the method then returns
                // null, because "" is not a List.
                out[0] = any == null ? "" : any;
            }
        });
        until(() -> out[0] != null);
        return out[0] instanceof List ? (List<Map<String, Object>>) out[0] : null;
    }

    static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Each row becomes its texts joined by commas. Only children that are currently laid out
        // are included.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(String.join(",", AppRun.texts(rv.getChildAt(i))));
        return out;
    }

    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) if (AppRun.texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }

    static <T extends View> T find(View root, Class<T> cls, String text) {
        // When text is given, a matching view is clicked as a side effect, so find also serves as
        // "click the view labelled text". With null text, the first view of the class is returned
        // without a click. With text given, cls must be a TextView type, or the cast fails.
        if (cls.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            if (text != null) root.performClick();
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T v = find(((ViewGroup) root).getChildAt(i), cls, text);
            if (v != null) return v;
        }
        return null;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static EditText field() {
        return find(dialog(), EditText.class, null);
    }

    static String ids(Intent i) {
        // Gives strings such as "[4][860004]": the deviceIds list followed by the deviceDIds list.
        return i.getStringArrayListExtra("deviceIds") + "" + i.getStringArrayListExtra("deviceDIds");
    }

    @Test
    public void carFeesSingleAndBatch() {
        CarManageActivity cars = drawerEntry(0);
        RecyclerView rv = cars.findViewById(R.id.recyclerView);
        List<Map<String, Object>> bikes = ask(ApiService.Companion::bikeList);
        until(() -> rv.getChildCount() == bikes.size());
        for (Map<String, Object> b : bikes) {
            // Type "0" bikes show daily settlement; the others show the days left on a monthly
            // plan.
            String last = "0".equals(b.get("type")) ? "日结算" : "月结算剩余" + b.get("lastday") + "天";
            // A user name is shown only when bstate is "1".
            Object user = "1".equals(b.get("bstate")) ? b.get("name") : "无使用人";
            assertTrue(rows(rv).contains("ID：" + b.get("deviceid") + "," + user + "," + b.get("money") + "," + last + ",充值"));
        }
        // Clicks the recharge button inside the 860004 row, which starts the single-bike recharge.
        find(row(rv, "ID：860004"), TextView.class, "充值");
        Intent one = shadowOf(cars).getNextStartedActivity();
        assertEquals("[4][860004]", ids(one));
        assertTrue(AppRun.start(one) instanceof cn.calnovo.ty.ui.MoneyTwoActivity);

        // Enters batch mode; the frame lets the commit button lay out.
        tap(cars, R.id.tvAppRight);
        frame(cars);
        tap(cars, R.id.btnCommit);
        assertEquals("请选择充值车辆", toast());
        // 860001 is tapped twice, which unselects it, so 860003 and 860004 remain in tap order.
        for (String did : new String[]{"860001", "860003", "860001", "860004"}) row(rv, "ID：" + did).performClick();
        tap(cars, R.id.btnCommit);
        assertEquals("[3, 4][860003, 860004]", ids(shadowOf(cars).getNextStartedActivity()));
        assertEquals("全选", text(cars, R.id.tvAppRight));
        // Select-all keeps the bikes already chosen first and appends the rest, giving [3, 4, 1,
        // 2].
        tap(cars, R.id.tvAppRight);
        assertEquals("取消全选", text(cars, R.id.tvAppRight));
        tap(cars, R.id.btnCommit);
        assertEquals("[3, 4, 1, 2][860003, 860004, 860001, 860002]", ids(shadowOf(cars).getNextStartedActivity()));
        // A second tap clears the whole selection, so commit refuses again.
        tap(cars, R.id.tvAppRight);
        tap(cars, R.id.btnCommit);
        assertEquals("请选择充值车辆", toast());

        // The first back only leaves batch mode; the second closes the screen.
        cars.onBackPressed();
        assertEquals("批量管理", text(cars, R.id.tvAppRight));
        assertTrue(cars.findViewById(R.id.btnCommit).getVisibility() == View.GONE && !cars.isFinishing());
        cars.onBackPressed();
        assertTrue(cars.isFinishing());
    }

    @Test
    public void courierGroups() {
        ExpressManageActivity manage = drawerEntry(1);
        RecyclerView rv = manage.findViewById(R.id.recyclerView);
        List<Map<String, Object>> groups = ask(ApiService.Companion::groupList);
        List<String> collapsed = new ArrayList<>(), expanded = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            collapsed.add(groups.get(i).get("name") + ",编辑");
            expanded.add(collapsed.get(i));
            // The loop below leaves at most the first two groups expanded, so only their couriers
            // join the expected list.
            if (i < 2) for (Object c : (List<?>) groups.get(i).get("child")) expanded.add(((Map<?, ?>) c).get("name") + "," + ((Map<?, ?>) c).get("tel") + ",编辑");
        }
        until(() -> rows(rv).equals(collapsed));
        // Couriers right under their group, also below another expanded one.
        for (int i = 0; i < 4; i++) {
            // The taps go to group one, group two, group one, group two. After the second tap both
            // groups are open; after the fourth both are closed.
            row(rv, i % 2 == 0 ? "一组" : "二组").performClick();
            frame(manage);
            if (i % 2 == 1) assertEquals(i == 1 ? expanded : collapsed, rows(rv));
        }

        tap(manage, R.id.tvAddGroup);
        android.app.Dialog adding = ShadowDialog.getLatestDialog();
        // The spaces around the name must be trimmed before it is saved.
        field().setText(" 三组13 ");
        find(dialog(), TextView.class, "确定");
        // The dialog must close once the new group is listed.
        until(() -> row(rv, "三组13") != null && !adding.isShowing());

        // Renamed after a group above it was expanded: its own row shows the new name.
        row(rv, "一组").performClick();
        frame(manage);
        // Opens the rename dialog for that group, filled with its current name.
        find(row(rv, "三组13"), TextView.class, "编辑");
        assertEquals("三组13", field().getText().toString());
        field().setText("");
        find(dialog(), TextView.class, "确定");
        assertEquals("请输入分组名称", toast());
        field().setText("四组13");
        find(dialog(), TextView.class, "确定");
        until(() -> row(rv, "四组13") != null);
        // Checks the server's copy as well as the screen.
        assertTrue(ask(ApiService.Companion::groupList).stream().anyMatch(g -> "四组13".equals(g.get("name"))));
    }

    static Map<String, Object> courier(String tel) {
        // Throws when no courier has that phone number.
        return ask(ApiService.Companion::userList).stream().filter(c -> tel.equals(c.get("tel"))).findFirst().get();
    }

    @Test
    public void addAndEditCourier() throws Exception {
        ExpressManageActivity manage = drawerEntry(1);
        RecyclerView rv = manage.findViewById(R.id.recyclerView);
        tap(manage, R.id.tvAppRight);
        Intent addIntent = shadowOf(manage).getNextStartedActivity();
        AddExpressActivity add = AppRun.start(addIntent);
        String[] toasts = {"请输入真实姓名", "请输入手机号码", "请选择分组"}, values = {"赵十三", "13900000013", "120101199001011313", "C013", "夜班"};
        int[] fields = {R.id.etName, R.id.etTel, R.id.etCard, R.id.etJobNo, R.id.etDes};
        // Commit is tapped before each of the first three fields is filled, and shows the name,
        // phone and group toasts in turn. The group toast already appears while the ID card is
        // still empty.
        for (int i = 0; i < 5; i++) {
            if (i < 3) tap(add, R.id.btnCommit);
            if (i < 3) assertEquals(toasts[i], toast());
            ((EditText) add.findViewById(fields[i])).setText(values[i]);
        }
        // The tap is repeated until the group dialog holds a ListView, because the groups load
        // asynchronously.
        until(() -> add.findViewById(R.id.tvGName).performClick() && find(dialog(), ListView.class, null) != null);
        // Position 1 picks the second group.
        find(dialog(), ListView.class, null).performItemClick(null, 1, 1);
        assertEquals("二组", text(add, R.id.tvGName));

        tap(add, R.id.ivUpdateImg);
        Intent pick = shadowOf(add).getNextStartedActivity();
        File photo = new File(add.getCacheDir(), "photo13.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns a 40x30 PNG as the picked image.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        tap(add, R.id.btnCommit); // at once: the photo is still being made smaller
        // The commit tapped during shrinking must still finish the screen with RESULT_OK, and the
        // photo is uploaded.
        assertTrue(AppRun.waitFor(add::isFinishing) && shadowOf(add).getResultCode() == Activity.RESULT_OK);
        Map<String, Object> added = courier("13900000013");
        for (int i = 0; i < 5; i++) assertEquals(values[i], added.get(new String[]{"name", "tel", "idcard", "jobno", "des"}[i]));
        // The uploaded image is stored under a /files/icon/ path.
        assertTrue(added.get("gname").equals("二组") && added.get("img").toString().startsWith("/files/icon/"));

        SwipeRefreshLayout refresh = manage.findViewById(R.id.swipeRefreshLayout);
        // Feeding RESULT_OK back to the list screen starts a refresh, which must also end.
        shadowOf(manage).receiveResult(addIntent, Activity.RESULT_OK, null);
        assertTrue(refresh.isRefreshing() && AppRun.waitFor(() -> !refresh.isRefreshing()));
        row(rv, "二组").performClick();
        frame(manage);
        find(row(rv, "赵十三"), TextView.class, "编辑");
        Intent editIntent = shadowOf(manage).getNextStartedActivity();
        AddExpressActivity edit = AppRun.start(editIntent);
        for (int i = 0; i < 5; i++) assertEquals(values[i], text(edit, fields[i]));
        assertEquals("二组", text(edit, R.id.tvGName));
        ((EditText) edit.findViewById(R.id.etJobNo)).setText("C113");
        tap(edit, R.id.btnCommit);
        until(edit::isFinishing);
        Map<String, Object> edited = courier("13900000013");
        // Editing keeps the same id and the stored image when the photo is left untouched.
        assertTrue(edited.get("id").equals(added.get("id")) && edited.get("jobno").equals("C113") && edited.get("img").equals(added.get("img")));

        // The same edit intent opens the editor again; deleting the photo there saves an empty
        // img.
        AddExpressActivity again = AppRun.start(editIntent);
        tap(again, R.id.ivDelete);
        tap(again, R.id.btnCommit);
        until(again::isFinishing);
        assertEquals("", courier("13900000013").get("img"));
    }

    /** Attendance (state 3) in whole days, the others as decimals. */
    static String ranked(Map<String, Object> r, String state, String unit, boolean des) {
        String v = r.get("value").toString();
        // Attendance values are parsed as whole numbers and the rest as doubles, e.g. "4" gives 4
        // for state 3 but 4.0 otherwise. Rank, name and, when des is set, the description come
        // first.
        return r.get("row_number") + "," + r.get("name") + (des ? "," + r.get("des") : "") + "," + ("3".equals(state) ? "" + Integer.parseInt(v) : "" + Double.parseDouble(v)) + "," + unit;
    }

    @Test
    public void rankingTabs() {
        MainActivity main = login();
        // A fourth courier: a row without a badge.
        ask(cb -> ApiService.Companion.addSuser("1", "13900001301", "钱十三", "", "", "", "", cb));
        tap(main, R.id.ivRanking);
        RankingActivity ranking = AppRun.next(main);
        ViewGroup tabs = ranking.findViewById(R.id.tabSegment);
        assertEquals(List.of("当天里程", "当月里程", "月骑行时间", "月出勤"), AppRun.texts(tabs));
        // Tabs map to leaderBoard states in the order 0, 2, 1, 3.
        String[] states = {"0", "2", "1", "3"}, units = {"公里", "公里", "小时", "天"};
        for (int tab = 0; tab < 4; tab++) {
            tabs.getChildAt(tab).performClick();
            // Each pager page is found by a tag built from the pager id and the tab index.
            RecyclerView rv = (RecyclerView) ranking.getSupportFragmentManager()
                    .findFragmentByTag("QDFitSystemWindowViewPagerFragment:" + R.id.viewPager + ":" + tab).getView();
            String state = states[tab];
            List<Map<String, Object>> board = ask(cb -> ApiService.Companion.leaderBoard(state, cb));
            List<String> expected = new ArrayList<>();
            for (Map<String, Object> r : board) expected.add(ranked(r, state, units[tab], true));
            // More than three rows are required, so at least one row without a badge is checked.
            assertTrue(board.size() > 3 && AppRun.waitFor(() -> rows(rv).equals(expected)));
            // Only the first three rows show the badge background.
            for (int i = 0; i < rv.getChildCount(); i++) assertEquals(i < 3, rv.getChildAt(i).findViewById(R.id.ivRankingBg).getVisibility() == View.VISIBLE);
            rv.getChildAt(1).findViewById(R.id.layoutData).performClick();
            Intent next = shadowOf(ranking).getNextStartedActivity();
            // Tabs 1 and 2 open nothing. Tab 0 opens the route screen and tab 3 the work table,
            // each given the tapped row's uid and name.
            assertEquals(tab == 1 || tab == 2, next == null);
            if (next == null) continue;
            assertEquals(tab == 0 ? ".ui.MyRouteActivity" : ".ui.WorkTableActivity", next.getComponent().getShortClassName());
            assertEquals(board.get(1).get("uid") + "," + board.get(1).get("name"), next.getStringExtra("uid") + "," + next.getStringExtra("name"));
            assertNotNull(AppRun.start(next));
        }
    }

    /** Nothing in the app shows these two: shown here on the outlets main screen. */
    @Test
    public void accountDialogAndRankingFragment() {
        MainActivity main = login();
        List<String> opened = new ArrayList<>();
        for (int id : new int[]{R.id.tvCarManage, R.id.tvExpressManage, R.id.tvSetting, R.id.tvMyMessage}) {
            UserInfoDialog dialog = UserInfoDialog.newInstance();
            dialog.show(main.getFragmentManager(), "userInfo");
            // Runs the show transaction now, so getDialog returns the shown dialog.
            main.getFragmentManager().executePendingTransactions();
            assertTrue(dialog.getDialog().isShowing());
            assertEquals("[天邮第一网点, 账号：outlet01, 车辆管理, 快递员管理, 我的消息, 设置]", AppRun.texts(dialog.getView()).toString());
            dialog.getView().findViewById(id).performClick();
            opened.add(next(main));
            // Each entry both opens its screen and removes the dialog.
            main.getFragmentManager().executePendingTransactions();
            assertFalse(dialog.isAdded());
        }
        assertEquals(List.of(".ui.outlets.CarManageActivity", ".ui.outlets.ExpressManageActivity", ".ui.SettingActivity", ".ui.MessageActivity"), opened);

        // Taken away before its list arrives: the answer is let go.
        ExpressRankingFragment gone = (ExpressRankingFragment) ExpressRankingFragment.Companion.newInstance(0);
        // commitNow adds and then removes the fragment synchronously, so it is gone while its list
        // request is still outstanding.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gone).commitNow();
        main.getSupportFragmentManager().beginTransaction().remove(gone).commitNow();
        ShadowToast.reset();
        // A second passes with no toast, so the late answer had no visible effect.
        AppRun.waitFor(1000, () -> false);
        assertEquals(0, ShadowToast.shownToastCount());
        ExpressRankingFragment fragment = (ExpressRankingFragment) ExpressRankingFragment.Companion.newInstance(3);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        List<Map<String, Object>> board = ask(cb -> ApiService.Companion.leaderBoard("3", cb));
        // The first entry in the header (value as sent), the rest below.
        Map<String, Object> top = board.get(0);
        // The header shows the top value exactly as sent, unlike the parsed values in the rows
        // below.
        StringBuilder expected = new StringBuilder(top.get("row_number") + "," + top.get("name") + "," + top.get("value") + ",天");
        for (Map<String, Object> r : board.subList(1, board.size())) expected.append(",").append(ranked(r, "3", "天", false));
        until(() -> String.join(",", AppRun.texts(fragment.getView())).equals(expected.toString()));
    }
}

/*
 * Robolectric tests of the message list and the feedback form for both roles, checked against
 * AppRun's server, whose recorded feedbacks and stored files the assertions read back. Screens
 * open through drawer, which scrolls and taps as a user would; the outlet's messages also open
 * from a top icon. Feedback tests cover trimming, the length counter and limit, and an image grid
 * of up to three pictures plus an add tile. They also check that picked images are uploaded,
 * re-encoded to JPEG and sent as paths. The static helpers are package-visible and shared with
 * RouteAttendanceTest.
 */
package cn.calnovo.ty.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

import cn.calnovo.ty.AppRun;
import cn.calnovo.ty.R;

/** Messages and feedback, opened from the drawers of both roles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageFeedbackTest {

    /**
     * Depth-first search in child order for the first TextView whose whole text equals text, or
     * null when none does.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the view showing text (or the nearest parent that takes taps). */
    static void tap(View root, String text) {
        // Fails with an exception when the text is not shown, or when the climb passes the root
        // without finding a listener.
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Opens the drawer of a main screen, scrolls to the entry and taps it; answers the screen it opens. */
    static <T extends Activity> T drawer(Activity main, String entry) {
        main.findViewById(R.id.ivUserInfo).performClick();
        RecyclerView nav = main.findViewById(R.id.navigationView);
        // Entries near the end of the drawer are off screen until scrolled; the wait lets the row
        // bind, and its result is ignored because tap fails anyway if the entry is missing.
        nav.scrollToPosition(nav.getAdapter().getItemCount() - 1);
        AppRun.waitFor(() -> find(nav, entry) != null);
        tap(nav, entry);
        // T is inferred at the call site, so an unexpected screen class only fails where the
        // result is assigned to a narrower type.
        return AppRun.next(main);
    }

    static List<String> rows(Activity a) {
        // All texts under the screen's recyclerView as AppRun.texts lists them; the tests rely on
        // each row's texts staying together in row order.
        return AppRun.texts(a.findViewById(R.id.recyclerView));
    }

    @Test
    public void courierMessagesListPushmsgAndPullToRefreshReplacesThem() throws Exception {
        Activity msg = drawer(AppRun.loginCourier("13800000001"), "我的消息");
        AppRun.waitFor(() -> rows(msg).contains("系统通知"));
        List<String> first = rows(msg);
        // newest first: title, date, content
        int i = first.indexOf("优惠券到账");
        // Only the time of day is fixed, since the date follows the day of the run; the pattern
        // checks the shape of the date.
        assertTrue(first.get(i + 1).matches("\\d{4}-\\d\\d-\\d\\d 09:00:00"));
        assertEquals("您获得一张满20减5优惠券。", first.get(i + 2));
        // A smaller index means shown higher, so the coupon message must be newer than the system
        // notice.
        assertTrue(i < first.indexOf("系统通知"));
        assertFalse(first.contains("车辆欠费"));
        SwipeRefreshLayout swipe = msg.findViewById(R.id.swipeRefreshLayout);
        assertFalse(swipe.isRefreshing());
        // The gesture alone must start the refresh; no refresh listener is called directly.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        settle(swipe);
        assertTrue(AppRun.waitFor(() -> !swipe.isRefreshing()));
        // The reload replaces the rows instead of appending them, so the list equals the first
        // load exactly; an append would double every row.
        assertEquals(first, rows(msg));
    }

    /** Plays the view animations under v to their end, as drawn frames would (Robolectric draws none). */
    static void settle(View v) throws Exception {
        Animation a = v.getAnimation();
        if (a != null && !a.hasEnded()) {
            // Asks for the state 10 000 ms ahead, so any animation shorter than that reaches its
            // end and hasEnded turns true.
            a.getTransformation(SystemClock.uptimeMillis() + 10_000, new Transformation());
            // View.onAnimationEnd is protected, so it is called by reflection to run the view's
            // end-of-animation handling that drawing would otherwise trigger.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(v);
        }
        // Recurses into every child, so animations on nested views such as the refresh indicator
        // are finished too.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) settle(((ViewGroup) v).getChildAt(i));
    }

    /** A finger pulling the list down well past the trigger distance. */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // The finger goes down 10 px from the top at the horizontal middle; every event shares
        // down time t.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // 40 moves, each 20 px lower and 20 ms later than the last, because the layout follows a
        // drag only through successive move events.
        for (int y = 20; y <= 800; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        // Lifting at 800 px, far past where it started, is what lets the layout begin its refresh.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
    }

    @Test
    public void outletMessagesOpenFromTheTopIcon() {
        Activity main = AppRun.loginOutlet();
        // On the outlet main screen, messages open from ivMessage rather than from the drawer.
        main.findViewById(R.id.ivMessage).performClick();
        Activity msg = AppRun.next(main);
        // The outlet gets the arrears message and not the courier's system notice, so the list
        // differs by role.
        assertTrue(AppRun.waitFor(() -> rows(msg).contains("车辆欠费")));
        assertTrue(rows(msg).contains("车辆860003已欠费，请及时充值。"));
        assertFalse(rows(msg).contains("系统通知"));
    }

    @Test
    public void courierFeedbackWithoutImageIsSentAtOnceAndCloses() {
        Activity fb = drawer(AppRun.loginCourier("13800000001"), "异常反馈");
        // The count is taken first so the new feedback is read by index, whatever earlier tests
        // left on the server.
        int before = AppRun.server().feedbacks().size();
        ((EditText) fb.findViewById(R.id.etFeedback)).setText("  左刹车有异响  ");
        fb.findViewById(R.id.btnCommit).performClick();
        assertTrue(AppRun.waitFor(fb::isFinishing));
        JSONObject sent = AppRun.server().feedbacks().get(before);
        // Leading and trailing spaces are trimmed before sending.
        assertEquals("左刹车有异响", sent.getString("des"));
        assertEquals(false, sent.get("outlet"));
        // getString answers null for a missing key, which would concatenate to text, so an empty
        // result proves all three image fields were sent, and sent empty.
        assertEquals("", sent.getString("img") + sent.getString("img1") + sent.getString("img2"));
        assertEquals("反馈成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outletFeedbackUploadsItsImagesFirstAndSendsTheirPaths() throws Exception {
        Activity fb = drawer(AppRun.loginOutlet(), "异常反馈");
        int before = AppRun.server().feedbacks().size();
        // Two pictures leave one of three slots free, so the add tile stays.
        pick(fb, image(fb, "a"), image(fb, "b"));
        assertTrue(AppRun.waitFor(() -> tiles(fb).equals("xx+")));
        ((EditText) fb.findViewById(R.id.etFeedback)).setText("860003 车锁打不开");
        fb.findViewById(R.id.btnCommit).performClick();
        assertTrue(AppRun.waitFor(fb::isFinishing));
        JSONObject sent = AppRun.server().feedbacks().get(before);
        assertEquals("860003 车锁打不开", sent.getString("des"));
        // Compared as a Boolean, so a string true would not pass.
        assertEquals(true, sent.get("outlet"));
        assertEquals("", sent.getString("img2"));
        // Distinct paths show each picture was stored on its own rather than under one reused
        // path.
        assertFalse(sent.getString("img").equals(sent.getString("img1")));
        for (String img : new String[]{sent.getString("img"), sent.getString("img1")}) {
            // Each path is a numbered jpg under /files/feedback, even though the picked files were
            // PNG.
            assertTrue(img.matches("/files/feedback/\\d+\\.jpg"));
            try (InputStream in = new URL(AppRun.server().baseUrl() + img).openStream()) {
                // The first two bytes read as one big-endian value; a PNG would give 0x8950 here
                // instead.
                assertEquals(0xFFD8, in.read() << 8 | in.read()); // re-encoded as JPEG
            }
        }
    }

    @Test
    public void feedbackCounterAndLengthLimits() {
        Activity fb = drawer(AppRun.loginCourier("13800000001"), "异常反馈");
        EditText et = fb.findViewById(R.id.etFeedback);
        TextView count = fb.findViewById(R.id.tvCount);
        // The counter shows the current length over 300, starting at 0/300.
        assertEquals("0/300", count.getText().toString());
        int before = AppRun.server().feedbacks().size();
        // Spaces alone count as empty after trimming, so nothing is sent and the empty-content
        // toast shows.
        et.setText("   ");
        fb.findViewById(R.id.btnCommit).performClick();
        assertEquals("请输入反馈内容...", ShadowToast.getTextOfLatestToast());
        // 300 characters fill the counter to 300/300 yet are refused, so only content under 300 is
        // accepted.
        et.setText(new String(new char[300]).replace('\0', '字'));
        assertEquals("300/300", count.getText().toString());
        fb.findViewById(R.id.btnCommit).performClick();
        assertEquals("请输入反馈内容超出限定长度...", ShadowToast.getTextOfLatestToast());
        // A wait whose condition never holds, used as a 500 pause so any stray request lands
        // before the count is compared.
        AppRun.waitFor(500, () -> false);
        assertEquals(before, AppRun.server().feedbacks().size());
        // Trimming the spaces leaves 299 characters, which must be sent in full.
        et.setText(" " + new String(new char[299]).replace('\0', '字') + " ");
        fb.findViewById(R.id.btnCommit).performClick();
        assertTrue(AppRun.waitFor(fb::isFinishing));
        assertEquals(299, AppRun.server().feedbacks().get(before).getString("des").length());
    }

    @Test
    public void feedbackKeepsUpToThreeImagesAndTheAddTileWhileASlotIsFree() throws Exception {
        Activity fb = drawer(AppRun.loginCourier("13800000001"), "异常反馈");
        assertEquals("+", tiles(fb));
        // With three slots free the picker is asked for several images; with one left it is not.
        Intent asked = pick(fb, image(fb, "a"), image(fb, "b"));
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(AppRun.waitFor(() -> tiles(fb).equals("xx+")));
        // one slot left: one of the two picked is kept and the add tile goes
        asked = pick(fb, image(fb, "c"), image(fb, "d"));
        assertFalse(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(AppRun.waitFor(() -> tiles(fb).equals("xxx")));
        RecyclerView grid = fb.findViewById(R.id.recyclerView);
        // The third tile now holds an image, so tapping it must not open the picker: either
        // nothing was started or something other than GET_CONTENT.
        grid.getChildAt(2).findViewById(R.id.layoutData).performClick();
        ShadowActivity.IntentForResult none = shadowOf(fb).getNextStartedActivityForResult();
        assertTrue(none == null || !Intent.ACTION_GET_CONTENT.equals(none.intent.getAction()));
        for (String left : new String[]{"xx+", "x+", "+"}) {
            // Deletes always take the first tile; the add tile comes back after the first delete
            // and stays last.
            grid.getChildAt(0).findViewById(R.id.iv_delete).performClick();
            assertTrue(AppRun.waitFor(() -> tiles(fb).equals(left)));
        }
    }

    /** The image tiles as shown: x an image with its delete button, + the add tile. */
    static String tiles(Activity fb) {
        RecyclerView grid = fb.findViewById(R.id.recyclerView);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A tile counts as an image when its iv_delete is visible; the string follows the
            // grid's child order.
            out.append(grid.getChildAt(i).findViewById(R.id.iv_delete).getVisibility() == View.VISIBLE ? "x" : "+");
        }
        return out.toString();
    }

    /** A picture in the app's cache dir, as the picker would hand it over. */
    static Uri image(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name + ".png");
        // A small solid bitmap written as PNG gives a real, decodable file for the upload.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Taps the add tile, then gives the picker's answer; answers the picker intent. */
    static Intent pick(Activity fb, Uri... uris) {
        RecyclerView grid = fb.findViewById(R.id.recyclerView);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.layoutData).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(fb).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        Intent data = new Intent();
        // The first URI starts the ClipData and the others become further items, as a multi-select
        // picker answers; uris must not be empty.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        data.setClipData(clip);
        // Delivers RESULT_OK with the clip to the activity's result handling, as the system would
        // once the picker closes.
        shadowOf(fb).receiveResult(asked.intent, Activity.RESULT_OK, data);
        // The asked intent is answered so callers can check its extras, such as
        // EXTRA_ALLOW_MULTIPLE.
        return asked.intent;
    }
}

/*
 * Robolectric tests of the route list, a route's track map and the monthly attendance calendar. A
 * courier reaches them from the drawer, using helpers imported from MessageFeedbackTest. An outlet
 * reaches a courier's screens through fromRanking: it opens rankings, switches tab, waits until
 * the pager's fragment shows the courier's row, then taps it. Expected rows and calendar cells are
 * computed from the day of the run, so they move with the date. cell pages back one month when the
 * day falls in the previous one, and colours are read from view backgrounds.
 */
package cn.calnovo.ty.ui;

import static cn.calnovo.ty.ui.MessageFeedbackTest.drawer;
import static cn.calnovo.ty.ui.MessageFeedbackTest.find;
import static cn.calnovo.ty.ui.MessageFeedbackTest.rows;
import static cn.calnovo.ty.ui.MessageFeedbackTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;

import cn.calnovo.ty.AppRun;
import cn.calnovo.ty.R;

/** Routes, a route's track and the attendance calendar, for a courier and for an outlet looking at its couriers. */
@RunWith(RobolectricTestRunner.class)
public class RouteAttendanceTest {
    /**
     * Red marks a worked day and fills today's circle, grey a day not worked, and white both days
     * not yet reached and today's text.
     */
    private static final int RED = 0xFFE53935, GRAY = 0xFF999999, WHITE = 0xFFFFFFFF;

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tvAppTitle)).getText().toString();
    }

    static String day(int ago) {
        // Matches the date prefix route rows show before their times; ago 1 is yesterday.
        return LocalDate.now().minusDays(ago).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
    }

    static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    /** From the outlet's start: rankings, the tab, then the courier's row there; answers the screen it opens. */
    static Activity fromRanking(String tab, int page, String courier) {
        Activity main = AppRun.loginOutlet();
        main.findViewById(R.id.ivRanking).performClick();
        FragmentActivity ranking = AppRun.next(main);
        tap(ranking.getWindow().getDecorView(), tab);
        // The tag joins the prefix, the pager's id and the page index; page must be the index of
        // the tapped tab.
        String tag = "QDFitSystemWindowViewPagerFragment:" + R.id.viewPager + ":" + page;
        // A one-element array lets the lambda pass the found row out, since captured locals must
        // be effectively final.
        View[] row = new View[1];
        AppRun.waitFor(() -> {
            Fragment f = ranking.getSupportFragmentManager().findFragmentByTag(tag);
            // Stays null until the fragment exists and has a view, then becomes the courier's name
            // view once its row is bound.
            return (row[0] = f == null || f.getView() == null ? null : find(f.getView(), courier)) != null;
        });
        while (row[0].findViewById(R.id.layoutData) == null) row[0] = (View) row[0].getParent();
        // The loop above climbs from the name to the row holding layoutData, the part that takes
        // the tap; it throws if the wait gave up with no row.
        row[0].findViewById(R.id.layoutData).performClick();
        return AppRun.next(ranking);
    }

    @Test
    public void courierRoutesFromTheDrawerOpenTheirTrack() {
        Activity routes = drawer(AppRun.loginCourier("13800000001"), "我的行程");
        assertEquals("我的行程", title(routes));
        AppRun.waitFor(() -> rows(routes).contains("12.46"));
        // Each row gives times, link, distance in km, hours and minutes: 08:10 to 08:52 is 0 h 42
        // min and 14:05 to 15:20 is 1 h 15 min, while the last route has no end time and shows 0
        // and 0.
        assertEquals(List.of(day(1) + "08:10 ~ 08:52", "查看轨迹 >", "12.46", "公里", "0", "小时", "42", "分钟",
                day(2) + "14:05 ~ 15:20", "查看轨迹 >", "20.3", "公里", "1", "小时", "15", "分钟",
                day(3) + "19:40 ~ ", "查看轨迹 >", "3.1", "公里", "0", "小时", "0", "分钟"), rows(routes)); // the last one still going
        // tap takes the first link, so the newest route opens, and its id 1 arrives as the rid
        // extra.
        tap(routes.findViewById(R.id.recyclerView), "查看轨迹 >");
        Activity track = AppRun.next(routes);
        assertEquals(GpsinfoActivity.class, track.getClass());
        assertEquals("1", track.getIntent().getStringExtra("rid"));
        AMap map = map(track);
        assertTrue(AppRun.waitFor(() -> !map.getPolylines().isEmpty()));
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(5, line.size());
        View mapView = track.findViewById(R.id.mapView);
        for (LatLng p : line) {
            Point at = map.getProjection().toScreenLocation(p);
            // Every point must lie at least 50 px inside each map edge, so the camera must have
            // been fitted to the whole track with a margin.
            assertTrue(at.x >= 50 && at.x <= mapView.getWidth() - 50 && at.y >= 50 && at.y <= mapView.getHeight() - 50);
        }
        // The car marker starts on the first point and, after 6 s of looper time, must stand on
        // the last, so playback ends within that time.
        Marker car = map.getMapScreenMarkers().get(0);
        assertEquals(line.get(0), car.getPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(line.get(4), car.getPosition());
    }

    @Test
    public void outletOpensACouriersRoutesAndAnEmptyTrackOnlyZooms() {
        Activity routes = fromRanking("当天里程", 0, "李四");
        assertEquals(MyRouteActivity.class, routes.getClass());
        assertEquals("李四的行程", title(routes));
        AppRun.waitFor(() -> rows(routes).contains("8.6"));
        assertEquals(List.of(day(1) + "09:30 ~ 10:00", "查看轨迹 >", "8.6", "公里", "0", "小时", "30", "分钟",
                day(3) + "18:00 ~ 18:03", "查看轨迹 >", "0.0", "公里", "0", "小时", "3", "分钟"), rows(routes));
        ((ViewGroup) routes.findViewById(R.id.recyclerView)).getChildAt(1).findViewById(R.id.tvRoute).performClick();
        // The list's child 1 is the second row, the 3-minute, 0.0 km route, whose tvRoute opens a
        // track with no points.
        Activity track = AppRun.next(routes);
        AMap map = map(track);
        LatLng before = map.getCameraPosition().target;
        // An empty track only sets zoom 18; the pause then gives any late drawing time before
        // checking nothing was drawn and the centre stayed put.
        assertTrue(AppRun.waitFor(() -> map.getCameraPosition().zoom == 18f));
        AppRun.waitFor(500, () -> false);
        assertTrue(map.getPolylines().isEmpty());
        assertTrue(map.getMapScreenMarkers().isEmpty());
        assertEquals(before, map.getCameraPosition().target);
    }

    @Test
    public void emptyRoutesHideTheListAndTappingTheHintReloads() {
        Activity routes = drawer(AppRun.loginCourier("13800000003"), "我的行程");
        View list = routes.findViewById(R.id.swipeRefreshLayout);
        // This courier has no routes, so the list is hidden.
        assertTrue(AppRun.waitFor(() -> list.getVisibility() == View.GONE));
        TextView hint = routes.findViewById(R.id.tvDataHint);
        // Tapping the hint shows the list and starts a refresh at once, before any answer; the
        // empty answer then hides it again.
        hint.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(((android.support.v4.widget.SwipeRefreshLayout) list).isRefreshing());
        assertTrue(AppRun.waitFor(() -> list.getVisibility() == View.GONE));
    }

    static String text(ViewGroup grid, int i) {
        // The day label of the grid cell at index i; blank cells have empty text.
        return ((TextView) grid.getChildAt(i).findViewById(R.id.tvDate)).getText().toString();
    }

    /**
     * Counts the leading blank cells; it assumes a day cell follows them.
     */
    static int blanks(ViewGroup grid) {
        int n = 0;
        while (text(grid, n).isEmpty()) n++;
        return n;
    }

    /** The day's cell in the grid of its month (one month back if need be), once marks are in. */
    static View cell(Activity a, LocalDate day) {
        TextView current = a.findViewById(R.id.tvCurrentMonth);
        String label = day.format(DateTimeFormatter.ofPattern("yyyy年MM月"));
        // Pages back at most once, so day must be in the shown month or the one before; the
        // assertion catches anything further.
        if (!label.equals(current.getText().toString())) a.findViewById(R.id.tvPreMonth).performClick();
        assertEquals(label, current.getText().toString());
        ViewGroup main = a.findViewById(R.id.layoutMain);
        // Waits until the first grid holds at least one cell per day of the month, then pauses 600
        // so the attendance marks can arrive.
        AppRun.waitFor(() -> main.getChildCount() > 0 && ((ViewGroup) main.getChildAt(0)).getChildCount() >= day.lengthOfMonth());
        AppRun.waitFor(600, () -> false);
        ViewGroup grid = (ViewGroup) main.getChildAt(0);
        // Index is blanks plus day minus one: with 3 blanks, day 1 is cell 3 and day 10 is cell
        // 12.
        int at = blanks(grid) + day.getDayOfMonth() - 1;
        assertEquals(String.valueOf(day.getDayOfMonth()), text(grid, at));
        return grid.getChildAt(at);
    }

    static int fill(View cell, int id) {
        Drawable d = cell.findViewById(id).getBackground();
        // Backgrounds are either a GradientDrawable, read through its colour list's default, or a
        // ColorDrawable; any other type throws ClassCastException.
        return d instanceof GradientDrawable ? ((GradientDrawable) d).getColor().getDefaultColor() : ((ColorDrawable) d).getColor();
    }

    @Test
    public void courierAttendanceFromTheDrawerMarksWorkDaysAndCirclesToday() {
        Activity table = drawer(AppRun.loginCourier("13800000001"), "我的出勤");
        assertEquals("张三的出勤表", title(table));
        LocalDate today = LocalDate.now();
        View cell = cell(table, today);
        assertEquals(RED, fill(cell, R.id.tvDate));
        assertEquals(WHITE, ((TextView) cell.findViewById(R.id.tvDate)).getCurrentTextColor());
        // Tomorrow is checked only when it falls in this month, because cell never pages forward.
        if (today.getDayOfMonth() < today.lengthOfMonth()) assertEquals(WHITE, fill(cell(table, today.plusDays(1)), R.id.ivWork));
        // 张三 worked 1, 2, 3, 5 and 8 days ago, not 4 days ago
        int[][] marks = {{1, RED}, {4, GRAY}, {5, RED}};
        // Each pair is days ago and the expected mark colour; cell pages back when the day falls
        // last month.
        for (int[] mark : marks) assertEquals(mark[1], fill(cell(table, today.minusDays(mark[0])), R.id.ivWork));
    }

    @Test
    public void outletOpensACouriersAttendance() {
        Activity table = fromRanking("月出勤", 3, "王五");
        assertEquals("王五的出勤表", title(table));
        // 王五 worked 3 days ago only
        LocalDate worked = LocalDate.now().minusDays(3);
        assertEquals(RED, fill(cell(table, worked), R.id.ivWork));
        // The day before is checked only when it is in the worked day's month.
        if (worked.getDayOfMonth() > 1) assertEquals(GRAY, fill(cell(table, worked.minusDays(1)), R.id.ivWork));
    }

    @Test
    public void monthGridStartsOnSundayAndPagesAcrossYears() {
        Activity table = drawer(AppRun.loginCourier("13800000001"), "我的出勤");
        DateTimeFormatter label = DateTimeFormatter.ofPattern("yyyy年MM月");
        YearMonth shown = YearMonth.now();
        // 12 months on (through a new year), then 26 back (through the year before)
        for (int step = 0; step < 14; step++) {
            View last = cell(table, shown.atEndOfMonth());
            ViewGroup grid = (ViewGroup) last.getParent();
            assertEquals("< " + shown.minusMonths(1).format(label), ((TextView) table.findViewById(R.id.tvPreMonth)).getText().toString());
            assertEquals(shown.plusMonths(1).format(label) + " >", ((TextView) table.findViewById(R.id.tvNextMonth)).getText().toString());
            // Sunday is the first column: as many blanks as weekdays before day 1
            assertEquals(shown.atDay(1).getDayOfWeek().getValue() % 7, blanks(grid));
            // The month's last day must be the grid's last child, so no trailing blanks follow it.
            assertEquals(last, grid.getChildAt(grid.getChildCount() - 1));
            // Checked months are now through now+12, then now-14 after the first jump of 26; the
            // last jump is never checked.
            int moves = step < 12 ? 1 : -26;
            // Each tap pages one month, so the jump is 26 taps on tvPreMonth.
            for (int i = 0; i < Math.abs(moves); i++) table.findViewById(moves > 0 ? R.id.tvNextMonth : R.id.tvPreMonth).performClick();
            shown = shown.plusMonths(moves);
        }
    }
}

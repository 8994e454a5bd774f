/*
 * Drives DrinkCalendarWidgetProvider through Robolectric's widget host. Membership and calendar
 * JSON are seeded under flutter.-prefixed keys, then the views built from its RemoteViews are read
 * back. Every placement creates a widget whose creation runs an update, which records the
 * provider's static throttle time. A later placement in the same test must clear that time first,
 * or it renders nothing new. Cells are found by row index inside calendar_container and by column
 * through DAY_IDS.
 */
package me.xgmm.mark_cup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrinkCalendarWidgetTest {
    /**
     * Column 1 to 7 maps to DAY_IDS[column - 1]; each row view in the container holds these seven
     * ids.
     */
    private static final int[] DAY_IDS = {
        R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager host = shadowOf(manager);
    /**
     * This is the file of the Flutter shared_preferences plugin, which stores its keys with a
     * "flutter." prefix.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    /** The throttle's time is static and carries over from the previous test in this sandbox. */
    @Before
    public void clearThrottle() {
        // A time of 0 makes the last update look far in the past, so the next update is not held
        // back.
        ReflectionHelpers.setStaticField(DrinkCalendarWidgetProvider.class, "lastUpdateTime", 0L);
    }

    private View place() {
        return host.getViewFor(host.createWidget(DrinkCalendarWidgetProvider.class, R.layout.drink_calendar_widget));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ViewGroup rows(View widget) {
        return widget.findViewById(R.id.calendar_container);
    }

    /**
     * row is 0-based and column is 1-based, which matches how the assertions below count.
     */
    private static TextView cell(View widget, int row, int column) {
        return rows(widget).getChildAt(row).findViewById(DAY_IDS[column - 1]);
    }

    /**
     * getCreatedFromResId returns the drawable resource the background was inflated from, so
     * backgrounds are compared by id rather than by pixels.
     */
    private static int background(TextView cell) {
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each click is checked against its
     * own started activity.
     */
    private void assertClickOpensApp(View view) {
        view.performClick();
        assertEquals(MainActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberSeesMonthGridWithRecordsAndStats() {
        // firstWeekday 2 puts one blank cell before day 1, giving 32 cells and 5 rows. Day 15 is
        // cell 15, which is row 2 column 2. Day 31 is row 4 column 4, with column 5 blank. Day 3
        // has no records, so its cell at row 0 column 4 stays normal. Stats count 2+1+0 = 3 drinks
        // on 2 recorded days.
        prefs.edit().putBoolean("flutter.is_vip_user", true).putString("flutter.calendar_data",
            "{\"monthName\":\"2026年12月\",\"daysInMonth\":31,\"firstWeekday\":2,\"days\":["
                + "{\"day\":1,\"drinkCount\":2,\"hasRecords\":true},"
                + "{\"day\":15,\"drinkCount\":1,\"hasRecords\":true},"
                + "{\"day\":3,\"drinkCount\":0,\"hasRecords\":false}]}").commit();
        View widget = place();

        assertEquals("2026年12月", text(widget, R.id.widget_month));
        assertEquals(5, rows(widget).getChildCount());
        assertEquals("", cell(widget, 0, 1).getText().toString());
        assertEquals("1", cell(widget, 0, 2).getText().toString());
        assertEquals("15", cell(widget, 2, 2).getText().toString());
        assertEquals("31", cell(widget, 4, 4).getText().toString());
        assertEquals("", cell(widget, 4, 5).getText().toString());

        assertEquals(R.drawable.calendar_cell_with_record, background(cell(widget, 0, 2)));
        assertEquals(0xFFFFFFFF, cell(widget, 0, 2).getCurrentTextColor());
        assertEquals(R.drawable.calendar_cell_normal, background(cell(widget, 0, 4)));
        assertEquals(0xFF2D3748, cell(widget, 0, 4).getCurrentTextColor());
        assertEquals("本月已记录 3 杯，2 天有记录", text(widget, R.id.widget_stats));

        // Every region of the widget and every cell, blank ones included, must open MainActivity.
        for (int id : new int[] {R.id.widget_title, R.id.widget_month, R.id.widget_stats, R.id.weekday_header,
                R.id.calendar_container}) {
            assertClickOpensApp(widget.findViewById(id));
        }
        for (int row = 0; row < 5; row++) {
            for (int column = 1; column <= 7; column++) {
                assertClickOpensApp(cell(widget, row, column));
            }
        }
    }

    @Test
    public void memberWithNoDrinksSeesExactWeeksAndNoDrinksLine() {
        // firstWeekday 1 with 28 days fills exactly 4 rows of 7, so day 28 is row 3 column 7. An
        // empty days list gives the no-drinks line.
        prefs.edit().putBoolean("flutter.is_vip_user", true).putString("flutter.calendar_data",
            "{\"monthName\":\"2027年2月\",\"daysInMonth\":28,\"firstWeekday\":1,\"days\":[]}").commit();
        View widget = place();

        assertEquals("2027年2月", text(widget, R.id.widget_month));
        assertEquals(4, rows(widget).getChildCount());
        assertEquals("1", cell(widget, 0, 1).getText().toString());
        assertEquals("28", cell(widget, 3, 7).getText().toString());
        assertEquals(R.drawable.calendar_cell_normal, background(cell(widget, 3, 7)));
        assertEquals("这个月还没喝过任何饮品", text(widget, R.id.widget_stats));
    }

    @Test
    public void nonMemberSeesLockedGridWithMessageFromDataOrDefaults() {
        // Nothing is stored, so is_vip_user is absent and the member view is not used. The month
        // falls back to the fixed default, and the locked grid has 3 rows. The default message is
        // split across cells of rows 1 and 2, with lock cells around it.
        View widget = place();
        assertEquals("2025年8月", text(widget, R.id.widget_month));
        assertEquals("该功能需要会员", text(widget, R.id.widget_stats));
        assertEquals(3, rows(widget).getChildCount());
        assertEquals("🔒", cell(widget, 0, 1).getText().toString());
        assertEquals("该", cell(widget, 1, 3).getText().toString());
        assertEquals("功能", cell(widget, 1, 4).getText().toString());
        assertEquals("需要", cell(widget, 1, 5).getText().toString());
        assertEquals("🔒", cell(widget, 1, 6).getText().toString());
        assertEquals("会", cell(widget, 2, 3).getText().toString());
        assertEquals("员", cell(widget, 2, 4).getText().toString());
        assertEquals("🔒", cell(widget, 2, 5).getText().toString());
        assertClickOpensApp(cell(widget, 2, 7));

        // @Before ran only once for this test, so the throttle is cleared again before the second
        // placement.
        clearThrottle();
        // membershipMessage replaces the default stats text. The grid still has 3 rows although
        // daysInMonth is 31, so the locked view ignores the month's size.
        prefs.edit().putString("flutter.calendar_data", "{\"monthName\":\"2026年12月\",\"membershipMessage\":"
            + "\"开通会员查看\",\"daysInMonth\":31,\"firstWeekday\":2,\"days\":[]}").commit();
        widget = place();
        assertEquals("2026年12月", text(widget, R.id.widget_month));
        assertEquals("开通会员查看", text(widget, R.id.widget_stats));
        assertEquals(3, rows(widget).getChildCount());
    }

    @Test
    public void memberWithoutDataOrWithIncompleteDataSeesDefaultView() {
        // The expected month is today's, in the same pattern the assertion compares against.
        String thisMonth = new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(new Date());
        prefs.edit().putBoolean("flutter.is_vip_user", true).commit();
        // An empty string and data lacking firstWeekday and days both fall back to a one-row
        // default grid for the current month.
        for (String data : new String[] {"", "{\"monthName\":\"2026年12月\",\"daysInMonth\":31}"}) {
            clearThrottle();
            prefs.edit().putString("flutter.calendar_data", data).commit();
            View widget = place();
            assertEquals(thisMonth, text(widget, R.id.widget_month));
            assertEquals(1, rows(widget).getChildCount());
            assertEquals("暂无", cell(widget, 0, 3).getText().toString());
            assertEquals("数据", cell(widget, 0, 4).getText().toString());
            assertEquals("这个月还没喝过任何饮品", text(widget, R.id.widget_stats));
        }
    }

    @Test
    public void updateWithinThreeSecondsWaitsForTheIntervalUnlessForcedOnce() {
        // The widget is created before any data is stored. Its creation update renders the default
        // month and starts the throttle window.
        int id = host.createWidget(DrinkCalendarWidgetProvider.class, R.layout.drink_calendar_widget);
        prefs.edit().putBoolean("flutter.is_vip_user", true).putString("flutter.calendar_data",
            "{\"monthName\":\"2026年12月\",\"days\":[]}").commit();
        // This update falls within the window, so the view keeps the default month despite the
        // stored data.
        host.getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] {id});
        assertEquals("2025年8月", text(host.getViewFor(id), R.id.widget_month));

        // The force flag lets one update bypass the throttle. The provider then stores false;
        // reading with a default of true proves the key was written, not removed.
        prefs.edit().putBoolean("flutter.force_widget_update", true).commit();
        host.getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] {id});
        assertEquals("2026年12月", text(host.getViewFor(id), R.id.widget_month));
        assertFalse(prefs.getBoolean("flutter.force_widget_update", true));

        // Without the flag, this update is within the window again and is not rendered at once.
        prefs.edit().putString("flutter.calendar_data", "{\"monthName\":\"2027年1月\",\"days\":[]}").commit();
        host.getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] {id});
        assertEquals("2026年12月", text(host.getViewFor(id), R.id.widget_month));
        clearThrottle(); // the provider reads the wall clock, which the looper's clock does not move
        // The held-back update runs from the main looper once the 3 s interval passes, showing the
        // latest data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2027年1月", text(host.getViewFor(id), R.id.widget_month));
    }
}

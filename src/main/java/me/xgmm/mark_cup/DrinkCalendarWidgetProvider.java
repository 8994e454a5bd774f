package me.xgmm.mark_cup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 饮品日历桌面小组件提供者
 * 显示月度日历和饮品记录
 */
public final class DrinkCalendarWidgetProvider extends AppWidgetProvider {

    // Widget update throttling to prevent excessive updates
    private static long lastUpdateTime = 0;
    private static final int MIN_UPDATE_INTERVAL_MS = 3000;

    @NonNull
    public static final Companion Companion = new Companion();

    @Override
    public void onUpdate(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, @NonNull int[] appWidgetIds) {
        Log.d("DrinkWidget", "=== onUpdate 被调用，小组件数量: " + appWidgetIds.length + " ===");
        
        // Check if we should throttle updates
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        boolean shouldForceUpdate = prefs.getBoolean("flutter.force_widget_update", false);
        
        long currentTime = System.currentTimeMillis();
        long timeSinceLastUpdate = currentTime - lastUpdateTime;
        
        // lastUpdateTime is static, so the throttle is per process and starts at 0, letting the
        // first call through. A throttled call updates this batch once the interval has passed.
        if (!shouldForceUpdate && timeSinceLastUpdate < MIN_UPDATE_INTERVAL_MS) {
            Log.d("DrinkWidget", "更新过于频繁，推迟本次更新（距离上次更新" + timeSinceLastUpdate + "ms）");
            new Handler(Looper.getMainLooper()).postDelayed(() -> onUpdate(context, appWidgetManager, appWidgetIds),
                MIN_UPDATE_INTERVAL_MS - timeSinceLastUpdate);
            return;
        }
        
        // Reset the force update flag if it was set
        if (shouldForceUpdate) {
            Log.d("DrinkWidget", "检测到强制更新标记，执行强制更新");
            // The flag is cleared before updating, so one force request bypasses the throttle only
            // once.
            prefs.edit().putBoolean("flutter.force_widget_update", false).apply();
        }
        
        // Set only when an update actually runs, so skipped calls do not extend the 3-second
        // window.
        lastUpdateTime = currentTime;
        
        Log.d("DrinkWidget", "执行小组件更新");
        // 遍历所有小组件ID并更新
        for (int appWidgetId : appWidgetIds) {
            Log.d("DrinkWidget", "更新小组件 ID: " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        Log.d("DrinkWidget", "=== onUpdate 完成 ===");
    }

    /**
     * 更新单个小组件
     * @param context 上下文
     * @param appWidgetManager 小组件管理器
     * @param appWidgetId 小组件ID
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d("DrinkWidget", "=== updateAppWidget 开始，ID: " + appWidgetId + " ===");
        
        // 创建RemoteViews对象来更新小组件界面
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.drink_calendar_widget);
        
        // Get data from SharedPreferences (saved by Flutter)
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The Flutter shared_preferences plugin stores its values in this file with a "flutter."
        // key prefix, so these keys must keep that prefix to match what the app writes.
        String calendarData = prefs.getString("flutter.calendar_data", "");
        String currentMonth = prefs.getString("flutter.current_month", "");
        boolean isVipUser = prefs.getBoolean("flutter.is_vip_user", false);
        
        Log.d("DrinkWidget", "读取数据 - 会员状态: " + isVipUser);
        Log.d("DrinkWidget", "读取数据 - 当前月份: " + currentMonth);
        Log.d("DrinkWidget", "读取数据 - 日历数据长度: " + (calendarData != null ? calendarData.length() : 0));
        Log.d("DrinkWidget", "读取数据 - 日历数据前100字符: " + (calendarData != null ? 
            (calendarData.length() > 100 ? calendarData.substring(0, 100) : calendarData) : "空"));
        
        // Membership is checked first, so a non-member gets the locked view even when calendar
        // data exists.
        if (!isVipUser) {
            // Not a VIP user, show membership required message
            Log.d("DrinkWidget", "显示会员限制视图");
            updateMembershipRequiredViews(views, context);
        } else if (calendarData != null && !calendarData.isEmpty()) {
            // VIP user with data, try to parse and display
            Log.d("DrinkWidget", "显示正常日历数据");
            updateCalendarViews(views, calendarData, currentMonth != null ? currentMonth : "", context);
        } else {
            // VIP user but no data, show default
            Log.d("DrinkWidget", "显示默认视图（会员但无数据）");
            updateDefaultViews(views);
        }
        
        // Set up click intent to open the main app
        Intent appIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the start comes from outside an activity. CLEAR_TOP reuses an
        // existing MainActivity instead of stacking another.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every widget and cell uses request code 0 with the same intent, so they share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras. Android 12 and later requires a
        // mutability flag, and FLAG_IMMUTABLE is the one given here.
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Set click listeners
        views.setOnClickPendingIntent(R.id.widget_title, appPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_month, appPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_stats, appPendingIntent);
        views.setOnClickPendingIntent(R.id.calendar_container, appPendingIntent);
        views.setOnClickPendingIntent(R.id.weekday_header, appPendingIntent);
        
        // 通知AppWidgetManager更新小组件
        Log.d("DrinkWidget", "调用 appWidgetManager.updateAppWidget");
        // Nothing set on views reaches the home screen until this call pushes the full
        // RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        Log.d("DrinkWidget", "=== updateAppWidget 完成，ID: " + appWidgetId + " ===");
    }
    
    /**
     * 更新日历视图
     */
    private void updateCalendarViews(RemoteViews views, String calendarData, String currentMonth, Context context) {
        // Any failure here, such as a missing monthName, days, day, drinkCount or hasRecords key,
        // falls back to the default view. That view rewrites the month, the grid and the stats, so
        // no partly built state is left behind.
        try {
            // Parse the calendar data
            JSONObject calendarJson = new JSONObject(calendarData);
            String monthName = calendarJson.getString("monthName");
            JSONArray days = calendarJson.getJSONArray("days");
            
            // Update month header
            views.setTextViewText(R.id.widget_month, monthName);
            
            // Get calendar grid data
            int totalDays = calendarJson.optInt("daysInMonth", 31);
            int firstWeekday = calendarJson.optInt("firstWeekday", 1);
            
            // Clear and build calendar grid
            views.removeAllViews(R.id.calendar_container);
            
            // Create date-drink mapping
            buildCalendarGrid(views, days, firstWeekday, totalDays, context);
            
            // Calculate stats
            int totalDrinks = 0;
            int daysWithRecords = 0;
            // Stats count every array entry, including duplicates and days outside 1..totalDays.
            // The grid shows only one record per day.
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                int drinkCount = day.getInt("drinkCount");
                boolean hasRecords = day.getBoolean("hasRecords");
                totalDrinks += drinkCount;
                if (hasRecords) daysWithRecords++;
            }
            
            // Update stats
            String statsText = totalDrinks == 0 ? 
                "这个月还没喝过任何饮品" : 
                "本月已记录 " + totalDrinks + " 杯，" + daysWithRecords + " 天有记录";
            views.setTextViewText(R.id.widget_stats, statsText);
            
        } catch (Exception e) {
            // If parsing fails, show default
            updateDefaultViews(views);
        }
    }
    
    /**
     * 更新默认视图
     */
    private void updateDefaultViews(RemoteViews views) {
        // 获取当前日期
        Calendar calendar = Calendar.getInstance();
        // Uses the device's default time zone. Locale.CHINA formats the year-month label in
        // Chinese, for example 2024年3月.
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年M月", Locale.CHINA);
        String currentMonth = monthFormat.format(calendar.getTime());
        
        views.setTextViewText(R.id.widget_month, currentMonth);
        
        // Clear calendar and show placeholder
        views.removeAllViews(R.id.calendar_container);
        // A single row with text only in the middle cells. Without it the container would be empty
        // after removeAllViews.
        RemoteViews dataRow = new RemoteViews(views.getPackage(), R.layout.calendar_week_row);
        dataRow.setTextViewText(R.id.day_1, "");
        dataRow.setTextViewText(R.id.day_2, "");
        dataRow.setTextViewText(R.id.day_3, "暂无");
        dataRow.setTextViewText(R.id.day_4, "数据");
        dataRow.setTextViewText(R.id.day_5, "");
        dataRow.setTextViewText(R.id.day_6, "");
        dataRow.setTextViewText(R.id.day_7, "");
        views.addView(R.id.calendar_container, dataRow);
        
        views.setTextViewText(R.id.widget_stats, "这个月还没喝过任何饮品");
    }
    
    /**
     * 更新会员限制视图
     */
    private void updateMembershipRequiredViews(RemoteViews views, Context context) {
        try {
            // Initialize with default values
            String monthName = "2025年8月";
            String membershipMessage = "该功能需要会员";
            
            // Try to get data from SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String calendarData = prefs.getString("flutter.calendar_data", "");
            
            // Try to parse JSON data if available
            if (calendarData != null && !calendarData.isEmpty()) {
                try {
                    JSONObject calendarJson = new JSONObject(calendarData);
                    // Get membership message and month name from JSON
                    if (calendarJson.has("membershipMessage")) {
                        membershipMessage = calendarJson.getString("membershipMessage");
                    }
                    if (calendarJson.has("monthName")) {
                        monthName = calendarJson.getString("monthName");
                    }
                } catch (Exception e) {
                    // If JSON parsing fails, continue with default values
                }
            }
            
            // 设置月份标题
            views.setTextViewText(R.id.widget_month, monthName);
            
            // 清空日历网格
            views.removeAllViews(R.id.calendar_container);
            
            // 创建三行的限制视图，每行使用正确的周几标签布局
            buildMembershipRequiredGrid(views, context, membershipMessage);
            
            // 设置统计信息为会员限制消息
            views.setTextViewText(R.id.widget_stats, membershipMessage);
            
        } catch (Exception e) {
            // 如果完全失败，显示默认视图
            Log.e("DrinkWidget", "显示会员限制视图失败: " + e.getMessage(), e);
            // Reached only if something outside the inner JSON parse throws.
            updateDefaultViews(views);
        }
    }
    
    /**
     * 构建日历网格
     */
    private void buildCalendarGrid(RemoteViews views, JSONArray days, int firstWeekday, int totalDays, Context context) throws JSONException {
        // 创建日期到饮品数量的映射
        Map<Integer, DayRecord> dayMap = new LinkedHashMap<>();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            int dayNum = day.getInt("day");
            int drinkCount = day.getInt("drinkCount");
            boolean hasRecords = day.getBoolean("hasRecords");
            // A repeated day number replaces the earlier entry, so the last one in the array is
            // what the cell shows.
            dayMap.put(dayNum, new DayRecord(drinkCount, hasRecords));
        }
        
        // Create PendingIntent for opening the app
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Calculate the number of weeks needed
        int totalCells = firstWeekday - 1 + totalDays;
        // Ceiling division: firstWeekday 3 and 31 days give 33 cells and (33 + 6) / 7 = 5 rows.
        // firstWeekday 1 with 28 days gives exactly 4 rows.
        int numWeeks = (totalCells + 6) / 7; // Round up
        
        // Create week rows
        for (int week = 0; week < numWeeks; week++) {
            RemoteViews weekRow = new RemoteViews(context.getPackageName(), R.layout.calendar_week_row);
            
            // Set the 7 days
            for (int day = 0; day < 7; day++) {
                // Maps a grid cell to a day of the month, where firstWeekday is the 1-based column
                // of day 1. With firstWeekday 3, cells in week 0 give -1, 0, 1, 2…, so day 1 lands
                // in the third column. Values of 0 or less, or above totalDays, are blank padding
                // cells.
                int dayNum = week * 7 + day - (firstWeekday - 2);
                int dayId = getDayId(day + 1);
                
                if (dayNum > 0 && dayNum <= totalDays) {
                    DayRecord record = dayMap.get(dayNum);
                    // Days missing from the data are drawn as days without records.
                    if (record == null) {
                        record = new DayRecord(0, false);
                    }
                    
                    int drinkCount = record.drinkCount;
                    boolean hasRecords = record.hasRecords;

                    // Set day number and styling based on drink count and records
                    weekRow.setTextViewText(dayId, String.valueOf(dayNum));
                    
                    if (hasRecords) {
                        // Basic styling for days with records (no specific drink count display)
                        weekRow.setInt(dayId, "setBackgroundResource", R.drawable.calendar_cell_with_record);
                        // ARGB colours: opaque white on the record background, opaque dark grey on
                        // normal cells.
                        weekRow.setTextColor(dayId, 0xFFFFFFFF);
                    } else {
                        // Normal cell
                        weekRow.setInt(dayId, "setBackgroundResource", R.drawable.calendar_cell_normal);
                        weekRow.setTextColor(dayId, 0xFF2D3748);
                    }
                    
                    // Set click listener for all date cells
                    weekRow.setOnClickPendingIntent(dayId, appPendingIntent);
                } else {
                    // Empty cell for days outside the month
                    weekRow.setTextViewText(dayId, "");
                    // Padding cells still get the click intent, so a tap anywhere in the grid
                    // opens the app.
                    weekRow.setInt(dayId, "setBackgroundResource", android.R.color.transparent);
                    // Set click listener for empty cells too
                    weekRow.setOnClickPendingIntent(dayId, appPendingIntent);
                }
            }
            
            // Add week row to container
            views.addView(R.id.calendar_container, weekRow);
        }
    }
    
    /**
     * 构建会员限制消息网格
     */
    private void buildMembershipRequiredGrid(RemoteViews views, Context context, String message) {
        // Create PendingIntent for opening the app
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 0, appIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Create 3 rows using the standard week row layout
        for (int row = 0; row < 3; row++) {
            // Three rows of seven cells. Row 1, columns 2–4 and row 2, columns 2–3 spell out the
            // membership text. Every other cell holds a lock icon, framing the text.
            RemoteViews messageRow = new RemoteViews(context.getPackageName(), R.layout.calendar_week_row);
            
            // Set all 7 cells in each row
            for (int col = 0; col < 7; col++) {
                int dayId = getDayId(col + 1);
                
                // Apply text based on position, following the calendar layout
                if (row == 1 && col >= 2 && col <= 4) {
                    // 在第2行显示"该功能需要"
                    switch (col) {
                        case 2: messageRow.setTextViewText(dayId, "该"); break;
                        case 3: messageRow.setTextViewText(dayId, "功能"); break;
                        case 4: messageRow.setTextViewText(dayId, "需要"); break;
                    }
                    messageRow.setInt(dayId, "setBackgroundResource", R.drawable.calendar_cell_normal);
                    messageRow.setTextColor(dayId, 0xFF999999);
                } else if (row == 2 && col >= 2 && col <= 3) {
                    // 在第3行显示"会员"
                    switch (col) {
                        case 2: messageRow.setTextViewText(dayId, "会"); break;
                        case 3: messageRow.setTextViewText(dayId, "员"); break;
                    }
                    messageRow.setInt(dayId, "setBackgroundResource", R.drawable.calendar_cell_normal);
                    messageRow.setTextColor(dayId, 0xFF999999);
                } else {
                    // 其他位置显示锁定图标背景来形成视觉框
                    messageRow.setTextViewText(dayId, "🔒");
                    messageRow.setInt(dayId, "setBackgroundResource", R.drawable.calendar_cell_normal);
                    messageRow.setTextColor(dayId, 0xFFCCCCCC);
                }
                // Set click listener for all cells
                messageRow.setOnClickPendingIntent(dayId, appPendingIntent);
            }
            
            // Add row to container
            views.addView(R.id.calendar_container, messageRow);
        }
    }
    
    /**
     * Maps column 1..7 to a cell view ID. Callers pass only 1..7, and any other value falls back
     * to the first cell.
     */
    private int getDayId(int day) {
        switch (day) {
            case 1: return R.id.day_1;
            case 2: return R.id.day_2;
            case 3: return R.id.day_3;
            case 4: return R.id.day_4;
            case 5: return R.id.day_5;
            case 6: return R.id.day_6;
            case 7: return R.id.day_7;
            default: return R.id.day_1;
        }
    }
    
    // Helper class to store day records
    private static class DayRecord {
        int drinkCount;
        boolean hasRecords;
        
        DayRecord(int drinkCount, boolean hasRecords) {
            this.drinkCount = drinkCount;
            this.hasRecords = hasRecords;
        }
    }

    /**
     * The private constructor means the static Companion field is the only instance.
     */
    public static final class Companion {
        private Companion() {}
    }
}

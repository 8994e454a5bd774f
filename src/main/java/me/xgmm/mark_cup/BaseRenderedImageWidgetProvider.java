package me.xgmm.mark_cup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

import java.io.File;

import kotlin.jvm.internal.SourceDebugExtension;

@SourceDebugExtension("SMAP\nRenderedImageWidgetProviders.kt\nKotlin\n*S Kotlin\n*F\n+ 1 RenderedImageWidgetProviders.kt\nme/xgmm/mark_cup/BaseRenderedImageWidgetProvider\n+ 2 _Arrays.kt\nkotlin/collections/ArraysKt___ArraysKt\n*L\n1#1,124:1\n13493#2,2:125\n*S KotlinDebug\n*F\n+ 1 RenderedImageWidgetProviders.kt\nme/xgmm/mark_cup/BaseRenderedImageWidgetProvider\n*L\n25#1:125,2\n*E\n")
public abstract class BaseRenderedImageWidgetProvider extends AppWidgetProvider {
    /**
     * Only night mode "yes" (32 within mask 48) counts as dark. Undefined or "no" reads as light.
     */
    private final boolean isDarkMode(Context context) {
        // night-mode bits of uiMode
        return (context.getResources().getConfiguration().uiMode & 48) == 32;
    }

    /**
     * Uses the other theme's image before giving up and returns null when none of the four keys
     * holds a path. For prefix "p" in dark mode the order is "p_dark", "p_light",
     * "flutter.p_dark", "flutter.p_light".
     */
    private final String resolveImagePath(Context context, boolean darkMode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", 0);
        SharedPreferences flutterPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
        String preferredMode = darkMode ? "dark" : "light";
        String fallbackMode = darkMode ? "light" : "dark";
        String preferredKey = getStorageKeyPrefix() + "_" + preferredMode;
        String fallbackKey = getStorageKeyPrefix() + "_" + fallbackMode;
        // widget preferences first, then the Flutter-prefixed copies
        String path = sharedPreferences.getString(preferredKey, null);
        if (path == null) {
            path = sharedPreferences.getString(fallbackKey, null);
            if (path == null) {
                path = flutterPreferences.getString("flutter." + preferredKey, null);
                if (path == null) {
                    path = flutterPreferences.getString("flutter." + fallbackKey, null);
                }
            }
        }
        return path;
    }

    private final void showPlaceholder(RemoteViews remoteViews) {
        // 8 is View.GONE and 0 is View.VISIBLE, so only the placeholder shows.
        remoteViews.setViewVisibility(R.id.widget_image, 8);
        remoteViews.setViewVisibility(R.id.widget_placeholder, 0);
        remoteViews.setTextViewText(R.id.widget_placeholder, getPlaceholderText());
    }

    /**
     * Rebuilds the whole view each time. A missing path, a missing file or an undecodable bitmap
     * all fall back to the placeholder text.
     */
    private final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.rendered_image_widget);
        boolean isDarkMode = isDarkMode(context);
        String resolveImagePath = resolveImagePath(context, isDarkMode);
        StringBuilder sb = new StringBuilder();
        sb.append("provider=");
        sb.append(getStorageKeyPrefix());
        sb.append(" widgetId=");
        sb.append(appWidgetId);
        sb.append(" dark=");
        sb.append(isDarkMode);
        sb.append(" path=");
        sb.append(resolveImagePath);
        Log.d("RenderedWidget", sb.toString());
        if (resolveImagePath == null || StringsKt.isBlank(resolveImagePath) || !new File(resolveImagePath).exists()) {
            showPlaceholder(remoteViews);
        } else {
            Bitmap decodeFile = BitmapFactory.decodeFile(resolveImagePath);
            if (decodeFile != null) {
                remoteViews.setImageViewBitmap(R.id.widget_image, decodeFile);
                remoteViews.setViewVisibility(R.id.widget_image, 0);
                remoteViews.setViewVisibility(R.id.widget_placeholder, 8);
            } else {
                showPlaceholder(remoteViews);
            }
        }
        Intent intent = new Intent(context, MainActivity.class);
        // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP. The new-task flag is
        // required to start an activity from a non-activity context.
        intent.setFlags(335544320);
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT. Using the widget id as request code keeps one
        // distinct PendingIntent per widget.
        PendingIntent activity = PendingIntent.getActivity(context, appWidgetId, intent, 67108864 | 134217728);
        remoteViews.setOnClickPendingIntent(R.id.widget_root, activity);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @NotNull
    public abstract String getPlaceholderText();

    @NotNull
    public abstract String getStorageKeyPrefix();

    @Override
    public void onAppWidgetOptionsChanged(@NotNull Context context, @NotNull AppWidgetManager appWidgetManager, int appWidgetId, @NotNull Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onUpdate(@NotNull Context context, @NotNull AppWidgetManager appWidgetManager, @NotNull int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}

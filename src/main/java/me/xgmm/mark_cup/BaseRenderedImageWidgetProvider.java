/*
 * Renders app home-screen widgets that show an image file chosen by the system night mode, or a
 * text placeholder when no image can be shown. On each update or resize, updateWidget finds the
 * file path in shared preferences and decodes it into the widget image. It also sets a tap action
 * that opens MainActivity and then pushes the views to the widget manager. Subclasses supply only
 * the preference key prefix and the placeholder text.
 */
package me.xgmm.mark_cup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

import java.io.File;

public abstract class BaseRenderedImageWidgetProvider extends AppWidgetProvider {
    /**
     * Only night mode "yes" counts as dark. Undefined or "no" reads as light.
     */
    private final boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns null if none of the four keys holds a value. With prefix
     * "android_widget_weekly_large_path" in dark mode, the keys tried are
     * "android_widget_weekly_large_path_dark", then "..._light" in HomeWidgetPreferences, then
     * "flutter.android_widget_weekly_large_path_dark" and "flutter...._light" in
     * FlutterSharedPreferences.
     */
    private final String resolveImagePath(Context context, boolean darkMode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        SharedPreferences flutterPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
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

    /**
     * Used both when there is no usable path and when the file exists but cannot be decoded.
     */
    private final void showPlaceholder(RemoteViews remoteViews) {
        // Only the placeholder shows.
        remoteViews.setViewVisibility(R.id.widget_image, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_placeholder, View.VISIBLE);
        remoteViews.setTextViewText(R.id.widget_placeholder, getPlaceholderText());
    }

    /**
     * A new RemoteViews is built from the layout on every call, so each update replaces the whole
     * widget state rather than patching the old one.
     */
    private final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.rendered_image_widget);
        boolean isDarkMode = isDarkMode(context);
        String imagePath = resolveImagePath(context, isDarkMode);
        Log.d("RenderedWidget", "provider=" + getStorageKeyPrefix() + " widgetId=" + appWidgetId
            + " dark=" + isDarkMode + " path=" + imagePath);
        // The null check must come first, because isBlank and File are not given a null path;
        // blank paths and paths to missing files also fall back to the placeholder.
        if (imagePath == null || StringsKt.isBlank(imagePath) || !new File(imagePath).exists()) {
            showPlaceholder(remoteViews);
        } else {
            // decodeFile returns null for a file that cannot be read as an image, which is handled
            // in the next branch.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                remoteViews.setImageViewBitmap(R.id.widget_image, bitmap);
                // Both views have their visibility set here, so the result does not depend on the
                // layout's defaults.
                remoteViews.setViewVisibility(R.id.widget_image, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_placeholder, View.GONE);
            } else {
                showPlaceholder(remoteViews);
            }
        }
        Intent intent = new Intent(context, MainActivity.class);
        // The new-task flag is required to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as request code keeps one distinct PendingIntent per widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        // Nothing appears on the home screen until this call sends the views to the widget
        // manager.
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

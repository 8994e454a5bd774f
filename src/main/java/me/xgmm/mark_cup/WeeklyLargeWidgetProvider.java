/*
 * Widget whose image paths are stored under the "android_widget_weekly_large_path" keys and whose
 * placeholder reads "Weekly".
 */
package me.xgmm.mark_cup;

import org.jetbrains.annotations.NotNull;

public final class WeeklyLargeWidgetProvider extends BaseRenderedImageWidgetProvider {
    @NotNull
    private final String storageKeyPrefix;
    @NotNull
    private final String placeholderText;

    /**
     * Light mode reads "android_widget_weekly_large_path_light" first and then "..._dark".
     */
    public WeeklyLargeWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_weekly_large_path";
        this.placeholderText = "Weekly";
    }

    @Override
    @NotNull
    public String getPlaceholderText() {
        return this.placeholderText;
    }

    @Override
    @NotNull
    public String getStorageKeyPrefix() {
        return this.storageKeyPrefix;
    }
}

/*
 * Widget whose image paths are stored under the "android_widget_weekly_medium_path" keys, with the
 * same "Weekly" placeholder as the large weekly widget.
 */
package me.xgmm.mark_cup;

import org.jetbrains.annotations.NotNull;

public final class WeeklyMediumWidgetProvider extends BaseRenderedImageWidgetProvider {
    @NotNull
    private final String storageKeyPrefix;
    @NotNull
    private final String placeholderText;

    /**
     * Light mode reads "android_widget_weekly_medium_path_light" first and then "..._dark".
     */
    public WeeklyMediumWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_weekly_medium_path";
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

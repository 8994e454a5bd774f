package me.xgmm.mark_cup;

import bm.l_2;

public final class WeeklyLargeWidgetProvider extends BaseRenderedImageWidgetProvider {
    @l_2
    private final String storageKeyPrefix;
    @l_2
    private final String placeholderText;

    /**
     * Looks up "android_widget_weekly_large_path_dark" or "_light". A renamed prefix shows the
     * placeholder until new paths are stored.
     */
    public WeeklyLargeWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_weekly_large_path";
        this.placeholderText = "Weekly";
    }

    @Override
    @l_2
    public String getPlaceholderText() {
        return this.placeholderText;
    }

    @Override
    @l_2
    public String getStorageKeyPrefix() {
        return this.storageKeyPrefix;
    }
}

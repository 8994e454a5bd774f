package me.xgmm.mark_cup;

import bm.l_2;

public final class MonthlyLargeWidgetProvider extends BaseRenderedImageWidgetProvider {
    @l_2
    private final String storageKeyPrefix;
    @l_2
    private final String placeholderText;

    /**
     * Shares the "Month" placeholder with the drink-month widget but reads images under its own
     * prefix and keys.
     */
    public MonthlyLargeWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_monthly_large_path";
        this.placeholderText = "Month";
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

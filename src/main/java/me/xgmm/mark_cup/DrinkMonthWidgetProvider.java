package me.xgmm.mark_cup;

import bm.l_2;

public final class DrinkMonthWidgetProvider extends BaseRenderedImageWidgetProvider {
    @l_2
    private final String storageKeyPrefix;
    @l_2
    private final String placeholderText;

    /**
     * Paths are read under this prefix plus "_light" or "_dark", so it must match the keys where
     * the images are stored.
     */
    public DrinkMonthWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_drink_month_path";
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

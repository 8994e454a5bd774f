package me.xgmm.mark_cup;

import bm.l_2;

public final class WeeklyMediumWidgetProvider extends BaseRenderedImageWidgetProvider {
    @l_2
    private final String storageKeyPrefix;
    @l_2
    private final String placeholderText;

    /**
     * Its prefix must differ from the large weekly widget's, or both widgets would read the same
     * image.
     */
    public WeeklyMediumWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_weekly_medium_path";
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

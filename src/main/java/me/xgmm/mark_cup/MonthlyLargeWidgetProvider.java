/*
 * Widget whose image paths are stored under the "android_widget_monthly_large_path" keys, with the
 * same "Month" placeholder as the drink-month widget.
 */
package me.xgmm.mark_cup;

import org.jetbrains.annotations.NotNull;

public final class MonthlyLargeWidgetProvider extends BaseRenderedImageWidgetProvider {
    @NotNull
    private final String storageKeyPrefix;
    @NotNull
    private final String placeholderText;

    /**
     * Dark mode reads "android_widget_monthly_large_path_dark" first and then "..._light".
     */
    public MonthlyLargeWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_monthly_large_path";
        this.placeholderText = "Month";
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

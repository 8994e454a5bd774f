/*
 * Widget whose image paths are stored under the "android_widget_drink_month_path" keys and whose
 * placeholder reads "Month".
 */
package me.xgmm.mark_cup;

import org.jetbrains.annotations.NotNull;

public final class DrinkMonthWidgetProvider extends BaseRenderedImageWidgetProvider {
    @NotNull
    private final String storageKeyPrefix;
    @NotNull
    private final String placeholderText;

    /**
     * Dark mode reads "android_widget_drink_month_path_dark" first and then "..._light".
     */
    public DrinkMonthWidgetProvider() {
        super();
        this.storageKeyPrefix = "android_widget_drink_month_path";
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

/*
 * Tests widgets that show an image file whose path is stored in shared preferences, or a text
 * placeholder when no usable image exists. Each test writes small solid-colour PNGs to the files
 * directory and stores their paths under a provider's prefix plus _light or _dark. It then places
 * a widget and reads pixel (0,0) of the shown bitmap. Native graphics mode gives real encoding and
 * decoding, so colours survive the round trip.
 */
package me.xgmm.mark_cup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderedImageWidgetTest {
    /**
     * This is the key prefix for DrinkMonthWidgetProvider; a suffix of _light or _dark picks the
     * theme.
     */
    private static final String DRINK_MONTH = "android_widget_drink_month_path";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager host = shadowOf(manager);

    /**
     * A 4x4 image filled with one colour, written as lossless PNG, so any pixel decodes back to
     * exactly that colour.
     */
    private File png(String name, int color) throws IOException {
        File file = new File(app.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void store(String prefsName, String key, String value) {
        app.getSharedPreferences(prefsName, 0).edit().putString(key, value).commit();
    }

    private int place(Class<? extends AppWidgetProvider> provider) {
        return host.createWidget(provider, R.layout.rendered_image_widget);
    }

    /** The colour of the image the widget shows; fails when it shows the placeholder instead. */
    private int shownColor(int widgetId) {
        View view = host.getViewFor(widgetId);
        assertEquals(View.GONE, view.findViewById(R.id.widget_placeholder).getVisibility());
        ImageView image = view.findViewById(R.id.widget_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The shown drawable is a BitmapDrawable of the decoded file. Because the image is solid,
        // pixel (0,0) stands for the whole image.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private void assertPlaceholder(int widgetId, String text) {
        View view = host.getViewFor(widgetId);
        assertEquals(View.GONE, view.findViewById(R.id.widget_image).getVisibility());
        TextView placeholder = view.findViewById(R.id.widget_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(text, placeholder.getText().toString());
    }

    @Test
    public void drinkMonthWidgetShowsPlaceholderThenStoredImageAndOpensApp() throws IOException {
        int id = place(DrinkMonthWidgetProvider.class);
        // With nothing stored yet, this provider shows the placeholder text "Month".
        assertPlaceholder(id, "Month");

        store("HomeWidgetPreferences", DRINK_MONTH + "_light", png("month.png", Color.RED).getPath());
        // An options change makes the provider render again, so the same widget picks up the newly
        // stored file.
        host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id, new Bundle());
        assertEquals(Color.RED, shownColor(id));

        host.getViewFor(id).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherProvidersUseTheirOwnPrefixesAndPlaceholders() throws IOException {
        List<Class<? extends AppWidgetProvider>> providers = List.of(
            MonthlyLargeWidgetProvider.class, WeeklyLargeWidgetProvider.class, WeeklyMediumWidgetProvider.class);
        String[] prefixes = {
            "android_widget_monthly_large_path", "android_widget_weekly_large_path", "android_widget_weekly_medium_path"};
        String[] placeholders = {"Month", "Weekly", "Weekly"};
        int[] colors = {Color.GREEN, Color.BLUE, Color.YELLOW};
        // Every image is stored before any is checked, so a provider reading another's prefix fails.
        for (int i = 0; i < providers.size(); i++) {
            // Each provider is placed before its own image exists, so its placeholder text is
            // checked first.
            assertPlaceholder(place(providers.get(i)), placeholders[i]);
            store("HomeWidgetPreferences", prefixes[i] + "_light", png(prefixes[i] + ".png", colors[i]).getPath());
        }
        for (int i = 0; i < providers.size(); i++) {
            // A fresh widget is placed for each provider, because only a new placement reads the
            // now-stored paths.
            assertEquals(colors[i], shownColor(place(providers.get(i))));
        }
    }

    @Test
    public void nightModeTakesDarkImageFirstThenTheLightOne() throws IOException {
        // The +night qualifier turns on night mode for the placements below; the _dark path is
        // expected to win.
        RuntimeEnvironment.setQualifiers("+night");
        store("HomeWidgetPreferences", DRINK_MONTH + "_light", png("light.png", Color.WHITE).getPath());
        store("HomeWidgetPreferences", DRINK_MONTH + "_dark", png("dark.png", Color.BLACK).getPath());
        assertEquals(Color.BLACK, shownColor(place(DrinkMonthWidgetProvider.class)));

        // With the dark key removed, night mode falls back to the light image.
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit().remove(DRINK_MONTH + "_dark").commit();
        assertEquals(Color.WHITE, shownColor(place(DrinkMonthWidgetProvider.class)));
    }

    @Test
    public void flutterPreferencesAreReadOnlyWhenWidgetPreferencesHoldNeitherTheme() throws IOException {
        // Only flutter.-prefixed keys exist here, and the app is not in night mode, so light (RED)
        // is taken first.
        store("FlutterSharedPreferences", "flutter." + DRINK_MONTH + "_light", png("f-light.png", Color.RED).getPath());
        store("FlutterSharedPreferences", "flutter." + DRINK_MONTH + "_dark", png("f-dark.png", Color.BLUE).getPath());
        assertEquals(Color.RED, shownColor(place(DrinkMonthWidgetProvider.class)));

        // With the light key gone, the dark image (BLUE) is used even by day.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().remove("flutter." + DRINK_MONTH + "_light").commit();
        assertEquals(Color.BLUE, shownColor(place(DrinkMonthWidgetProvider.class)));

        // A HomeWidgetPreferences entry of either theme wins over both flutter entries. Here its
        // dark GREEN beats the flutter BLUE.
        store("HomeWidgetPreferences", DRINK_MONTH + "_dark", png("dark.png", Color.GREEN).getPath());
        assertEquals(Color.GREEN, shownColor(place(DrinkMonthWidgetProvider.class)));
    }

    @Test
    public void blankMissingOrUndecodablePathShowsPlaceholder() throws IOException {
        File text = new File(app.getFilesDir(), "not-an-image.png");
        Files.write(text.toPath(), "not an image".getBytes());
        // A whitespace-only path, a path to a missing file and a file that does not decode as an
        // image all give the placeholder. Each loop overwrites the same key.
        String[] paths = {"  ", new File(app.getFilesDir(), "missing.png").getPath(), text.getPath()};
        for (String path : paths) {
            store("HomeWidgetPreferences", DRINK_MONTH + "_light", path);
            assertPlaceholder(place(DrinkMonthWidgetProvider.class), "Month");
        }
    }
}

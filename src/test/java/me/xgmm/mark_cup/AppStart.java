/*
 * Runs the app under Robolectric and prints what it shows. The launcher activity is found through
 * the package manager, built through setup, and the main looper is advanced five seconds so any
 * delayed launch work runs before the task label is read. Then every receiver of the widget update
 * broadcast in this package is found; each one's provider XML gives the layout, and the widget is
 * placed on the shadow host. collectTexts turns each placed widget's visible view tree into one
 * printed line.
 */
package me.xgmm.mark_cup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: runs the app in Robolectric, its host here. Launches the manifest's
 * launcher activity, lets the first-launch delays pass, then places each widget receiver of the
 * manifest on the widget host and prints what it shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        Intent launcher = packageManager.getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launcher intent's component. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // idleFor runs every task posted within five seconds of looper time. MainActivityTest
        // shows a first launch sets the label at 2 s and again at 5 s, so both fall inside this
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // mTaskDescription is a private Activity field read by reflection. Its label stays null if
        // the activity never set one.
        ActivityManager.TaskDescription description = ReflectionHelpers.getField(activity, "mTaskDescription");
        System.out.println(screen.getSimpleName() + " task label: " + description.getLabel());

        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        // GET_META_DATA is needed so that activityInfo.metaData is filled; without it the next
        // lookup has no bundle to read.
        for (ResolveInfo receiver : packageManager.queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            // The appwidget provider meta-data entry holds the resource id of the provider's XML.
            XmlResourceParser info = app.getResources().getXml(
                receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            // Advances past the document start to the root element, so the attribute below is read
            // from the provider tag.
            while (info.next() != XmlResourceParser.START_TAG) { }
            // The third argument, 0, is returned when the provider XML has no initialLayout.
            int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            Class<? extends AppWidgetProvider> provider =
                Class.forName(receiver.activityInfo.name).asSubclass(AppWidgetProvider.class);
            StringBuilder shown = new StringBuilder();
            // createWidget instantiates the provider, runs its update and returns the new id.
            // getViewFor gives the view built from the RemoteViews it set.
            collectTexts(host.getViewFor(host.createWidget(provider, layout)), shown);
            System.out.println(provider.getSimpleName() + ":" + shown);
        }
    }

    /**
     * Walks the tree depth-first and appends a space and the text of each visible TextView. A
     * subtree under a view that is not VISIBLE is skipped whole. Example: a title "A" and a gone
     * stats line yield " A".
     */
    private static void collectTexts(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            shown.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}

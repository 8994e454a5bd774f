/*
 * Tests StickerWidgetUtils' preference readers against HomeWidgetPreferences. A
 * "flutter."-prefixed key wins over the plain key of the same name. Booleans accept a stored
 * boolean or the exact strings "true" and "false", and fall back to the default otherwise.
 */
package me.xgmm.mark_cup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerWidgetUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StickerWidgetUtils utils = StickerWidgetUtils.INSTANCE;

    @Test
    public void stringPrefReadsHomeWidgetPreferencesFlutterKeyFirst() {
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putString("text", "plain").putString("flutter.label", "from flutter").putString("label", "plain").commit();
        SharedPreferences prefs = utils.prefs(app);

        // "label" exists in both forms and the prefixed value wins. "text" exists only plain and
        // is still found.
        assertEquals("from flutter", utils.stringPref(prefs, "label", "fallback"));
        assertEquals("plain", utils.stringPref(prefs, "text", "fallback"));
        assertEquals("fallback", utils.stringPref(prefs, "missing", "fallback"));
    }

    @Test
    public void boolPrefTakesBooleansAndExactStringsElseTheDefault() {
        app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.shown", false).putBoolean("shown", true)
            .putBoolean("flag", true).putString("text_true", "true").putString("text_false", "false")
            .putString("upper", "TRUE").putInt("number", 1).commit();
        SharedPreferences prefs = utils.prefs(app);

        // The prefixed false overrides the plain true.
        assertFalse(utils.boolPref(prefs, "shown", true));
        assertTrue(utils.boolPref(prefs, "flag", false));
        assertTrue(utils.boolPref(prefs, "text_true", false));
        assertFalse(utils.boolPref(prefs, "text_false", true));
        // "TRUE" does not match, because case matters. The default is returned either way, as the
        // next assertion confirms with false.
        assertTrue(utils.boolPref(prefs, "upper", true));
        assertFalse(utils.boolPref(prefs, "upper", false));
        // An int is not read as a boolean, so the default true is what comes back.
        assertTrue(utils.boolPref(prefs, "number", true));
        assertTrue(utils.boolPref(prefs, "missing", true));
    }
}

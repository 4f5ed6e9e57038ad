/*
 * Checks two map menu items. About shows a dialog whose message names the app and its version.
 * Settings starts SettingsActivity, whose first three list entries must be the notification
 * checkboxes with their default states; tapping each one must store the opposite value in the
 * default shared preferences.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
    @Test
    public void aboutNamesAppAndVersion() {
        MapActivity map = StandIns.launch();
        shadowOf(map).clickMenuItem(R.id.action_about);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is the failure text, so a mismatch shows what the dialog said.
        assertTrue(message, message.contains("Bus Tracker") && message.contains("1.0"));
    }

    @Test
    public void settingsShowAndStoreTheNotificationPreferences() {
        MapActivity map = StandIns.launch();
        shadowOf(map).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(map).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        StandIns.idle();
        ListView list = settings.getListView();
        String[] keys = {"soundsOn", "useDefaultSound", "vibrate"};
        boolean[] defaults = {true, false, true};
        for (int i = 0; i < keys.length; i++) {
            // The adapter's order must match keys: soundsOn, useDefaultSound, vibrate.
            CheckBoxPreference preference = (CheckBoxPreference) list.getAdapter().getItem(i);
            assertEquals(keys[i], preference.getKey());
            assertEquals(defaults[i], preference.isChecked());
        }
        for (int i = keys.length - 1; i >= 0; i--) { // useDefaultSound depends on soundsOn
            // Tapping in reverse toggles useDefaultSound while soundsOn is still on, so Android's
            // preference dependency has not yet disabled it. A null view is enough, because the
            // click is resolved by position.
            list.performItemClick(null, i, i);
        }
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(map);
        for (int i = 0; i < keys.length; i++) {
            // The getBoolean fallback is the default itself, so an unstored key fails just like an
            // unflipped one.
            assertEquals(keys[i], !defaults[i], stored.getBoolean(keys[i], defaults[i]));
        }
    }
}

/*
 * Shows a preference screen built from R.xml.preferences and makes one preference key public as a
 * constant.
 */
package fm.webradio.mobile.android.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import fm.webradio.mobile.android.R;

public class SettingsActivity extends PreferenceActivity {

    public static final String DISPLAY_FAVORITES_COLUMNS_KEY = "settings_display_favorites_columns";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

/*
 * Shows the app's settings: the activity hosts one preference fragment built from the preferences
 * resource. Its folder entry hands the choice to MyApplication in two steps, starting the picker
 * and then passing on the picker's answer, and its version entry opens VersionActivity.
 */
package ixririx.denpacho;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen: the preferences that the app reads, the storage folder and the version screen.
 */
public class MyPreferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first creation; after a re-creation the fragment manager restores the fragment
        // itself, and replacing again would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Request code given to the folder picker and checked again in onActivityResult, so only
         * that picker's answer is passed on.
         */
        final int FOLDER_SELECT = 2;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            findPreference("set_file_dir").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyApplication.set_file_dir_select(SettingsFragment.this, FOLDER_SELECT);
                    return true;
                }
            });
            // An entry with an intent starts that intent when clicked, so no click listener is
            // needed here.
            findPreference("set_version").setIntent(new Intent(getActivity(), VersionActivity.class));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled pick or another request code is ignored, so the stored folder stays as
            // it was.
            if (requestCode == FOLDER_SELECT && resultCode == Activity.RESULT_OK) {
                MyApplication.set_file_dir_onActivityResult(getActivity(), requestCode, resultCode, data);
            }
        }
    }
}

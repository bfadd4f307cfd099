package com.meldara.dualmemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;

/**
 * Activity that shows the application preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Checks is run on back button press
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the activity explicitly after the default back handling.
        this.finish();
    }

    /**
     * Handles android life-cycle for this activity. Sets the preferences fragment.
     * 
     * @param savedInstanceState is the bundle of saved data that is detailed
     *        for all life-cycle events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // The preferences fragment is placed in the container from the settings layout; replace
        // means only one such fragment is shown at a time.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container_settings, new MyPreferenceFragment())
                .commit();
    }

    /**
     * This inner class sets the fragment for the preferences.
     * 
     */
    public static class MyPreferenceFragment extends PreferenceFragment {

        /**
         * Sets the standard preference resource.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The toolbar is looked up in the activity layout, so R.layout.settings must contain
            // R.id.toolbar. Otherwise setTitle below fails with a null reference.
            getActivity().setContentView(R.layout.settings);
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle("Dual Memo Settings");
        }
    }

}

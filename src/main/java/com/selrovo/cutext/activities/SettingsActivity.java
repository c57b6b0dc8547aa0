/*
 * Shows the settings as headers loaded from R.xml.pref_headers, each opening one of two nested
 * fragments, and uses two panes only on extra-large screens. isValidFragment admits those two
 * fragments and the plain PreferenceFragment. A shared static listener keeps each wired image
 * preference's summary in line with its value. The image fragment also calls that listener once
 * per key at creation, so the summaries show the stored values before any change. Both fragments
 * handle the action bar's home item by starting a new SettingsActivity.
 */
package com.selrovo.cutext.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.selrovo.cutext.AppPreferenceActivity;
import com.selrovo.cutext.R;

import java.util.List;

public class SettingsActivity extends AppPreferenceActivity {
    /**
     * Returns true so each change is stored. For a ListPreference, the summary is the entry label
     * at the value's index, for example getEntries()[2] for a value at index 2, or null when the
     * value matches none of the list's values. Any other preference shows the value string as it
     * is.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdateListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary((prefIndex >= 0) ? listPreference.getEntries()[prefIndex] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three class names may be loaded as fragments; any other name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ImagePreferenceFragment.class.getName().equals(fragmentName)
                || FontPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is enabled only when the delegate supplies an action bar.
        ActionBar aBar = getDelegate().getSupportActionBar();
        if (aBar != null) {
            aBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Screen size classes run SMALL < NORMAL < LARGE < XLARGE within the mask, so only XLARGE
        // screens get two panes.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ImagePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_image);
            setHasOptionsMenu(true);
            Preference tmpPreference;
            tmpPreference = findPreference("imageRatio");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            // Reads the stored value as a string, with "" as the default, and passes it to the
            // listener to set the first summary. For a list, "" gives a null summary unless one of
            // the list's values is "".
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
            tmpPreference = findPreference("imageSize");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
            tmpPreference = findPreference("imageQuality");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
            tmpPreference = findPreference("textOnPhotoSize");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
            tmpPreference = findPreference("messageFormat");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
            tmpPreference = findPreference("photoFormat");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
            tmpPreference = findPreference("animatedGifSize");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
            tmpPreference = findPreference("dithering");
            tmpPreference.setOnPreferenceChangeListener(summaryUpdateListener);
            summaryUpdateListener.onPreferenceChange(tmpPreference, PreferenceManager.getDefaultSharedPreferences(tmpPreference.getContext()).getString(tmpPreference.getKey(), ""));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean ans = true;
            // Home starts a fresh SettingsActivity rather than returning from this fragment, and
            // the item counts as handled.
            if (id == android.R.id.home) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
            } else {
                ans = super.onOptionsItemSelected(item);
            }
            return ans;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class FontPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Unlike the image fragment, this one attaches no summary listener, so its summaries
            // are not updated from stored values.
            addPreferencesFromResource(R.xml.pref_font);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean ans = true;
            if (id == android.R.id.home) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
            } else {
                ans = super.onOptionsItemSelected(item);
            }
            return ans;
        }
    }
}

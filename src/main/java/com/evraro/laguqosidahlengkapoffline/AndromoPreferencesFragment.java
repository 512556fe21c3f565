/*
 * A support-library preference fragment whose final, empty onCreatePreferences adds no preferences
 * of its own.
 */
package com.evraro.laguqosidahlengkapoffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	// Nothing to set up here.
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}

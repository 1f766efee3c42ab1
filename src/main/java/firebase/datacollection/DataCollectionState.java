/*
 * Keeps a per-namespace on/off flag for data collection. The constructor loads it from shared
 * preferences. If no preference has been stored, it falls back to a boolean in the app manifest's
 * meta-data, and then to true. setDataCollectionEnabled changes the in-memory flag and publishes a
 * DataCollectionEvent to the EventSink only when the value actually flips.
 */
package firebase.datacollection;

import events.DataCollectionEvent;
import events.EventSink;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import changes.DataCollectionChange;

public final class DataCollectionState {

	public final Context deviceContext;

	public final SharedPreferences prefs;

	public final EventSink publisher;

	public boolean dataCollectionEnabled;

	public DataCollectionState(Context context, String namespace, EventSink publisher) {
		// Device-protected storage can be read before the user unlocks the device; the manifest
		// lookup below also runs against this context.
		deviceContext = context.createDeviceProtectedStorageContext();
		// Each namespace gets its own preferences file, so instances with different namespaces
		// hold separate flags.
		prefs = deviceContext.getSharedPreferences("com.google.firebase.common.prefs:" + namespace, Context.MODE_PRIVATE);
		this.publisher = publisher;
		// The contains check is needed because getBoolean's default of true would hide a missing
		// key and skip the manifest lookup.
		this.dataCollectionEnabled = prefs.contains("firebase_data_collection_default_enabled") ?
			   prefs.getBoolean("firebase_data_collection_default_enabled", true) : readManifestDataCollectionDefault();
	}

	/**
	 * Returns the manifest meta-data boolean for the key, or true when the package manager,
	 * application info, meta-data bundle or key is missing, or the package name cannot be found.
	 */
	public final boolean readManifestDataCollectionDefault() {
		String PREF_KEY = "firebase_data_collection_default_enabled";
		Context context = deviceContext;

		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				// Flag 128 requests the meta-data bundle; without it metaData would be null and
				// this would always return true.
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
				if (applicationInfo != null) {
					Bundle bundle = applicationInfo.metaData;
					if (bundle != null && bundle.containsKey(PREF_KEY)) {
						return applicationInfo.metaData.getBoolean(PREF_KEY);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException exception) {
			// falls back to the default below
		}

		return true;
	}

	/**
	 * Synchronized so the compare and the update happen together; a call with the current value
	 * publishes nothing.
	 */
	public synchronized void setDataCollectionEnabled(boolean enabled) {
		if (dataCollectionEnabled != enabled) {
			dataCollectionEnabled = enabled;
			publisher.publish(new DataCollectionEvent(new DataCollectionChange(enabled, false)));
		}
	}

}

/*
 * RxJava function that writes into a DataStore Preferences snapshot through Storage, with the key
 * and path fixed at construction. Mode 0 uses the string writer and every other mode the JSON
 * writer, and it returns the Single that Storage gives back.
 */
package top.ralravex.script.js;

import androidx.datastore.preferences.core.Preferences;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

public final class StorageFunction implements Function<Preferences, Single<Preferences>> {
	public final int mode;
	public final String key;
	public final String path;

	public StorageFunction(String key, String path, int mode) {
		this.mode = mode;
		this.key = key;
		this.path = path;
	}

	@Override
	public final Single<Preferences> apply(Preferences data) {
		switch (mode) {
			case 0:
				return Storage.putStringFrom(key, path, data);
			default:
				return Storage.putJsonFrom(key, path, data);
		}
	}
}

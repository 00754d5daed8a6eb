package top.ralravex.script.js;

import b0.g_2;
import i3.e_2;

public final class StorageFunction implements e_2 {
	public final int mode;
	public final String key;
	public final String path;

	public StorageFunction(String key, String path, int mode) {
		this.mode = mode;
		this.key = key;
		this.path = path;
	}

	@Override
	public final Object apply(Object data) {
		// Mode 0 stores the value as a string; every other mode stores it as JSON.
		switch (mode) {
			case 0:
				// A data value of another type throws ClassCastException here.
				return Storage.putStringFrom(key, path, (g_2) data);
			default:
				return Storage.putJsonFrom(key, path, (g_2) data);
		}
	}
}

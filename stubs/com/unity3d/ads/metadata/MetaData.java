// Stand-in for the Unity Ads SDK's metadata, which can't be had here: committed entries are kept
// in COMMITTED.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData
{
	public static final Map<String, Object> COMMITTED = new ConcurrentHashMap<>();

	private final Map<String, Object> entries = new HashMap<>();

	public MetaData(Context context)
	{
	}

	public void set(String key, Object value)
	{
		entries.put(key, value);
	}

	public void commit()
	{
		COMMITTED.putAll(entries);
	}
}

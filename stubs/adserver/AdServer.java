// Stand-in for the ad networks' servers, which can't be reached here: the host (the example or a
// test) puts an eCPM for each ad unit id or Amazon slot in ECPM, and the SDK stand-ins fill a
// request from it. Their callbacks reach the main looper, as the real SDKs deliver them.
package adserver;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServer
{
	// Ad unit id or Amazon slot -> eCPM in USD per thousand impressions
	public static final Map<String, Double> ECPM = new ConcurrentHashMap<>();

	private AdServer()
	{
	}

	// The eCPM that fills a request for this id at the given floor (a CPM; 0 for none), or null
	// when there is no fill.
	public static Double fill(String id, double floorCpm)
	{
		Double ecpm = id == null ? null : ECPM.get(id);
		return ecpm != null && ecpm >= floorCpm ? ecpm : null;
	}

	// Delivers an SDK callback on the main looper
	public static void deliver(Runnable callback)
	{
		new Handler(Looper.getMainLooper()).post(callback);
	}
}

/*
 * Stand-in for the IDE's log forwarder, which the IDE adds to the app it builds. It does nothing:
 * under Robolectric the log already goes to the console.
 */
package unnamed;

import android.content.Context;

public class LogCatBroadcaster {

	public static void start(Context context) {
	}
}

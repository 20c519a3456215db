/*
 * Service that refuses binding, because onBind returns null.
 */
package com.evvivan.u3d.plugins.nativetools.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GCMService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

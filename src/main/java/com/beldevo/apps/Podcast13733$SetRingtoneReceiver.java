/*
 * Registered by the list activity in onStart for the ringtone service's RINGTONE_SET and ERROR
 * broadcasts and unregistered in onStop; it keeps a reference to that activity.
 */
package com.beldevo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13733$SetRingtoneReceiver extends BroadcastReceiver {

	
	final Podcast13733 activity;
	
	public Podcast13733$SetRingtoneReceiver(Podcast13733 activity) {
		super();
		this.activity = activity;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
    	if("com.beldevo.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	} else if("com.beldevo.apps.SetRingtoneService.ERROR".equals(action)) {
    	}
	}

}

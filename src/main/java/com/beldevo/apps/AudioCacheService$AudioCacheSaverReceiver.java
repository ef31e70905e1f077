package com.beldevo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies results from the cache saver service. A queued load starts after any outcome of the
 * matching save, whether saved, cancelled or failed, so a failed save never blocks switching
 * files.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
        super();

        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.beldevo.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");

            if (fileName != null && fileName.equals(service.savingFileName)) {
                service.broadcastSaved(fileName);

                service.saving = false;
                // The busy name is cleared before loadCache runs, so a queued load of the same
                // name is not mistaken for a save in progress.
                service.savingFileName = "";

                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    // The queue is cleared after the call. loadCache skips a file already loading,
                    // so the queued request is dropped either way.
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }

        } else if ("com.beldevo.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");

            if (fileName != null && fileName.equals(service.savingFileName)) {
                service.broadcastCancelled(fileName);

                service.saving = false;
                service.savingFileName = "";

                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }

        } else if ("com.beldevo.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");

            if (fileName != null && fileName.equals(service.savingFileName)) {
                service.broadcastError();

                service.saving= false;
                service.savingFileName = "";

                if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                    service.loadCache(service.pendingLoadName);
                    service.pendingLoadName = "";
                }
            }

        }

    }

}

package com.beldevo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies results from the cache loader service. Broadcasts whose file name differs from the load
 * in progress are ignored, so stale or foreign results change nothing.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();

        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.beldevo.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");

            if (fileName != null && fileName.equals(service.loadingFileName)) {
                // A completed load makes this file the save target for later saves and for
                // onDestroy.
                service.pendingSaveName = fileName;
                // The loaded cache replaces the current one outright. An intent without the cache
                // extra would leave it null and throw on the next line.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.beldevo.apps.extra.AUDIO_CACHE");

                if (fileName.equals(service.pendingLoadName)) {
                    service.pendingLoadName = "";
                }

                service.cache.setListener(new LoadedCacheListener(this));

                service.broadcastLoaded(fileName);

                // The busy state is cleared last, after the LOADED broadcast is sent.
                service.loading = false;
                service.loadingFileName = "";
            }

        } else if ("com.beldevo.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");

            if (fileName != null && fileName.equals(service.loadingFileName)) {
                service.broadcastCancelled(fileName);

                service.loading = false;
                service.loadingFileName = "";
            }

        } else if ("com.beldevo.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");

            if (fileName != null && fileName.equals(service.loadingFileName)) {
                service.broadcastError();

                service.loading= false;
                service.loadingFileName = "";
            }

        }

    }

}

package com.beldevo.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps downloader broadcasts onto cache states. Broadcasts for a uri the cache does not contain
 * are ignored. The receiver is only registered by onCreate, after the service has a cache, yet a
 * cache that has been set to null would throw here.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
        super();

        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                String to = intent.getStringExtra("com.beldevo.apps.extra.TO_PATH");

                service.cache.setState(uri, CacheState.DOWNLOADING);
                service.broadcastDownloading(uri, to);
            }
        }


        // This is a separate if, not else-if, but the action strings differ, so at most one branch
        // runs.
        if ("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                String to = intent.getStringExtra("com.beldevo.apps.extra.TO_PATH");

                // The entry is marked downloaded before its state changes, so listeners that see
                // DOWNLOADED find the flag already set.
                service.cache.setDownloaded(uri, true);
                service.cache.setState(uri, CacheState.DOWNLOADED);

                boolean autoplay = intent.getBooleanExtra("com.beldevo.apps.extra.AUTOPLAY", false);

                service.broadcastDownloaded(uri, to, autoplay);
            }

        } else if ("com.beldevo.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                service.cache.setState(uri, CacheState.CANCELLED);
            }

        } else if ("com.beldevo.apps.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                service.cache.setState(uri, CacheState.ERROR);

                String error = intent.getStringExtra("com.beldevo.apps.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {
                    // The error message goes in the message extra, where the screens read it.
                    service.broadcastErrorMessage(uri, error);
                } else {
                    service.broadcastError();
                }
            }

        }

    }

}

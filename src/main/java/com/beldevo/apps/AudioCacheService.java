/*
 * Keeps an in-memory audio cache and drives separate services that download files, save the cache
 * to a file and load it back, while a background task deletes files. Results come back as
 * broadcasts to three nested receivers, which onCreate registers and onDestroy unregisters. The
 * receivers update the cache state and re-broadcast the results under this service's own actions.
 * savingFileName and loadingFileName block a repeat of an operation already in flight.
 * pendingSaveName is the file the current cache was loaded from. pendingLoadName is a load waiting
 * for a save to finish, so selectFile always saves the current cache before another file is
 * loaded.
 */
package com.beldevo.apps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore mostly by forwarding to the cache field, returning neutral values when
 * that field is null.
 */
public class AudioCacheService extends Service implements CacheStore {

    private final Handler handler = new Handler();
    /**
     * Each receiver is non-null only between its registration in onCreate and its removal in
     * onDestroy. The null checks there keep a receiver from being registered or unregistered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the file a save is running for. saveCache refuses a second save to this name, and
     * the saver receiver only reacts to broadcasts that carry it. It starts out null, and
     * equals(null) is simply false.
     */
    String savingFileName;

    /**
     * File the current cache was loaded from, set when a load finishes; empty means no file is in
     * use. selectFile and onDestroy save back to it.
     */
    String pendingSaveName = "";
    /**
     * File that selectFile wants loaded once the running save ends; empty when nothing is queued.
     */
    String pendingLoadName = "";

    /**
     * Set while a save or load runs and cleared by the receivers or by onCreate and onDestroy.
     * loadingFileName guards loads the way savingFileName guards saves.
     */
    boolean saving;
    boolean loading;
    String loadingFileName;
    /**
     * Every delegate method forwards to this store, which is why each one checks it for null. A
     * finished load replaces it with the loaded map, and onDestroy sets it to null.
     */
    CacheStore cache;
    /**
     * Only stored by setListener; it is not passed on to the cache.
     */
    CacheListener listener;

    /**
     * onCreate keeps this map unless the field is null or holds AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        super();
        this.cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are removed first, so the result of the save started below is no longer heard
     * here.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // savingFileName was just reset, so this save goes ahead even if a save to the same file
        // was running. When no file was ever loaded, pendingSaveName is empty and saveCache
        // returns without saving.
        this.saveCache(pendingSaveName);

        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // The map has already been put into the save intent above, so the saver gets the cache
        // before this field is cleared.
        this.cache = null;
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY tells the system not to recreate the
     * service after killing it when no start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.beldevo.apps.AudioCache.action.START")) {
            // Starting the service is all this action does.

        } else if (action.equals("com.beldevo.apps.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file, so a bare
            // SAVE_CACHE intent still saves somewhere.
            if (filename == null || filename.length() == 0) {
                filename = "com.beldevo.apps_cache.dat";
            }

            this.saveCache(filename);

        } else if (action.equals("com.beldevo.apps.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.beldevo.apps_cache.dat";
            }

            this.loadCache(filename);

        } else if (action.equals("com.beldevo.apps.AudioCache.action.SET_ITEM")) {
            // Not handled.

        } else if (action.equals("com.beldevo.apps.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            // Both flags default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.beldevo.apps.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.beldevo.apps.extra.AUTOPLAY", false);

            this.download(uri, overwrite, autoplay);

        } else if (action.equals("com.beldevo.apps.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");
            this.delete(uri);

        }

        return Service.START_NOT_STICKY;
    }


    /**
     * Returns early for an empty name, a null cache, or a save to the same name that is still
     * running. For example, two saveCache("a.dat") calls before SAVED arrives start only one save.
     * The cast below needs the field to hold an AudioCacheMap at run time.
     */
    final void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0
                || cache == null
                || fileName.equals(this.savingFileName)) {
            return;
        }

        Intent saveIt = new Intent(this, AudioCacheSaver.class);
        saveIt.putExtra("com.beldevo.apps.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saveIt.putExtra("com.beldevo.apps.extra.FILENAME", fileName);

        // Both fields are set before the saver starts, so the receiver can match the result
        // broadcast by file name.
        this.saving = true;
        this.savingFileName = fileName;

        this.startService(saveIt);
    }

    /**
     * Only asks the loader service to read the file. The loaded map arrives later in the LOADED
     * broadcast, where AudioCacheLoaderReceiver installs it.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0
                || cache == null
                || fileName.equals(this.loadingFileName)) {
            return;
        }

        Intent loadIt = new Intent(this, AudioCacheLoader.class);
        loadIt.putExtra("com.beldevo.apps.extra.FILENAME", fileName);

        this.loading = true;
        this.loadingFileName = fileName;

        this.startService(loadIt);

        // The queued load is now running, so it is removed from the queue.
        if (fileName.equals(this.pendingLoadName)) {
            this.pendingLoadName = "";
        }
    }


    /**
     * Selects the cache file to use. If no cache file is in use, the
     * given one is loaded at once. Otherwise the cache in use is saved
     * first and loading the given file is queued until the save is done.
     */
    public final void selectFile(final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return; // Don't set filename to an empty file name
        }


        // With no file in use there is nothing to save first, so loading starts at once.
        if (pendingSaveName == null || pendingSaveName.length() == 0) {
            this.loadCache(fileName);

        } else if (!fileName.equals(pendingSaveName)) {
            this.pendingLoadName = fileName;
            this.saveCache(pendingSaveName);

        } else {
            // The requested file is already the one in use, so any queued load of another file is
            // dropped.
            this.pendingLoadName = "";

        }
    }

    /**
     * With no cache the getters answer CacheItem.empty(), an empty string, false, -1 or
     * CacheState.NONE instead of throwing.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null
                ? cache.getItem(uri)
                : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null
                ? cache.getDirectory()
                : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressState(String uri, int progress, CacheState state) {
        if (cache != null) {
            cache.setProgressState(uri, progress, state);
        }
    }

    @Override
    public final void setState(String uri, CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true if the file is already cached and present on disk (after broadcasting
     * ALREADY_IN_CACHE), or if a download was started. It returns false for a null cache, an empty
     * uri or no network. replace=true skips the cache check, and a cached entry whose file is gone
     * falls through to a new download.
     */
    public final boolean download(final String uri, final boolean replace, final boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        String destinationPath;

        if (!replace && cache.isCached(uri)) {
            destinationPath = cache.getFilePath(uri);
            boolean fileExists = (new File(destinationPath)).exists();

            if (fileExists) {
                this.cache.setState(uri, CacheState.READY);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.beldevo.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.beldevo.apps.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.beldevo.apps.extra.TO_PATH", destinationPath);
                broadcastIntent.putExtra("com.beldevo.apps.extra.AUTOPLAY", autoplay);
                this.sendBroadcast(broadcastIntent);

                return true;
            }
        }

        if (!NetworkChecker.isAvailable(this)) {
            return false;
        }

        // The state stays QUEUED until FileDownloaderReceiver hears DOWNLOADING, DOWNLOADED,
        // CANCELLED or ERROR for this uri.
        this.cache.setState(uri, CacheState.QUEUED);

        File outputDirectory = new File(cache.getDirectory());
        // The result of mkdirs is ignored; an existing directory simply stays as it is.
        outputDirectory.mkdirs();

        // The temp path is stored as the entry's file path first, so the TO_PATH read back on the
        // next lines is that same temp path.
        destinationPath = cache.getTempPath(uri);
        cache.setFilePath(uri, destinationPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.beldevo.apps.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.beldevo.apps.extra.TO_PATH", cache.getFilePath(uri));
        downloadIntent.putExtra("com.beldevo.apps.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.beldevo.apps.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false here. The replace argument only decides
        // whether the cache check above is skipped.
        downloadIntent.putExtra("com.beldevo.apps.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.beldevo.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        this.startService(downloadIntent);

        return true;
    }

    /**
     * Only an entry in the DOWNLOADING state gets a CANCEL action sent to FileDownloader; every
     * other state does nothing. The downloader's CANCELLED broadcast then sets the state through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheState currentState = cache.getState(uri);

        if (currentState == CacheState.QUEUED) {
            // A queued download is left alone.
        } else if (currentState == CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.beldevo.apps.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class);
            cancelIntent.putExtra("com.beldevo.apps.extra.FROM_URI", uri);
            this.startService(cancelIntent);
        }

    }

    /**
     * Returns false for a null cache, an empty uri, no network or an entry that is not cached.
     * Otherwise it returns true, even when nothing is deleted because no path is recorded.
     */
    public final boolean delete(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!NetworkChecker.isAvailable(this)) {
            return false;
        }

        boolean isCached = cache.isCached(uri);
        if (!isCached) {
            return false;
        }

        String filePath = cache.getFilePath(uri);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }

        boolean exists = (new File(filePath)).exists();
        // The file is already gone, so the entry is only marked as not downloaded and READY.
        if (!exists) {
            this.cache.setDownloaded(uri, false);
            this.cache.setState(uri, CacheState.READY);
            return true;
        }

        // Deletion runs on a FileDeleteTask, and DeleteCallback holds the service, uri and path
        // for when it ends. The true result means the deletion was started, not that it has
        // finished.
        DeleteCallback deleteCallback = new DeleteCallback(this, uri, filePath);

        FileDeleteTask deleteAsync = new FileDeleteTask(deleteCallback);
        deleteAsync.execute(filePath);

        return true;
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null
                ? cache.contains(uri)
                : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null
                ? cache.isCached(uri)
                : false;
    }

    @Override
    public final int getProgress(String uri) {
        return (cache != null)
                ? cache.getProgress(uri)
                : -1;
    }

    @Override
    public final CacheState getState(String uri) {
        return (cache != null)
                ? cache.getState(uri)
                : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null)
                ? cache.getFilePath(uri)
                : "";
    }

    @Override
    public final String getFileName(String uri) {
        return (cache != null)
                ? cache.getFileName(uri)
                : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return (cache != null)
                ? cache.getTempPath(uri)
                : "";
    }

    @Override
    public void onCreate() {
        // The constructor's map normally survives. The EMPTY instance is replaced so that the
        // listener below is never attached to that shared object.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new ServiceCacheListener(this));

        // Register receivers
        IntentFilter dloaderFilter;

        if (this.downloaderReceiver == null) {
            dloaderFilter = new IntentFilter("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADED");
            dloaderFilter.addAction("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADING");
            dloaderFilter.addAction("com.beldevo.apps.FileDownloader.broadcast.CANCELLED");
            dloaderFilter.addAction("com.beldevo.apps.FileDownloader.broadcast.ERROR");
            dloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver(this);

            if (this.downloaderReceiver != null) {
                this.registerReceiver(this.downloaderReceiver, dloaderFilter);
            }
        }

        // Saver
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.beldevo.apps.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.beldevo.apps.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.beldevo.apps.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);

            if (this.saverReceiver != null) {
                this.registerReceiver(this.saverReceiver, saverFilter);
                // No save can be tracked before the receiver exists, so the save state starts
                // cleared.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        // Loader
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.beldevo.apps.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.beldevo.apps.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.beldevo.apps.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);

            if (this.loaderReceiver != null) {
                this.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loading= false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT. Android delivers an intent only to filters
     * that list all of its categories, so listeners must declare that category.
     */
    final void broadcastCancelled(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.beldevo.apps.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.beldevo.apps.extra.FILENAME", fileName);
        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(final String uri, final String path) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.beldevo.apps.AudioCache.broadcast.DOWNLOADING");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra("com.beldevo.apps.extra.FROM_URI", uri);
        progressIntent.putExtra("com.beldevo.apps.extra.TO_PATH", path);
        this.sendBroadcast(progressIntent);
    }

    final void broadcastDeleted(final String uri, final String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.beldevo.apps.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.beldevo.apps.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.beldevo.apps.extra.TO_PATH", path);
        this.sendBroadcast(deletedIntent);
    }

    final void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.beldevo.apps.AudioCache.broadcast.DOWNLOADED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("com.beldevo.apps.extra.FROM_URI", uri);
        doneIntent.putExtra("com.beldevo.apps.extra.TO_PATH", path);
        doneIntent.putExtra("com.beldevo.apps.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(doneIntent);
    }

    /**
     * The FILE extra holds the first argument. FileDownloaderReceiver passes the uri there, not a
     * path.
     */
    final void broadcastErrorMessage(final String filePath, final String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.beldevo.apps.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.beldevo.apps.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.beldevo.apps.extra.FILE", filePath);
        this.sendBroadcast(errorIntent);
    }

    /**
     * The file extra carries whatever string the caller passes.
     */
    final void broadcastFileError(final String filePath) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.beldevo.apps.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.beldevo.apps.extra.FILE", filePath);
        this.sendBroadcast(errorIntent);
    }

    /**
     * FILE is set to an empty string, so listeners read "" instead of null and cannot tell which
     * entry failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.beldevo.apps.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.beldevo.apps.extra.FILE", "");
        this.sendBroadcast(errorIntent);
    }

    /**
     * The status travels as the enum constant's name, so it can be turned back with
     * CacheState.valueOf.
     */
    final void broadcastStatusChange(final String filePath, final CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.beldevo.apps.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.beldevo.apps.extra.STATUS", status.name());
        statusIntent.putExtra("com.beldevo.apps.extra.FILE", filePath);
        this.sendBroadcast(statusIntent);
    }

    final void broadcastSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.beldevo.apps.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.beldevo.apps.extra.FILENAME", fileName);
        this.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.beldevo.apps.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.beldevo.apps.extra.FILENAME", fileName);
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns downloader broadcasts into cache states and AudioCache broadcasts. A broadcast whose
     * uri is empty or not in the cache is ignored. It reads service.cache without a null check;
     * onDestroy unregisters it before setting the cache to null.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(final AudioCacheService service) {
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


            if ("com.beldevo.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                    // The TO_PATH extra is only forwarded in the broadcast; the path recorded by
                    // download() is left as it is.
                    String to = intent.getStringExtra("com.beldevo.apps.extra.TO_PATH");

                    service.cache.setDownloaded(uri, true);
                    service.cache.setState(uri, CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.beldevo.apps.extra.AUTOPLAY", false);

                    service.broadcastDownloaded(uri, to, autoplay);
                }

            } else if ("com.beldevo.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.beldevo.apps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                    // A cancel only changes the state; no AudioCache broadcast is sent for it.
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
                        // Without a message the uri is not sent, because broadcastError leaves
                        // FILE empty.
                        service.broadcastError();
                    }
                }

            }

        }

    }

    /**
     * Only reacts to results whose file name matches savingFileName. All three outcomes clear the
     * save state and then start any queued load. A load queued by selectFile therefore goes ahead
     * even when the save failed or was cancelled.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(final AudioCacheService service) {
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
                    service.savingFileName = "";

                    if (service.pendingLoadName != null && service.pendingLoadName.length() > 0) {
                        service.loadCache(service.pendingLoadName);
                        // loadCache already clears a matching queued name. This line also clears
                        // it when loadCache returned early, for example because that file is
                        // already loading.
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

    /**
     * Only reacts to results whose file name matches loadingFileName. Only LOADED changes the
     * cache. CANCELLED and ERROR just clear the load state, so the previous map and
     * pendingSaveName stay in use.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(final AudioCacheService service) {
            super();

            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.beldevo.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.beldevo.apps.extra.FILENAME");

                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    // The loaded file becomes the one in use, so selectFile and onDestroy later
                    // save back to it. The cast needs the extra to be an AudioCacheMap.
                    service.pendingSaveName = fileName;
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.beldevo.apps.extra.AUDIO_CACHE");

                    if (fileName.equals(service.pendingLoadName)) {
                        service.pendingLoadName = "";
                    }

                    // The loaded map gets a LoadedCacheListener built from this receiver, not the
                    // ServiceCacheListener that onCreate attaches.
                    service.cache.setListener(new LoadedCacheListener(this));

                    service.broadcastLoaded(fileName);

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

}

/*
 * Loads a saved audio cache file into a new AudioCacheMap on the IntentService worker thread,
 * registers it with AudioCacheService, and reports the result as a local broadcast. Load requests
 * are handled one at a time, and each one gets a fresh cancel token. A cancel intent is handled
 * early in onStartCommand, and onDestroy also trips that token. Most result broadcasts copy the
 * extras of the request so that receivers can match them to it.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

	private static final String ACTION_CANCEL = "net.calsazo.Sourat_Al_Baqara.AudioCacheLoader.action.CANCEL";

	private static final String ACTION_LOADED = "net.calsazo.Sourat_Al_Baqara.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_ERROR = "net.calsazo.Sourat_Al_Baqara.AudioCacheLoader.broadcast.ERROR";
	private static final String ACTION_FILE_NOT_FOUND = "net.calsazo.Sourat_Al_Baqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_CANCELLED = "net.calsazo.Sourat_Al_Baqara.AudioCacheLoader.broadcast.CANCELLED";

	private static final String EXTRA_FILENAME = "net.calsazo.Sourat_Al_Baqara.extra.FILENAME";

	/**
	 * Volatile because the main thread cancels it while the worker thread reads it during
	 * cache.load.
	 */
	private volatile Cancellable cancelToken;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (cancelToken != null) {
			cancelToken.cancel();
			cancelToken = null;
		}
		super.onDestroy();
	}

	/**
	 * In AudioCacheLoader started (handles intents). Intents are requests for this 
	 * service to perform a background task (Another thread).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; IntentService queues it here as well.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// A missing or empty file name is reported as ERROR without trying a load.
		if (fileName == null || fileName.length() <= 0) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		// A new token for each request, so a cancel aimed at an earlier request does not affect
		// this one.
		cancelToken = new CancelFlag();
		try {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cache.load(this, fileName, cancelToken);
			// A load that was cancelled part way through is not registered with AudioCacheService;
			// receivers get CANCELLED with the file name instead.
			if (cancelToken.isCancelled()) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_CANCELLED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				// The cache is registered before LOADED is sent, so receivers can look it up under
				// the same file name.
				AudioCacheService.putCache(fileName, cache);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} catch (FileNotFoundException e) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_FILE_NOT_FOUND);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancelToken != null) {
					cancelToken.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

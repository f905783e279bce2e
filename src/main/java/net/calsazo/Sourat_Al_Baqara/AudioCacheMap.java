/*
 * Keeps per-track cache state in an access-ordered LinkedHashMap guarded by the object's own lock.
 * Setters go through obtain, which creates entries on demand. Getters read through get, and each
 * get also marks the entry as recently used. Evicting an entry deletes its file and tells
 * deleteListener, while status changes go to statusListener. The save and load methods write and
 * read the map with a versioned binary format, oldest entry first, so a save followed by a load
 * keeps the usage order.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: track address to CacheItem, kept in a file in the app's storage. The
 * downloaded files themselves live in one directory shared by every index. When the map grows past
 * its capacity, the least recently used entry is dropped and its file deleted. All methods may be
 * called from any thread.
 */
public class AudioCacheMap
{
    /**
     * Told after an evicted entry's file was found and a delete was tried. The deleted argument is
     * false when File.delete failed.
     */
    public interface DeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * With capacity 0, every put brings size to 1, which is more than 0, so the new entry is
     * evicted at once. EMPTY therefore never holds an entry, and the setters called on it have no
     * lasting effect.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by save and checked first by load. A file starting with any other number is
     * rejected with an IOException.
     */
    private static final int FILE_VERSION = 1;
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * The directory of the downloaded files, set by AudioCacheService when it starts.
     */
    private static volatile String directory = "";

    static void setDirectory(String path)
    {
        directory = path;
    }

    /**
     * Both listeners are read once into a local before use, so a listener replaced on another
     * thread is either called whole or not at all.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheSource.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // For example, with capacity 2, the third put makes size 3, which is more than 2,
                // so the least recently used entry is dropped. This runs inside put, under the
                // caller's lock, so the delete and deleteListener also run while the lock is held.
                boolean remove = size() > AudioCacheMap.this.capacity;
                if (remove)
                    deleteItemFile(eldest.getKey(), eldest.getValue());
                return remove;
            }
        };
    }

    private void deleteItemFile(String fromUri, CacheItem item)
    {
        // An entry with no file name deletes nothing. deleteListener is only called when the file
        // actually existed.
        if (item.fileName != null && item.fileName.length() > 0)
        {
            File file = new File(directory, item.fileName);
            if (file.exists())
            {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(fromUri, file.getPath(), deleted);
            }
        }
    }

    /**
     * Returns the entry of fromUri, making a new one if there is none.
     */
    private CacheItem obtain(String fromUri)
    {
        // On this access-ordered map, get moves the entry to the most-recent end. Reads through
        // obtain and the getters therefore count as use, while contains, which uses containsKey,
        // does not.
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            // Adding an entry may evict the least recently used one. At capacity 0, the entry just
            // created is the one evicted.
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    /**
     * The track was downloaded: it is marked saved, or its download has just finished.
     */
    public synchronized boolean isDownloaded(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return (item != null && (item.saved || item.status == CacheItem.CacheStatus.DOWNLOADED));
    }

    /**
     * The name a track's file gets in the cache directory: a name-based UUID of the address, plus
     * the address's file extension.
     */
    public String getCacheKey(String fromUri)
    {
        // The same address always gives the same name, so a track keeps its file name across runs.
        // When MimeTypeMap finds no extension, the UUID alone is used.
        String key = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return (extension != null && extension.length() > 0 ? key + "." + extension : key);
    }

    /**
     * The path of a cached file, given either a track address held in the map or the file name of
     * an entry.
     */
    public synchronized String getFilePath(String uriOrFileName)
    {
        // An argument that is not a key in the map is treated as a file name. If the resulting
        // name is null or empty, the name falls back to the cache key of the argument.
        CacheItem item = items.get(uriOrFileName);
        String name = (item != null ? item.fileName : uriOrFileName);
        if (name == null || name.length() == 0)
            name = getCacheKey(uriOrFileName);
        return new File(directory, name).getPath();
    }

    /**
     * The path a download of fromUri is written to.
     */
    public String getTempPath(String fromUri)
    {
        // This does not read the map, so it gives the same path as getFilePath for an address that
        // has no stored file name.
        return new File(directory, getCacheKey(fromUri)).getPath();
    }

    public String getDirectory()
    {
        return directory;
    }

    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // A missing address gives CacheItem.empty() instead of null and does not create an entry.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return (item != null ? item.status : CacheItem.CacheStatus.NONE);
    }

    public synchronized int getProgress(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // A value of -1 marks an address with no entry.
        return (item != null ? item.progress : -1);
    }

    /**
     * A change of status is reported to statusListener, outside the lock.
     */
    public void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(fromUri);
            // Whether the status changed is decided under the lock. The listener is then called
            // outside it, so the listener can call back into this map without holding the lock.
            changed = (item.status != status);
            item.status = status;
        }

        CacheSource.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress)
    {
        obtain(fromUri).progress = progress;
    }

    public void setProgress(String fromUri, int progress, CacheItem.CacheStatus status)
    {
        // Progress and status are set under two separate holds of the lock. Another thread can
        // briefly see the new progress with the old status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized void setSaved(String fromUri, boolean saved)
    {
        obtain(fromUri).saved = saved;
    }

    /**
     * Records the file a download of fromUri goes to; its name becomes the entry's file name.
     */
    public synchronized void setTempPath(String fromUri, String path)
    {
        // Only the last path element is kept. getFilePath joins that name to directory, so a path
        // outside directory would not resolve back to itself.
        obtain(fromUri).fileName = new File(path).getName();
    }

    /**
     * Copies the entries of other into this map; an entry of other replaces one of the same
     * address here.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The other map's snapshot is taken under that map's lock before this lock is taken, so
        // the two maps are never locked together. Entries are put in the other map's usage order,
        // and each put may evict an entry here and delete its file.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Copies of the entries, least recently used first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        // Iterating entrySet does not change the access order. Each CacheItem is copied, so later
        // changes to this map do not reach the list.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem source = entry.getValue();
            CacheItem item = new CacheItem();
            item.status = source.status;
            item.fileName = source.fileName;
            item.progress = source.progress;
            item.saved = source.saved;
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), item));
        }
        return entries;
    }

    /**
     * Reads the index file fileName from the app's files into this map. Stops early when cancel is
     * cancelled. A missing file throws FileNotFoundException.
     */
    public void load(Context context, String fileName, Cancellable cancel) throws IOException
    {
        // openFileInput throws FileNotFoundException when there is no such file in the app's
        // files.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown cache file version: " + fileName);

            int count = in.readInt();
            // Entries are put in file order, which save writes oldest first, so the usage order is
            // rebuilt. If the file holds more entries than capacity, the earliest ones are evicted
            // as the later ones arrive, and their files are deleted.
            for (int i = 0; i < count && !cancel.isCancelled(); i++)
            {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                // A status name that CacheStatus does not know makes valueOf throw
                // IllegalArgumentException, which is not an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                // save writes a null file name as an empty string. deleteItemFile and getFilePath
                // both treat an empty name as no file.
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.saved = in.readBoolean();

                // The lock is taken for each entry in turn, so other threads can use the map
                // during a long load.
                synchronized (this)
                {
                    items.put(fromUri, item);
                }
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes this map to the index file fileName in the app's files. The data goes to a temporary
     * file first, which replaces the index only when complete and not cancelled. A download that
     * was running is stored as QUEUED, since it does not outlive the process.
     */
    public void save(Context context, String fileName, Cancellable cancel) throws IOException
    {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        File tempFile = context.getFileStreamPath(fileName + TEMP_SUFFIX);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName + TEMP_SUFFIX, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(FILE_VERSION);
            // The full count is written even if the loop stops early. A cancelled file is deleted
            // below and never becomes the index, so the mismatch is never read.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                if (cancel.isCancelled())
                    break;

                CacheItem item = entry.getValue();
                CacheItem.CacheStatus status = (item.status == CacheItem.CacheStatus.DOWNLOADING ? CacheItem.CacheStatus.QUEUED : item.status);
                out.writeUTF(entry.getKey());
                out.writeUTF(status.name());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeInt(item.progress);
                out.writeBoolean(item.saved);
            }
        }
        finally
        {
            out.close();
        }

        // Cancellation is checked again after close, which catches a cancel that arrived during
        // the last entries. A failed rename leaves the temporary file in place.
        if (cancel.isCancelled())
            tempFile.delete();
        else
        if (!tempFile.renameTo(context.getFileStreamPath(fileName)))
            throw new IOException("Unable to write " + fileName);
    }
}

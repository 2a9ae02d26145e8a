/*
 * Keeps downloaded files on disk under rootPath, keyed by name, together with their HTTP headers.
 * Each file's path is rootPath plus Utils.createHash of the name. An LRU map from names to
 * descriptors is sized by file length, so evicting an entry deletes its file once the total passes
 * maxSize. The map is saved to a ".entries" metadata file and loaded lazily on the first get, put
 * or remove, and each change rewrites the whole file. put copies an InputStream either through an
 * AtomicFile or by appending to a partial file, and reports percentage progress as it goes.
 */
package si.garratia.inuit.android.io;

import android.support.v4.util.AtomicFile;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import si.garratia.inuit.android.ui.Utils;
import si.garratia.inuit.android.util.Descriptor;
import si.garratia.inuit.android.util.DescriptorBuilder;

public class FileStorage {
    public static final boolean DEBUG = true;

    private static final String LOG_TAG = "FileStorage";

    /**
     * Bytes copied per read in put.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * The first percentage that a progress report must exceed.
     */
    private static final int DEFAULT_PROGRESS_TICK = 1;

    private File rootPath;

    private boolean initialized = false;
    private File metadataFile;

    /**
     * Maps names to descriptors, least recently used first; writeMetadata saves its contents.
     */
    private LruCache<String, Descriptor<File>> files;

    /**
     * Creates a new file storage in rootPath with maxSize
     */
    public FileStorage(File rootPath, int maxSize) {
        if (DEBUG) {
            Log.d(LOG_TAG, "Created file storage on " + rootPath + " maxSize: " + (maxSize / 1024) + "KB");
        }

        this.rootPath = rootPath;
        files = new FileLRU(maxSize);
        boolean exists = rootPath.exists();
        // The directory itself is created later by ensurePathToExists, on the first write.
        if (exists && !rootPath.isDirectory()) {
            throw new IllegalStateException("Root path needs to be a directory. Path: " + rootPath);
        }

        metadataFile = new File(rootPath, ".entries");
    }

    /**
     * Removes a file from file storage
     *
     * @param name
     * @return true if file no longer exists after calling this method, otherwise false
     */
    public synchronized boolean remove(String name) {
        try {
            // Metadata must be loaded first; otherwise a file on disk would be missing from the
            // map and treated as absent.
            checkInitialized();
        } catch (IOException e) {
            Log.d(LOG_TAG, "Failed to load metadata");
            return false;
        }
        Descriptor<File> f = files.get(name);
        boolean result;
        // A name that is unknown, or whose file is gone, counts as removed.
        if (f == null || !f.getValue().exists()) {
            result = true;
        } else {
            if (f.getValue().delete()) {
                files.remove(name);
                try {
                    // A failed metadata write is only logged, and the result stays true.
                    writeMetadata();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Failed to write metadata");
                }
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }


    public Descriptor<File> put(String name, Descriptor<InputStream> value) throws IOException {
        return put(name, value, true, null);
    }

    /**
     * Stores a descriptor into file, based on the name
     *
     * @param name        Path to the file, acting as the key for store
     * @param value       Value to store, including headers
     * @param atomicFiles True if atomic behaviour should be present
     * @return stored descriptor for file
     * @throws IOException If anything goes wrong
     */
    public Descriptor<File> put(String name, Descriptor<InputStream> value, boolean atomicFiles, FileProgressListener progressListener) throws IOException {
        checkInitialized();
        File target = getFileForName(name);

        ensurePathToExists(target);

        // This is 0 when no file exists yet; for an append it is the point where the resume
        // starts.
        long existingFileLength = target.length();

        InputStream in = value.getValue();

        DescriptorBuilder<File> builder = new DescriptorBuilder<File>(target);
        builder.addHeaders(value);

        // In atomic mode this descriptor is the one returned; in append mode it is replaced after
        // the copy.
        Descriptor<File> tempRet = builder.build();

        boolean success = false;
        AtomicFile atomicFile = null;
        FileOutputStream fos = null;
        try {
            if (atomicFiles) {
                atomicFile = new AtomicFile(target);
                // In atomic mode the old file stays intact until finishWrite commits the new
                // content.
                fos = atomicFile.startWrite();
            } else {
                fos = new FileOutputStream(target, true);
                // Appended files are registered before writing so partial downloads can be resumed
                addToMetadata(name, tempRet);
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int tick = DEFAULT_PROGRESS_TICK;
            String lengthHeader = value.getHeader("Content-Length");
            long contentLength = 0;
            if (lengthHeader != null) {
                contentLength = Integer.parseInt(lengthHeader);
            }

            // The percentage counts bytes already on disk: 400 existing bytes and a Content-Length
            // of 600 give a total of 1000.
            contentLength += existingFileLength;

            long readBytes = existingFileLength;
            int count = in.read(buffer);
            while (count >= 0) {
                fos.write(buffer, 0, count);
                if (progressListener != null) {
                    readBytes += count;
                    float progress = (float) readBytes / contentLength * 100;
                    // There is at most one report per read, and tick rises by one each time. A
                    // read that brings readBytes to 500 of 1000 reports 50.0 and sets tick to 2,
                    // so the next read above 2 percent reports again.
                    if (progress > tick) {
                        tick++;
                        progressListener.onProgress(progress);
                    }
                }
                count = in.read(buffer);
            }

            if (atomicFiles) {
                addToMetadata(name, tempRet);
            } else {
                // A fresh descriptor object makes FileLRU measure its size again. Sizes are cached
                // by identity, and the earlier entry was sized at the partial length.
                DescriptorBuilder<File> finalBuilder = new DescriptorBuilder<File>(target);
                finalBuilder.addHeaders(value);
                tempRet = finalBuilder.build();
                addToMetadata(name, tempRet);
            }
            Log.d(LOG_TAG, "Successfully saved " + name + " to " + target);

            success = true;
        } finally {
            if (atomicFile != null) {
                synchronized (this) {
                    if (success) {
                        // Commits the written data to target; failWrite discards it and leaves the
                        // earlier file in place.
                        atomicFile.finishWrite(fos);
                    } else {
                        atomicFile.failWrite(fos);
                    }
                }
            }
            if (fos != null) {
                fos.close();
            }
        }

        return tempRet;
    }

    private synchronized void addToMetadata(String name, Descriptor<File> file) throws IOException {
        boolean mSuccess = false;
        // Replacing the entry may evict older ones, and eviction deletes their files.
        Descriptor<File> old = files.put(name, file);
        try {
            writeMetadata();
            mSuccess = true;
        } finally {
            // On a failed write the map goes back to the previous entry, or drops the name, and
            // the exception still propagates.
            if (!mSuccess) {

                if (old == null) {
                    files.remove(name);
                } else {
                    files.put(name, old);
                }
            }
        }
    }

    private synchronized void writeMetadata() throws IOException {
        ensurePathToExists(metadataFile);
        // AtomicFile means a write that stops midway leaves the previous metadata readable.
        AtomicFile atomicFile = new AtomicFile(metadataFile);
        boolean success = false;
        FileOutputStream fos = atomicFile.startWrite();
        try {
            DataOutputStream dos = new DataOutputStream(fos);
            // The snapshot is ordered from least to most recently used, so reading the entries
            // back in file order restores the same recency.
            Map<String, Descriptor<File>> snapshot = files.snapshot();
            // Format: the entry count, then for each entry the name as UTF, the header count, and
            // each key and value as UTF.
            dos.writeInt(snapshot.size());
            for (Map.Entry<String, Descriptor<File>> entry : snapshot.entrySet()) {
                write(entry.getKey(), dos, entry.getValue());
            }
            success = true;
            // files.size() is the sum of file lengths, so dividing by 1024 gives KB.
            Log.d(LOG_TAG, "Successfully saved metadata for " + snapshot.size() + " entries. Total size: " + (files.size() / 1024) + "KB");
        } finally {
            if (success) {
                atomicFile.finishWrite(fos);
            } else {
                atomicFile.failWrite(fos);
                Log.w(LOG_TAG, "Failed to write metadata");
            }
        }
    }

    private synchronized void loadMetadata() throws IOException {
        if (DEBUG) {
            Log.d(LOG_TAG, "Loading cache metadata");
        }
        files.evictAll();
        if (metadataFile.exists()) {
            DataInputStream fin = new DataInputStream(new FileInputStream(metadataFile));
            try {
                int entryCount = fin.readInt();
                for (int i = 0; i < entryCount; i++) {
                    String name = fin.readUTF();
                    Descriptor<File> descriptor = read(name, fin);
                    // Entries whose file no longer exists on disk are dropped.
                    if (descriptor.getValue().exists()) {
                        files.put(name, descriptor);
                    }
                }
                Log.d(LOG_TAG, "Successfully loaded metadata for " + entryCount + " entries. Total size: " + (files.size() / 1024) + "KB");
            } finally {
                fin.close();
            }
        }
    }

    private Descriptor<File> read(String name, DataInputStream fin) throws IOException {
        // The path is recomputed from the name rather than read from the file.
        DescriptorBuilder<File> builder = new DescriptorBuilder<File>(getFileForName(name));
        int headerCount = fin.readInt();
        for (int i = 0; i < headerCount; i++) {
            String key = fin.readUTF();
            String value = fin.readUTF();
            builder.addHeader(key, value);
        }
        return builder.build();
    }

    private void write(String name, DataOutputStream dos, Descriptor<File> desc) throws IOException {
        dos.writeUTF(name);
        Map<String, String> headers = desc.getHeaders();
        dos.writeInt(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            dos.writeUTF(entry.getKey());
            dos.writeUTF(entry.getValue());
        }
    }

    /**
     * initialized is set only after a successful load, so the next call retries a failed load.
     */
    private synchronized void checkInitialized() throws IOException {
        if (!initialized) {
            loadMetadata();
            initialized = true;
        }
    }

    private void ensurePathToExists(File f) throws IOException {
        File parent = f.getParentFile();
        // Throws when the parent directory is missing and cannot be created.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create path to " + f);
        }
    }

    /**
     * Retrieves a local file as a descriptor
     *
     * @param name Path to the file
     * @return Descriptor to requested file or null if files doesn't  exists in store (or in memory)
     * @throws IOException If there is an IO exception while loading metadata
     */
    public synchronized Descriptor<File> get(String name) throws IOException {
        checkInitialized();
        // Returns null for unknown names, because FileLRU.create returns the LruCache default.
        return files.get(name);
    }

    protected File getFileForName(String name) {
        // All files share one flat directory under rootPath.
        return new File(rootPath, Utils.createHash(name));
    }

    private static class FileLRU extends LruCache<String, Descriptor<File>> {

        /**
         * Sizes are cached per descriptor object, so an entry keeps the size it had when added;
         * LruCache needs sizeOf to stay constant for an entry.
         */
        private final Map<Descriptor<File>, Integer> sizes = new IdentityHashMap<Descriptor<File>, Integer>();

        public FileLRU(long maxSize) {
            // maxSize is narrowed to int.
            super((int) maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Descriptor<File> oldValue, Descriptor<File> newValue) {
            // Only eviction deletes the file here. A replacement for the same name points to the
            // same path, and FileStorage.remove deletes the file before it removes the entry.
            if (evicted) {
                File file = oldValue.getValue();
                if (DEBUG) {
                    Log.d(LOG_TAG, "Deleting cache. Key " + key + ", file:" + file + ", exists: " + file.exists());
                }
                if (!file.delete()) {
                    Log.w(LOG_TAG, "Could not delete. Key " + key + ", file:" + file);

                    // If the delete fails, the file is marked for deletion when the process exits.
                    file.deleteOnExit();
                }
            }
            // Putting the same object back keeps its cached size.
            if (oldValue != newValue) {
                sizes.remove(oldValue);
            }
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(String key, Descriptor<File> value) {

            File file = value.getValue();
            Integer size = sizes.get(value);
            if (size == null) {
                // The size is counted in bytes, so a 2048 byte file counts 2048 toward maxSize.
                size = (int) file.length();
                sizes.put(value, size);
            }
            return size;
        }

        @Override
        protected Descriptor<File> create(String key) {
            Log.d(LOG_TAG, "Not in cache: " + key);
            // Returns null, so a miss is not filled in.
            return super.create(key);
        }
    }

}

package com.drabelix.reader.internal.cache;

import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ACache is a lightweight cache helper for Android.
 *
 * <p>Stores string data on disk with optional per-entry expiration times
 * and LRU-style eviction by last-modified timestamp when size/count limits
 * are exceeded.</p>
 *
 * <p>Usage:</p>
 * <pre>{@code
 * ACache cache = ACache.get(context);
 * cache.put("key", "value");
 * String value = cache.getAsString("key");
 * }</pre>
 */
public class ACache {
    /**
     * Instances are keyed by absolute cache path plus "_" + process id, so each process gets its
     * own instance per directory.
     */
    private static Map<String, ACache> instances = new HashMap<String, ACache>();
    private DiskCache diskCache;

    /**
     * Get the default ACache instance for the given context.
     *
     * @param context the context
     * @return the ACache instance
     */
    public static ACache get(Context context) {
        return get(context, "ACache");
    }

    /**
     * Get an ACache instance with a custom cache name.
     *
     * @param context   the context
     * @param cacheName the name of the cache directory
     * @return the ACache instance
     */
    public static ACache get(Context context, String cacheName) {
        File f = new File(AudioCacheDir.getCacheDir(context), cacheName);
        // 50 * 1000 * 1000 = 50,000,000 bytes. Count is effectively unbounded, so only size
        // triggers eviction for these instances.
        return get(f, 50 * 1000 * 1000, Integer.MAX_VALUE);
    }

    /**
     * Get an ACache instance with explicit directory, size, and count limits.
     *
     * @param cacheDir the directory for cache storage
     * @param max_size max total size in bytes
     * @param max_count max number of entries
     * @return the ACache instance
     */
    public static ACache get(File cacheDir, long max_size, int max_count) {
        // Lookup key must match the key stored below. File's string form is its path, so
        // getAbsoluteFile() + suffix gives the same text as getAbsolutePath() + suffix.
        ACache manager = instances.get(cacheDir.getAbsoluteFile() + processSuffix());
        if (manager == null) {
            manager = new ACache(cacheDir, max_size, max_count);
            instances.put(cacheDir.getAbsolutePath() + processSuffix(), manager);
        }
        return manager;
    }

    private static String processSuffix() {
        return "_" + Process.myPid();
    }

    private ACache(File cacheDir, long max_size, int max_count) {
        // Fails with RuntimeException when the directory is missing and cannot be created.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + cacheDir.getAbsolutePath());
        }
        this.diskCache = new DiskCache(cacheDir, max_size, max_count);
    }

    /**
     * Store a string value under the given key.
     *
     * @param key   the cache key
     * @param value the string value
     */
    public void put(String key, String value) {
        // The value is written as given. No expiry header is added here, so any expiry prefix must
        // already be part of the value.
        diskCache.remove(key);
        File file = diskCache.fileFor(key);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file), 1024);
            out.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Accounting runs in finally, so it happens even when the write failed. It then
            // measures whatever length the file has on disk.
            diskCache.putFile(file);
        }
    }

    /**
     * Retrieve a string value for the given key, or null if not found or expired.
     *
     * @param key the cache key
     * @return the cached string, or null
     */
    public String getAsString(String key) {
        // Reading counts as a use: the timestamp moves to now, so eviction treats this entry as
        // recently used.
        File file = diskCache.touchFile(key);
        if (!file.exists()) {
            return null;
        }
        boolean removeFile = false;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            char[] buffer = new char[1024];
            int read;
            StringBuilder stringBuilder = new StringBuilder("");
            // Characters are read in blocks, so line terminators are kept as stored.
            while ((read = in.read(buffer)) != -1) {
                stringBuilder.append(buffer, 0, read);
            }
            // Expiry is checked on the whole text before the header is stripped. Text without a
            // valid header never expires.
            if (!CacheExpiry.isExpired(stringBuilder.toString())) {
                return CacheExpiry.extractValue(stringBuilder.toString());
            } else {
                removeFile = true;
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Deletion happens only after the reader is closed.
            if (removeFile) {
                remove(key);
            }
        }
    }

    /**
     * Remove an entry from the cache.
     *
     * @param key the cache key
     * @return true if the file was deleted
     */
    public boolean remove(String key) {
        return diskCache.remove(key);
    }

    /**
     * Internal utility to parse TTL headers embedded in cached values.
     *
     * <p>Cached entries may be prefixed with a header of the form
     * {@code <13-digit save time>-<seconds to live> value}. This helper
     * provides the methods to detect expiry and strip the header.</p>
     */
    private static class CacheExpiry {
        /**
         * Header offsets are byte offsets in the platform charset. The header is ASCII digits, '-'
         * and ' ', so they match the char offsets used in extractValue.
         */
        private static boolean isExpired(String str) {
            return isExpired(str.getBytes());
        }
        private static boolean isExpired(byte[] data) {
            String[] timeAndVal = splitHeader(data);
            if (null != timeAndVal && timeAndVal.length == 2) {
                String timeStr = timeAndVal[0];
                while (timeStr.startsWith("0"))
                    timeStr = timeStr.substring(1, timeStr.length());
                // Save time is epoch milliseconds and TTL is seconds. For "1400000000000-60 v" the
                // entry expires once now > 1400000060000. Text with non-digit characters in
                // either field is not treated as a header.
                long timeMills = Long.valueOf(timeStr);
                long expired = Long.valueOf(timeAndVal[1]) * 1000;
                return System.currentTimeMillis() > timeMills + expired;
            }
            return false;
        }
        private static String extractValue(String str) {
            if(str != null && hasExpiryHeader(str.getBytes())){
                str = str.substring(str.indexOf(' ')+1,str.length());
            }
            return str;
        }
        private static boolean hasExpiryHeader(byte[] data) {
            // Header rule: more than 15 bytes, '-' at index 13, and the first space after index
            // 14, so the TTL has at least one digit. "0000000000000-5 x" is 17 bytes with the
            // space at 15. A missing space gives -1 and fails the test. Both fields must be digits.
            return null != data && data.length > (15) && data[13] == '-' && indexOf(data, ' ') > 14
                    && allDigits(data, 0, 13) && allDigits(data, 14, indexOf(data, ' '));
        }
        private static boolean allDigits(byte[] data, int from, int to) {
            for (int i = from; i < to; ++i) {
                if (data[i] < '0' || data[i] > '9') {
                    return false;
                }
            }
            return true;
        }
        private static String[] splitHeader(byte[] data) {
            if (!hasExpiryHeader(data)) {
                return null;
            } else {
                String[] split = new String[2];

                int x = indexOf(data, ' ');

                split[0] = new String(copyRange(data, 0, 13));
                // TTL is bytes 14 up to, but not including, the first space.
                split[1] = new String(copyRange(data, 14, x));
                return split;
            }
        }
        private static int indexOf(byte[] data, char c) {
            for (int i = 0; i < data.length; ++i) {
                if (data[i] == c) {
                    return i;
                }
            }

            return -1;
        }

        private static byte[] copyRange(byte[] original, int from, int to) {
            int newLength = to - from;
            if (newLength < 0) {
                throw new IllegalArgumentException(from + " > " + to);
            } else {
                byte[] copy = new byte[newLength];
                // Math.min clamps the copy to the source. A range past the end yields trailing
                // zero bytes instead of throwing.
                System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
                return copy;
            }
        }
    }
    /**
     * Disk-backed cache implementation with size and count-based eviction.
     *
     * <p>Tracks total size and file count using atomic counters and evicts
     * the oldest files when limits are reached.</p>
     */
    public class DiskCache {
        /**
         * Access times drive eviction. Iterating this synchronized map must hold its lock, as
         * evictOldest does.
         */
        private final Map<File, Long> fileTimestamps = Collections.synchronizedMap(new HashMap<File, Long>());

        protected File cacheDir;
        private final AtomicLong currentSize;
        private final int maxCount;
        private final long maxSize;
        private final AtomicInteger currentCount;

        private DiskCache(File cacheDir, long maxSize, int maxCount) {
            this.cacheDir = cacheDir;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            this.currentSize = new AtomicLong();
            this.currentCount = new AtomicInteger();

            // The scan runs on a background thread. Counters stay at zero until it finishes and
            // are then overwritten with the scanned totals.
            scanExistingFiles();
        }

        private void scanExistingFiles() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int size=0;
                    int count=0;
                    File[] files = cacheDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            size+=sizeOf(file);
                            count++;
                            // Files from earlier runs are seeded with their disk time so they can
                            // be evicted like new ones.
                            fileTimestamps.put(file,file.lastModified());
                        }
                        currentSize.set(size);
                        currentCount.set(count);
                    }
                }
            }).start();
        }

        private void putFile(File file) {
            int count = this.currentCount.get();
            // Evict until one more entry fits under maxCount. Each pass frees one file and one
            // count.
            while(count+1>maxCount){
                long removeSize = evictOldest();
                this.currentSize.addAndGet(-removeSize);
                count = this.currentCount.addAndGet(-1);
            }
            currentCount.addAndGet(1);

            long size = sizeOf(file);
            long sizeCache = currentSize.get();
            // Evict oldest files until the new file's size fits under maxSize or nothing is left.
            while(sizeCache + size > maxSize && !fileTimestamps.isEmpty()) {
                long sizeFileRemoved = evictOldest();
                sizeCache = currentSize.addAndGet(-sizeFileRemoved);
            }
            currentSize.addAndGet(size);

            long newTimestamp = System.currentTimeMillis();
            // Disk time and map time are set to the same value. Eviction reads only the map.
            file.setLastModified(newTimestamp);
            fileTimestamps.put(file, newTimestamp);
        }
        private File touchFile(String key) {
            File file = fileFor(key);
            long currentTime = System.currentTimeMillis();
            if (file.exists()) {
                file.setLastModified(currentTime);
                fileTimestamps.put(file, currentTime);
            }
            return file;
        }

        private File fileFor(String key) {
            // File name is the decimal hashCode, possibly negative, such as "-12345". Keys with
            // equal hashCode share one file.
            String filename = key.hashCode() + "";
            return new File(cacheDir, filename);
        }
        private boolean remove(String key) {
            // Returns false when no file exists for the key.
            File file = fileFor(key);
            long size = sizeOf(file);
            if (!file.delete()) {
                return false;
            }
            fileTimestamps.remove(file);
            currentSize.addAndGet(-size);
            currentCount.addAndGet(-1);
            return true;
        }

        /**
         * Returns bytes freed, or 0 when nothing is tracked. Size is read before deletion because
         * length() of a deleted file is 0.
         */
        private long evictOldest() {
            long ret = 0;
            File oldestFile = null;
            if (fileTimestamps.isEmpty()) {
                return ret;
            }
            Set<Map.Entry<File, Long>> entries = fileTimestamps.entrySet();
            synchronized (fileTimestamps) {
                Long oldestFileValue = null;
                for (Map.Entry<File, Long> entry : entries) {
                    Long fileAddingTime = null;
                    if (oldestFile == null) {
                        oldestFile = entry.getKey();
                        oldestFileValue = entry.getValue();
                    }
                    else if ((fileAddingTime = entry.getValue()) < oldestFileValue){
                        oldestFileValue = fileAddingTime;
                        oldestFile = entry.getKey();
                    }
                }
            }
            ret = sizeOf(oldestFile);
            // The map entry is dropped only when deletion succeeds.
            if (oldestFile.delete()) {
                fileTimestamps.remove(oldestFile);
            }
            return ret;
        }

        private long sizeOf(File file) {
            return file.length();
        }
    }
}

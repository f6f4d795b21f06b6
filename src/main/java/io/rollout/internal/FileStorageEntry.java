/*
 * Persists a single value in a file using Java object streams. A serializer converts between the
 * value and the object that is written. Read, write and remove each lock on the file's interned
 * absolute-path string, so every instance that points at the same path in one JVM is serialized
 * against the others. Errors never propagate: read failures return null, write failures are logged
 * and leave nothing written, and a failed delete only logs a warning.
 */
package io.rollout.internal;

import io.rollout.io.StorageEntry;
import io.rollout.io.StorageEntrySerializer;
import io.rollout.logging.Logging;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Storage entry based on {@link File}
 * Internally uses java serialization for content serialization.
 */
public final class FileStorageEntry<T> implements StorageEntry<T> {

    private final File file;
    private final StorageEntrySerializer<T> serializer;

    public FileStorageEntry(File file, StorageEntrySerializer<T> serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public final boolean exists() {
        return file.exists();
    }

    @Nullable
    @Override
    public final T read() {
        // Interning maps equal paths to one String object, so it can serve as a lock shared by
        // every instance for that file.
        synchronized (file.getAbsolutePath().intern()) {
            T result = null;
            if (!file.exists()) {
                Logging.getLogger().debug(MessageFormat.format("{0} doesn't exist; skipping read", file.getAbsolutePath()));
                return result;
            }
            FileInputStream in = null;
            ObjectInputStream is = null;
            try {
                in = new FileInputStream(file);
                is = new ObjectInputStream(in);
                // Reads exactly one object. Any failure, including a missing class or corrupt
                // content, is logged at debug level and leaves the result null.
                result = serializer.deserialize(is.readObject());
            } catch (Exception e) {
                Logging.getLogger().debug("error while reading object", e);
            } finally {
                closeQuietly(is);
                closeQuietly(in);
            }
            return result;
        }
    }

    @Override
    public final void write(@Nonnull T obj) {
        synchronized (file.getAbsolutePath().intern()) {
            FileOutputStream out = null;
            ObjectOutputStream os = null;
            try {
                File parentDir = file.getParentFile();
                // Missing parent directories are created first. If that fails, the IOException is
                // caught below, logged, and the file is not opened.
                if (!parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        throw new IOException(MessageFormat.format("Directory {0} cannot be created", parentDir));
                    }
                }
                out = new FileOutputStream(file);
                os = new ObjectOutputStream(out);
                os.writeObject(serializer.serialize(obj));
            } catch (Exception e) {
                Logging.getLogger().debug("error while writing object", e);
            } finally {
                closeQuietly(out);
                closeQuietly(os);
            }
        }
    }

    @Override
    public final void remove() {
        synchronized (file.getAbsolutePath().intern()) {
            // Removing a file that does not exist does nothing, and a failed delete is only
            // logged, so callers cannot detect it.
            if (file.exists()) {
                if (!file.delete()) {
                    Logging.getLogger().warn(MessageFormat.format("failed to delete file {0}", file));
                }
            }
        }
    }

    /**
     * Accepts null for streams that were never opened and logs any close failure instead of
     * throwing it.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logging.getLogger().warn("failed to close stream", e);
            }
        }
    }
}

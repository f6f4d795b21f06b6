package io.rollout.io;

import io.rollout.internal.FileStorageEntry;

import java.io.File;

/**
 * Makes storage entries as files in one directory, each file named after its entry.
 */
public class FileStorageEntryFactory {
    private final File directory;

    public FileStorageEntryFactory(File directory) {
        this.directory = directory;
    }

    public <T> StorageEntry<T> createEntry(String name, StorageEntrySerializer<T> serializer) {
        // The same name in the same directory gives the same file, so entries made with one name
        // share it.
        return new FileStorageEntry<>(new File(directory, name), serializer);
    }
}

package com.storage.core;

/**
 * Options of {@link PersistentStorage}.
 */
public class StorageOption {

    /** Name of the preferences file that holds the values. */
    public String name = "persistent_storage";
}

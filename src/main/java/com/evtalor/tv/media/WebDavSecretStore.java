/*
 * A string key-value contract for reading, storing and deleting WebDAV secrets by key.
 */
package com.evtalor.tv.media;

public interface WebDavSecretStore {
    String get(String key);
    void put(String key, String value);
    void delete(String key);
}

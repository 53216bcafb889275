/*
 * Loads key-value settings from the zconf.properties asset into a map on first request and serves
 * them to the rest of the app, for example CONTENT_URI, PACKAGE_NAME_TO_MONITOR and
 * APP_MONITOR_INTERVAL.
 */
package com.bravaro.dev.installer.android;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * This class loads all properties from a configuration file and manages
 * the values which would be used by the app installer.
 * May use a singleton to get all information
 *
 */

public class Configuration {

    public static Configuration configuration = null;

    private HashMap<String, String> keyMaps;

    private Configuration() {
        keyMaps = new HashMap<>();
    }

    private void loadConfiguration(Context context) throws IOException {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream in = assetManager.open("zconf.properties");
        Properties properties = new Properties();
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // Properties exposes its keys as Object, but keys loaded from a stream are always Strings,
        // so the cast holds.
        Set<String> keys = (Set<String>) (Set) properties.keySet();

        for(String key : keys) {
            keyMaps.put(key, properties.getProperty(key));
        }
    }

    /**
     * Synchronized so that first calls from the main thread and the monitor's executor thread
     * build only one instance; an IOException while reading the asset becomes an unchecked
     * RuntimeException.
     */
    public synchronized static Configuration getConfiguration(Context context) {
        if(configuration == null) {
            configuration = new Configuration();
            try {
                configuration.loadConfiguration(context);
            } catch (IOException e) {
                throw new RuntimeException("Unable to load configuration file");
            }
        }
        return configuration;
    }

    /**
     * Returns null for a key absent from the file.
     */
    public String get(String key) {
        return keyMaps.get(key);
    }
}

/*
 * Holds client connection and identity settings as package-visible fields that other code reads
 * and writes directly. The constructor sets defaults for the flags, a retry count of 3 and the
 * timeouts. The string fields, properties and handler stay null until assigned.
 */
package com.lorrofen.checkout;

import java.util.Hashtable;

/**
 * This class holds the client configuration.
 */
final class ClientSettings {

    // Settings
    boolean    secure;
    boolean    debug;
    boolean    keepAlive;
    boolean    retry;
    boolean    cacheEnabled;
    int        maxRetries;
    int        connectTimeout;
    int        readTimeout;
    int        writeTimeout;
    int        pollTimeout;
    Hashtable  properties;
    String host;
    String apiKey;
    String endpoint;
    String proxyHost;
    String proxyUser;
    String certificate;
    String keystore;
    String truststore;
    String alias;
    String locale;
    String region;
    String language;
    String environment;
    String version;
    String label;
    String description;
    String name;
    String authMode;
    StringChecker handler;


    // Constructor
    ClientSettings()
    {
        secure = true;
        debug = false;
        keepAlive = true;
        retry = true;
        cacheEnabled = true;
        maxRetries = 3;
        // All four timeouts default to 30000, which is 30 seconds if they are read as
        // milliseconds.
        connectTimeout = 30000;
        readTimeout = 30000;
        writeTimeout = 30000;
        pollTimeout = 30000;
        // authMode is the only string field with a default.
        authMode = "none";
    }

}

/*
 * Stand-in for the framework's credential store, read from the properties file that the system
 * property itom.credentials.file names (there are no built-in credentials). A device names its
 * credential with "device.<device>=<credential>", and a credential's fields are
 * "credential.<credential>.<field>=<value>": port, protocol, authType, model, userName and
 * password or apiKey and apiValue, timeout. port and timeout are given as Integer.
 */
package com.adventnet.me.itom.framework.credential;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CredentialManager {

    public static final String FILE_PROPERTY = "itom.credentials.file";
    private static final CredentialManager INSTANCE = new CredentialManager();

    public static CredentialManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the device has no credential.
     */
    public Map<String, Object> getRESTAPICredentialDetailsForDevice(String device) throws IOException {
        String name = load().getProperty("device." + device);
        return name != null ? getRESTAPICredentialDetails(name) : null;
    }

    /**
     * Returns an empty map when no credential has this name.
     */
    public Map<String, Object> getRESTAPICredentialDetails(String name) throws IOException {
        Properties properties = load();
        String prefix = "credential." + name + ".";
        Map<String, Object> details = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String field = key.substring(prefix.length());
                String value = properties.getProperty(key).trim();
                details.put(field, "port".equals(field) || "timeout".equals(field) ? (Object) Integer.valueOf(value) : value);
            }
        }
        return details;
    }

    /**
     * Read on each call, so a changed file is seen at once.
     */
    private Properties load() throws IOException {
        Properties properties = new Properties();
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null && Files.isReadable(Path.of(file))) {
            try (Reader reader = Files.newBufferedReader(Path.of(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return properties;
    }
}

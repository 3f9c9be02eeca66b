/*
 * Loads the classpath resource virtual-usb-client.properties and returns its version property, or
 * null when that key is absent; an IOException is rethrown as UncheckedIOException.
 */
package com.saucelabs.vusb.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class VersionReader {

    /** The project's version, written into the properties file by the build. */
    public static String readAppVersion() {
        try (InputStream inputStream = VersionReader.class.getResourceAsStream("/virtual-usb-client.properties")) {
            final Properties properties = new Properties();
            properties.load(inputStream);
            return properties.getProperty("version");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

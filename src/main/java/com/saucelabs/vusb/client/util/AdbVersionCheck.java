/*
 * Runs the adb tool with the version argument and logs a warning when the reported version is
 * below a fixed minimum or cannot be read. verifyAdbVersion calls readVersion, which scans the
 * process output, then compares the result with MIN_VERSION; exceptions are logged at debug and
 * reported as an unreadable version rather than thrown.
 */
package com.saucelabs.vusb.client.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdbVersionCheck {

    private static final Logger log = LoggerFactory.getLogger(AdbVersionCheck.class);

    private static final Version MIN_VERSION = Version.from("1.0.40");

    public static void verifyAdbVersion() {
        try {
            Optional<Version> version = readVersion();
            if (!version.isPresent()) {
                failedToReadAdbVersion();
                return;
            }

            Version v = version.get();
            // A positive result means the minimum is newer than the found version; an equal
            // version passes without a warning.
            if (MIN_VERSION.compareTo(v) > 0) {
                log.warn("Found ADB version {}. Minimum supported version is {}", v, MIN_VERSION);
            }
        } catch (Exception e) {
            log.debug("Exception thrown on reading adb version", e);
            failedToReadAdbVersion();
        }
    }

    private static Optional<Version> readVersion() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("adb", "version");
        Process pr = pb.start();

        try {
            InputStream inputStream = pr.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // reading until the line is:
                //     Android Debug Bridge version <version string>
                String versionString = StringUtils.substringAfter(line, "Android Debug Bridge version ");
                // substringAfter yields an empty string when the marker is absent, so other lines
                // are skipped and the first matching line wins.
                if (!versionString.isEmpty()) {
                    return Optional.of(Version.from(versionString));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Ends the adb process on every exit path, whether a version was found, no line
            // matched or reading failed.
            pr.destroy();
        }

        return Optional.empty();
    }

    private static void failedToReadAdbVersion() {
        log.warn("Could not read ADB version. Minimum supported version is {}", MIN_VERSION);
    }
}

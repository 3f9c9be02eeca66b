/*
 * Parses dotted numeric versions and orders them part by part, counting missing parts as 0, so 1.2
 * equals 1.2.0 and 1.10 is above 1.9.
 */
package com.saucelabs.vusb.client.util;

import java.util.Arrays;

public class Version implements Comparable<Version> {

    private final String version;
    private final int[] parts;

    private Version(String version, int[] parts) {
        this.version = version;
        this.parts = parts;
    }

    public static Version from(String version) {
        final String trimmed = version.trim();
        // Any non-numeric part throws NumberFormatException, such as 1.0-rc1, or the empty part in
        // 1..2; whitespace is trimmed only at the two ends.
        return new Version(trimmed, Arrays.stream(trimmed.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            final int difference = Integer.compare(part(i), other.part(i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private int part(int index) {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public String toString() {
        return version;
    }
}

package com.saucelabs.vusb.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void comparesPartByPartAsNumbers() {
        // Parts compare as numbers: 9 is less than 40, even though "9" sorts after "40" as text.
        assertTrue(Version.from("1.0.9").compareTo(Version.from("1.0.40")) < 0);
        assertTrue(Version.from("1.0.41").compareTo(Version.from("1.0.40")) > 0);
        assertTrue(Version.from("2.0").compareTo(Version.from("1.9.99")) > 0);
        // Missing trailing parts count as zero.
        assertEquals(0, Version.from("1.0").compareTo(Version.from("1.0.0")));
        // Surrounding whitespace such as a trailing newline is dropped.
        assertEquals("1.0.41", Version.from("1.0.41\n").toString());
    }
}

/*
 * Loads the clogo partition file as a BMP and checks its signature, its length against width times
 * height, and the size field at offset 2, so rgb can index pixels directly.
 */
package com.motorola.moodles;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;

import phone.Phone;
import phone.PhoneFiles;

/** The BMP in the clogo partition, read back: its 54-byte header, then BGR rows bottom-up. */
final class Clogo {

    final byte[] bytes;
    final int width;
    final int height;

    Clogo() throws IOException {
        bytes = Files.readAllBytes(PhoneFiles.CLOGO_PARTITION.toPath());
        assertEquals('B', bytes[0]);
        assertEquals('M', bytes[1]);
        width = Phone.littleEndian(bytes, 18);
        height = Phone.littleEndian(bytes, 22);
        assertEquals(54 + width * height * 3, bytes.length);
        assertEquals(bytes.length, Phone.littleEndian(bytes, 2));
    }

    /** The colour at x, y counted from the top left, as 0xRRGGBB. */
    int rgb(int x, int y) {
        // Rows run bottom-up with no padding, so for a 32x24 image rgb(31, 23) reads offset 54 +
        // (0 * 32 + 31) * 3 = 147; each pixel's bytes come in the order blue, green, red.
        int at = 54 + ((height - 1 - y) * width + x) * 3;
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16;
    }
}

/*
 * Checks NV12 to NV21 conversion on a 4x4 frame written to a temporary file: the Y plane must stay
 * as it is and each interleaved chroma pair must swap.
 */
package com.company;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class UtilTest {

    @Test
    void generateNV21KeepsTheYPlaneAndSwapsEachChromaPair(@TempDir File dir) {
        // 16 Y bytes plus 8 chroma bytes make 4*4*3/2 = 24; filling each byte with its index makes
        // every byte identifiable.
        byte[] nv12 = new byte[4 * 4 * 3 / 2];
        for (int i = 0; i < nv12.length; i++) nv12[i] = (byte) i;
        String path = new File(dir, "frame_4x4.yuv").getPath();
        Util.saveToFile(nv12, path);

        byte[] expected = nv12.clone();
        // From offset 16 on, the bytes swap in pairs, so bytes 16 and 17 become 17 and 16.
        for (int i = 16; i < expected.length; i += 2) {
            expected[i] = nv12[i + 1];
            expected[i + 1] = nv12[i];
        }
        assertArrayEquals(expected, Util.generateNV21(path));
    }
}

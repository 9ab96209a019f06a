/*
 * Loads a raw frame file, converts it from NV12 to NV21 in place by swapping the bytes of each
 * chroma pair, and writes byte arrays back to disk. generateNV21 reads the frame's width and
 * height from the file name.
 */
package com.company;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {
    /**
     * An IOException from write is only printed; the stream is closed either way.
     */
    public static void saveToFile(byte[] nv21, String path) {
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            outputStream.write(nv21, 0, nv21.length);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] generateNV21(String path) {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0
            ) {
                outputStream.write(buffer, 0, len);
                outputStream.flush();
            }
            byte[] nv12 = outputStream.toByteArray();
            outputStream.close();
            // The size is read from the name between the last '_', the last 'x' and the last '.':
            // "frame_640x480.yuv" gives "640" and "480". A name that does not fit this pattern
            // throws an unchecked exception, which the IOException catch does not handle.
            int i = path.lastIndexOf("_");
            int x = path.lastIndexOf("x");
            int i1 = path.lastIndexOf(".");
            String strW = path.substring(i + 1, x);
            String strH = path.substring(x + 1, i1);
            int w = Integer.valueOf(strW);
            int h = Integer.valueOf(strH);
            return NV12_TO_NV21(nv12, w, h);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The first width*height bytes (luma) are left unchanged, and the following width*height/4
     * byte pairs are swapped. For a 4x2 frame, offset is 8 and the pairs at 8/9 and 10/11 are
     * swapped. The array must hold at least width*height*3/2 bytes.
     */
    static byte[] NV12_TO_NV21(byte[] nv21, int width, int height) {
        byte tmp;
        int offset = width * height;
        for (int i = 0; i < width * height / 4; i++) {
            tmp = nv21[i * 2 + 1 + offset];
            nv21[i * 2 + 1 + offset] = nv21[i * 2 + offset];
            nv21[i * 2 + offset] = tmp;
        }
        return nv21;
    }
}

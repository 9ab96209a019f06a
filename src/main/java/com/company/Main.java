/*
 * Small standalone helpers gathered in one class, most of them not called from main. main only
 * truncates a float and rounds it down to a multiple of 90. The other helpers delete a named file
 * from each subdirectory, probe a video with ffprobe for size, frame rate and audio, compute the
 * visible region of a center crop, take the last two path segments, and round a capacity up to a
 * power of two. They share no state and can be called in any order.
 */
package com.company;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Pattern;

public class Main {
    static List<Integer> mList = null;

    public static void main(String[] args) {
        float rotation = 4.5161147f ;
        // The float is cast to int, and integer division then drops anything below 90: 4.5161147
        // becomes 4, 4 / 90 = 0, so 0.0 is printed, while 135.7 gives 135 / 90 = 1 and prints
        // 90.0.
        rotation = ((int)rotation) / 90 * 90;
        println(String.valueOf(rotation));
    }

    static class B implements A {

    }

    interface A{

    }
    /**
     * Only the direct subdirectories of dir are searched, and only one level down; files sitting
     * directly in dir are not touched.
     */
    private static void deleteFile(String dir, String delfileName) {
        File file = new File(dir);//rootPath
        File[] files = file.listFiles();
        for (File f : files
        ) {
            if (f.isDirectory()) {
                File[] files1 = f.listFiles();
                // An unreadable subdirectory lists as null and is passed over.
                if (files1 != null) deleteFileByNameStr(delfileName, files1);
            }
        }
    }

    /**
     * Stops at the first entry whose name equals s exactly, and the boolean result of delete is
     * ignored.
     */
    private static void deleteFileByNameStr(String s, File[] files1) {
        for (File file : files1) {
            if (file.getName().equals(s)) {
                file.delete();
                break;
            }
        }
    }

    /**
     * Returns {width, height, fps, hasAudio}, each left at 0 if ffprobe prints no matching line or
     * fails to start. For width and height the value from the last stream that reports them wins.
     */
    private static int[] getMpegSize(String mp4) {
        int width = 0;
        int height = 0;
        int fps = 0;
        int hasAudio = 0;
        try {
            Process process = new ProcessBuilder("/Users/devuser/workspace/StorySDK/ffmpeg/ffprobe",
                    "-show_streams", mp4).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String widthStr = "width=";
            String heightStr = "height=";
            String fpsStr = "avg_frame_rate=";
            String line;
            System.out.println("OUTPUT");
            while ((line = stdoutReader.readLine()) != null ) {
                if (line.startsWith(widthStr)){
                    String substring = line.substring(widthStr.length());
                    width = Integer.valueOf(substring);
                }
                if (line.startsWith(heightStr)){
                    String substring = line.substring(heightStr.length());
                    height = Integer.valueOf(substring);
                }
                if (line.startsWith(fpsStr)){
                    int i = line.indexOf("/");
                    String substring = line.substring(fpsStr.length(), i);
                    // The rate is rounded, so 30000/1001 counts as 30, and the largest value over
                    // all streams wins.
                    fps = Math.max(fps, Math.round(Float.valueOf(substring) / Float.valueOf(line.substring(i + 1))));
                }
                if (line.startsWith("codec_type=audio")){
                    hasAudio = 1;
                }
            }
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("xxxx " + width + "x" + height + ", fps = " + fps + ", hasAudio = " + hasAudio);
        return new int[]{width, height, fps, hasAudio};
    }

    /**
     * The larger scale fills the destination on both axes: for a 100x50 source and a 200x200
     * target, scale = max(2, 4) = 4, so a 50x50 region of the source is shown.
     */
    private static void centerCrop(int srcW, int srcH, int dstW, int dstH) {
        //ScaleType.centerCrop 算法原型
        float scale = Math.max(1f * dstW / srcW, 1f * dstH / srcH);
        float outW = dstW / scale;
        float outH = dstH / scale;
        println("" + srcW + "x" + srcH + " compareTo " + outW + "x" + outH);
    }

    /**
     * For "a/b/c" this returns {"b", "c"}; a path with a single segment gives null.
     */
    final static String[] getCateId(String fullPath) {
        // split takes a regular expression, so the separator is quoted: a backslash is then
        // matched as itself.
        String[] split = fullPath.split(Pattern.quote(File.separator));
        if (split != null && split.length >= 2)
            return new String[]{split[split.length - 2], split[split.length - 1]};
        return null;
    }

    /**
     * Each argument is printed on its own line, and a call with no arguments prints nothing.
     */
    final static void println(String... str) {
        for (String string : str
        ) {
            System.out.println(string);
        }
    }

    static final int MAXIMUM_CAPACITY = 1 << 30;

    /**
     * Example: cap 10 gives n = 9 (1001), the shifts fill the lower bits to 1111 = 15, and the
     * result is 16. Cap 16 also gives 16. Cap 0 makes n = -1, which returns 1, and anything above
     * 2^30 is clamped to MAXIMUM_CAPACITY.
     */
    static final int tableSizeFor(int cap) {
        int n = cap - 1;
        println("n>>>1 " + (n >>> 1));
        //把最高位的 1 向右扩散到所有低位，再加 1 得到不小于 cap 的 2 的幂
        n |= n >>> 1;
        println(">>>1 " + n);
        n |= n >>> 2;
        println(">>>2 " + n);
        n |= n >>> 4;
        println(">>>4 " + n);
        n |= n >>> 8;
        println(">>>8 " + n);
        n |= n >>> 16;
        println(">>>16 " + n);
        int result = (n < 0) ? 1 : (n >= MAXIMUM_CAPACITY) ? MAXIMUM_CAPACITY : n + 1;
        println("tableSizeFor result " + result);
        return result;
    }
}

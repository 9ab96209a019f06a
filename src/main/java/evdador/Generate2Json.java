/*
 * main scans a fixed asset folder for subdirectories whose names appear in a fixed list. For each
 * one it loads config.json with Gson into OutJson, copies every element's imageId into its
 * keyPath, and writes the file back. generaterOutJson builds a fresh config.json from a folder's
 * contents: it transcodes the mp4 into overlay.mp4 with ffmpeg, renames the mp3 to audio.mp3, and
 * reads the animation's data.json for size, frame rate, duration and image elements. ffmpeg and
 * ffprobe are started as ./ffmpeg and ./ffprobe, so they are looked up relative to the working
 * directory.
 */
package evdador;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Generate2Json {

    public static void main(String[] args) throws IOException {
        String[] strings = new String[]{"116","1031", "1113", "1121", "1123", "1125" ,"1126", "1128", "191104", "lst"};

        String path = "/Users/devuser/workspace/StorySDK/app/src/main/assets/mv";
        // A folder is accepted only when its name equals an entry of strings exactly; names that
        // merely start with an entry are skipped.
        File[] files = new File(path).listFiles(((dir, name) -> {
            return contains(name, strings);
        }));

        for (File file: files
             ) {
                String fileToString = FileUtils.readFileToString(new File(file,  "config.json"));
                OutJson outJson = new Gson().fromJson(fileToString, OutJson.class);

                // Each config.json read here needs an elements array, because ensureKeyPath loops
                // over the list directly.
                ensureKeyPath(outJson.elements);
                saveStrToFile(new Gson().toJson(outJson), new File(file, "config.json"));
        }
    }

    private static void ensureKeyPath(List<OutEle> elements) {
        for ( OutEle ele : elements ) {
            ele.keyPath = ele.imageId;
        }
    }

    private static boolean contains(String name, String[] strings) {
        for (String string : strings
             ) {
            if (name.equals(string)){
                return true;
            }
        }
        return false;
    }

    /**
     * Layers for the mp4 and the mp3 are added in directory-listing order, but the lottie layer is
     * inserted at index 0, so it always comes first.
     */
    private static void generaterOutJson(File file) {
        OutJson out = new OutJson();
        out.layers = new ArrayList<>();
        File[] files = file.listFiles();
        String noReplaceStr = null;
        try {
            // If noreplace.txt cannot be read, noReplaceStr stays null and every element keeps the
            // default type "media".
            noReplaceStr = FileUtils.readFileToString(new File(file, "noreplace.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (File f : files) {
            System.out.println(f.getAbsolutePath());
            if ( f.getName().endsWith(".mp4") ) {
                String reName = transMp4(file, f);
                out.layers.add(new OutLayer("overlay_video", reName));
            }

            if ( f.getName().endsWith(".mp3") ) {
                String reName = "audio.mp3";
                f.renameTo(new File(file, reName));
                out.layers.add(new OutLayer("audio", reName));
            }

            if ( f.getName().endsWith("data.json") ){
                out.layers.add(0, new OutLayer("lottie", "data.json"));
                String json = getJsonStr(file, "data.json");
                DataJson in = new Gson().fromJson(json, DataJson.class);
                out.width = in.w;
                out.height = in.h;
                out.fps = in.fr;
                // Duration is given in milliseconds and uses integer division: with ip 0, op 150
                // and fr 30 it is 1000 * 150 / 30 = 5000.
                out.duration = 1000 * (in.op - in.ip) / in.fr;

                // Without assets the size, rate and duration are still set, but elements stays
                // null.
                if (in.assets == null) continue;

                out.elements = new ArrayList<>(in.assets.size());
                for (int i=0; i<in.assets.size(); i++){
                    ImgAss imgAss = in.assets.get(i);
                    // A skipped asset still uses up its index, so ids follow the asset positions:
                    // skipping asset 1 gives the ids "0" and "2".
                    if (imgAss.w==0 || imgAss.h==0 || imgAss.id==null) continue;
                    OutEle outEle = new OutEle();

                    outEle.id = String.valueOf(i);
                    outEle.mediaId = outEle.id;
                    outEle.contentSize = new float[2];
                    outEle.contentSize[0] = imgAss.w;
                    outEle.contentSize[1] = imgAss.h;
                    outEle.keyPath = imgAss.id;
                    outEle.imageId = imgAss.id;
                    // The check is a substring match against the whole file text, not a match on
                    // whole lines.
                    if (noReplaceStr != null && noReplaceStr.contains(imgAss.p)){
                        outEle.type = "image";
                    }
                    out.elements.add(outEle);
                }
            }
        }
        String outJson = new Gson().toJson(out);
        File outFile = new File(file, "config.json");
        saveStrToFile(outJson, outFile);
    }

    /**
     * The source is first renamed to temp.mp4. With audio, the video and audio streams are copied
     * into two separate files, and the video is then re-encoded as baseline H.264 with the copied
     * audio muxed back in. Without audio, only the re-encode runs. On success temp.mp4 is deleted
     * and "overlay.mp4" is returned.
     */
    private static String transMp4(File parentFile, File f) {
        String reNameTmp = "temp.mp4";
        String reName = "overlay.mp4";
        File fileTemp = new File(parentFile, reNameTmp);
        File fileReName = new File(parentFile, reName);
        f.renameTo(fileTemp);

        boolean done = false;
        try {
            // ffmpeg's log is discarded, so a long run never blocks on a full pipe.
            ProcessBuilder quiet = new ProcessBuilder().redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);
            int[] mpegSize = getMpegSimpleInfo(fileTemp.getAbsolutePath());
            // Index 3 of the probe result is the audio flag, set to 1 when any stream has
            // codec_type=audio.
            boolean includeAudio = mpegSize[3] == 1;
            if (includeAudio) {
                String tmpNameVideo = "xxxtmpvideo.mp4";
                String tmpNameAudio = "xxxtmpaudio.m4a";
                File tempFileVideo = new File(parentFile, tmpNameVideo);
                File tempFileAudio = new File(parentFile, tmpNameAudio);
                try {
                    // The command is built as one string and split on spaces, so paths that
                    // contain spaces break it.
                    String command = String.format("./ffmpeg -i %s -an -y -vcodec copy %s", fileTemp.getAbsolutePath(), tempFileVideo.getAbsolutePath());
                    Process process = quiet.command(command.split(" ")).start();
                    process.waitFor();

                    command = String.format("./ffmpeg -i %s -vn -y -acodec copy %s", fileTemp.getAbsolutePath(), tempFileAudio.getAbsolutePath());
                    process = quiet.command(command.split(" ")).start();
                    process.waitFor();

                    // -g is set to the probed frame rate, which puts one keyframe in every second
                    // of video. -bf 0 disables B-frames, and faststart places the index at the
                    // front of the file.
                    command = String.format("./ffmpeg -y -i %s -i %s -vcodec libx264 -acodec copy -profile:v baseline -level 3.0 -g %d -y -bf 0 -movflags faststart %s"
                            , tempFileVideo.getAbsolutePath(), tempFileAudio.getAbsolutePath(), mpegSize[2], fileReName.getAbsolutePath());

                    process = quiet.command(command.split(" ")).start();


                    // Only the exit code of this last step sets done; the exit codes of the two
                    // stream-copy steps are not checked.
                    done = process.waitFor() == 0;
                    tempFileAudio.delete();
                    tempFileVideo.delete();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {

                String command = String.format("./ffmpeg -i %s -vcodec libx264 -profile:v baseline -level 3.0 -g %d -an -y -bf 0 -movflags faststart %s"
                        , fileTemp.getAbsolutePath(), mpegSize[2], fileReName.getAbsolutePath());
                Process exec = quiet.command(command.split(" ")).start();
                done = exec.waitFor() == 0;
            }

            if (done) fileTemp.delete();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        // A failed transcode gives the source its own name back and returns that.
        if (!done) {
            fileTemp.renameTo(f);
            return f.getName();
        }
        return reName;
    }


    /**
     * Returns {width, height, fps, hasAudio} in the same layout as the probe in Main, but runs
     * ./ffprobe and starts fps at 25.
     */
    private static int[] getMpegSimpleInfo(String mp4) {
        int width = 0;
        int height = 0;
        // The default of 25 is also a floor, since Math.max keeps it whenever the probe reports a
        // lower rate.
        int fps = 25;
        int hasAudio = 0;
        try {
            Process process = new ProcessBuilder("./ffprobe",
                    "-show_streams", mp4).redirectError(Redirect.DISCARD).start();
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
                    // A stream reported as "0/0" gives NaN, and Math.round(NaN) is 0, so the 25
                    // default is kept.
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
        System.out.println(" " + width + "x" + height + ", " + fps + " fps, includeAudio = " + (hasAudio == 1));
        return new int[]{width, height, fps, hasAudio};
    }

    private static void saveStrToFile(String outJson, File outFile) {
        try {
            FileUtils.writeStringToFile(outFile, outJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getJsonStr(File file, String child) {
        try {
            return FileUtils.readFileToString(new File(file, child));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gson fills these fields by name from data.json: fr is the frame rate, w and h the size, and
     * ip and op the first and last frame, whose difference gives the duration.
     */
    static class DataJson {
        int fr, w, h, ip, op;
        List<ImgAss> assets;
    }

    static class ImgAss{
        String id;
        int w, h;
        String p;
    }


    static class OutJson{
        /**
         * When Gson reads config.json in main, a missing key keeps its initializer here (duration
         * 13333, version 1). In generaterOutJson the duration is overwritten only when a data.json
         * is found.
         */
        int width, height, duration = 13333, fps, version = 1;
        List<OutLayer> layers;
        List<OutEle> elements;
    }

    static class OutLayer{
        String type, path;

        public OutLayer(String ty, String path) {
            type = ty;
            this.path = path;
        }
    }

    static class OutEle{
        float[] contentSize;
        String id, imageId, keyPath, mediaId, type = "media";
    }
}

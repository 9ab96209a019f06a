/*
 * Turns each asset folder, which holds a Lottie data.json, an optional .mp4 overlay and .mp3 or
 * .aac audio, into player config files. main reads the flags and hands each folder to
 * generaterOutJson, which writes config.json, or, with -vex, to generaterOutJsonEx, which writes
 * compose.json and template.json with GenerateJsonEx's model classes and then moves data.json and
 * images into res. Both builders give audio a fixed name, read data.json with Gson for size,
 * timing and image assets, and pass any .mp4 to transMp4. transMp4 probes the file with
 * getMpegSimpleInfo and re-encodes it through ./ffmpeg. The static enableAn and useVersionEx flags
 * are set in main before any folder is handled, and the later calls read them.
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

public class GenerateJson {

    /**
     * Set by -an; makes transMp4 drop audio from every overlay, even when ffprobe reports an audio
     * stream.
     */
    private static boolean enableAn = false;
    /**
     * Set by -vex; selects generaterOutJsonEx instead of generaterOutJson for every folder.
     */
    private static boolean useVersionEx = false;

    public static void main(String[] args) {
        //解析参数
        boolean isFolder = true;
        // Flags are matched exactly and may come in any order; the last argument is always taken
        // as the path, and it is scanned for flags too.
        for (String str : args) {
            if (str.equals("-an")) {
                enableAn = true;
            }
            if (str.equals("-file")) {
                isFolder = false;
            }
            if(str.equals("-vex")){
                useVersionEx = true;
            }
        }
        //得到要转码的目标文件夹
        String path = args[args.length - 1];
        System.out.println("Generate In " + path);
        File pFile = new File(path);
        //处理目标文件夹下文件
        if (!isFolder) {
            // With -file, the path itself is the one folder to process, or a single .mp4 to
            // re-encode beside itself as overlay.mp4; any other file does nothing.
            if (pFile.isDirectory()) {
                if(useVersionEx) {
                    generaterOutJsonEx(pFile);
                }else{
                    generaterOutJson(pFile);
                }
            } else if (path.endsWith(".mp4")) {
                transMp4(pFile.getParentFile(), pFile);
            }
        } else {
            // In the default mode only the direct subfolders of the path are processed, one per
            // asset set, and plain files at the top level are skipped.
            File[] files = pFile.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    System.out.println(file.getName());
                    if(useVersionEx) {
                        generaterOutJsonEx(file);
                    }else{
                        generaterOutJson(file);
                    }
                }
            }
        }
        System.out.println("Generate OK!!!");
    }

    /**
     * The directory listing is taken once, before the loop, so files this method creates or
     * renames in the same pass (overlay.mp4, audio.mp3) are not visited again.
     */
    private static void generaterOutJson(File file) {
        //存储转换后的文件
        OutJson out = new OutJson();
        out.layers = new ArrayList<>();
        //文件列表
        File[] files = file.listFiles();
        String noReplaceStr = null;
        try {
             // A missing noreplace.txt makes readFileToString throw; the stack trace is printed
             // and noReplaceStr stays null, so no asset is marked as image.
             noReplaceStr = FileUtils.readFileToString(new File(file, "noreplace.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 遍历每个文件 进行转换
        for (File f : files) {
            System.out.println(f.getAbsolutePath());
            //如果文件是MP4
            if (f.getName().endsWith(".mp4")) {
                String reName = transMp4(file, f);
                out.layers.add(new OutLayer("overlay_video", reName));
            }
            if(f.getName().endsWith(".mp3")) {
                // Every .mp3 is renamed to the fixed name audio.mp3 and listed as an audio layer;
                // .aac is handled the same way below.
                String reName = "audio.mp3";
                f.renameTo(new File(file, reName));
                out.layers.add(new OutLayer("audio", reName));
            }
            if(f.getName().endsWith(".aac")) {
                String reName = "audio.aac";
                f.renameTo(new File(file, reName));
                out.layers.add(new OutLayer("audio", reName));
            }
            // Matches any name ending in data.json, but the content parsed below is always read
            // from data.json itself.
            if(f.getName().endsWith("data.json")){
                // Inserted at index 0 so the lottie layer leads the list whatever order the
                // filesystem returns the files in.
                out.layers.add(0,new OutLayer("lottie","data.json"));
                String json = getJsonStr(file, "data.json");
                DataJson in = new Gson().fromJson(json, DataJson.class);
                out.width = in.w;
                out.height = in.h;
                out.fps = in.fr;
                // Integer math in milliseconds: with ip=0, op=90 and fr=30, duration is 1000*90/30
                // = 3000. This replaces the 13333 default, which survives only when no data.json
                // is listed.
                out.duration = ((1000*(in.op-in.ip))/in.fr);
                if(in.assets!=null){
                    out.elements = new ArrayList<>(in.assets.size());
                    // id is the asset's position in the assets list, so a skipped asset leaves a
                    // gap: with asset 1 skipped, assets 0 and 2 get ids "0" and "2".
                    for(int i=0;i<in.assets.size();i++) {
                        ImgAss imgAss = in.assets.get(i);
                        // Assets with zero width or zero height, or with no id, are left out of
                        // elements.
                        if(imgAss.w==0 || imgAss.h==0 || imgAss.id==null) continue;
                        OutEle outEle = new OutEle();
                        outEle.id = String.valueOf(i);
                        outEle.mediaId = outEle.id;
                        outEle.contentSize = new float[2];
                        outEle.contentSize[0] = imgAss.w;
                        outEle.contentSize[1] = imgAss.h;
                        // Joins u and p with the platform separator unless u already ends with
                        // one: on a '/' system, u="images/" with p="img_0.png" gives
                        // "images/img_0.png", and so does u="images".
                        outEle.keyPath = imgAss.u.endsWith(File.separator) ? imgAss.u + imgAss.p : imgAss.u + File.separator + imgAss.p;
                        outEle.imageId = imgAss.id;
                        // A plain substring test on the whole noreplace.txt text, so p matches
                        // wherever it appears in that file; matched assets become "image", the
                        // rest keep the default "media".
                        if(noReplaceStr!=null && noReplaceStr.contains(imgAss.p)){
                            outEle.type = "image";
                        }
                        out.elements.add(outEle);
                    }
                }
            }
        }
        //写入新的文件到指定目录
        String outJson = new Gson().toJson(out);
        File outFile = new File(file, "config.json");
        saveStrToFile(outJson, outFile);
    }

    /**
     * Writes parentFile/overlay.mp4 and returns that name; when ffmpeg fails, the source gets its
     * own name back and that is returned. The source is renamed to temp.mp4 first so that input
     * and output never share a path.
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
            // mpegSize holds {width, height, fps, hasAudio}; only fps, used as the -g keyframe
            // interval, and hasAudio are read here.
            int[] mpegSize = getMpegSimpleInfo(fileTemp.getAbsolutePath());

            // enableAn overrides the probe: with -an, a file that has an audio stream still takes
            // the video-only branch.
            boolean includeAudio = enableAn?false:(mpegSize[3]==1);
            if(includeAudio){
                //拆分音视频
                String tmpNameVideo = "xxxtmpvideo.mp4";
                String tmpNameAudio = "xxxtmpaudio.m4a";
                File tempFileVideo = new File(parentFile, tmpNameVideo);
                File tempFileAudio = new File(parentFile, tmpNameAudio);
                try {
                    // The first pass copies the video stream into a temporary file without
                    // re-encoding, and the second copies the audio stream out the same way; the
                    // exit codes of these two passes are not checked.
                    String[] command = new String[]{"./ffmpeg", "-i", fileTemp.getAbsolutePath(), "-an", "-y", "-vcodec", "copy", tempFileVideo.getAbsolutePath()};
                    Process process = quiet.command(command).start();
                    process.waitFor();

                    command = new String[]{"./ffmpeg", "-i", fileTemp.getAbsolutePath(), "-vn", "-y", "-acodec", "copy", tempFileAudio.getAbsolutePath()};
                    process = quiet.command(command).start();
                    process.waitFor();

                    // The merge re-encodes video as H.264 baseline level 3.0 with no B-frames and
                    // a keyframe every fps frames (every 30 frames for a 30 fps source). It copies
                    // the audio back unchanged and moves the index to the front of the file with
                    // faststart.
                    command = new String[]{"./ffmpeg", "-y", "-i", tempFileVideo.getAbsolutePath(), "-i", tempFileAudio.getAbsolutePath(),
                            "-vcodec", "libx264", "-acodec", "copy", "-profile:v", "baseline", "-level", "3.0", "-g", String.valueOf(mpegSize[2]),
                            "-y", "-bf", "0", "-movflags", "faststart", fileReName.getAbsolutePath()};
                    process = quiet.command(command).start();
                    // Only this last run's exit code decides whether the source is deleted.
                    done = process.waitFor() == 0;

                    //删除音视频
                    tempFileAudio.delete();
                    tempFileVideo.delete();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                // Without audio, a single pass applies the same H.264 settings, and -an drops any
                // audio track.
                String[] command = new String[]{"./ffmpeg", "-i", fileTemp.getAbsolutePath(), "-vcodec", "libx264", "-profile:v", "baseline",
                        "-level", "3.0", "-g", String.valueOf(mpegSize[2]), "-an", "-y", "-bf", "0", "-movflags", "faststart", fileReName.getAbsolutePath()};
                Process exec = quiet.command(command).start();
                done = exec.waitFor() == 0;
            }

            //删除源文件
            if (done) fileTemp.delete();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // On failure the source goes back to its own name, so the caller lists that name as the
        // video layer.
        if (!done) {
            fileTemp.renameTo(f);
            return f.getName();
        }
        return reName;
    }

    /**
     * Runs ./ffprobe -show_streams and scans its key=value lines, returning {width, height, fps,
     * hasAudio} with hasAudio as 1 or 0. stdout is read to the end before waitFor so ffprobe
     * cannot stall on a full pipe, and stderr is discarded for the same reason.
     */
    private static int[] getMpegSimpleInfo(String mp4) {
        int width = 0;
        int height = 0;
        // fps starts at 25 and can only rise through Math.max, so the result is never below 25: a
        // 24 fps video still yields 25.
        int fps = 25;
        int hasAudio = 0;
        try {
            Process process = new ProcessBuilder("./ffprobe", "-show_streams",mp4).redirectError(Redirect.DISCARD).start();
            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String widthStr = "width=";
            String heightStr = "height=";
            String fpsStr = "avg_frame_rate=";
            System.out.println("OUTPUT");
            while ((line = stdoutReader.readLine()) != null) {
                // width= and height= values are parsed as plain integers; when several streams
                // print them, the last line read wins.
                if(line.startsWith(widthStr)){
                    String widthS = line.substring(widthStr.length());
                    width = Integer.valueOf(widthS);
                }
                if(line.startsWith(heightStr)){
                    String heightS = line.substring(heightStr.length());
                    height = Integer.valueOf(heightS);
                }
                if(line.startsWith(fpsStr)){
                    // The rate is a ratio rounded to whole frames, e.g. "30000/1001" gives 30; a
                    // rate with no "/" throws StringIndexOutOfBoundsException.
                    int i = line.indexOf("/");
                    String substring = line.substring(fpsStr.length(), i);
                    // Takes the maximum over every stream, including an audio stream's "0/0" (0), so
                    // a video rate that comes later cannot be lost.
                    fps = Math.max(fps,Math.round(Float.valueOf(substring) / Float.valueOf(line.substring(i + 1))));
                }
                // A single audio stream anywhere in the output is enough to set hasAudio.
                if(line.startsWith("codec_type=audio")){
                    hasAudio = 1;
                }
            }
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println(" "+width+"x"+height+", "+fps+" fps, includeAudio = "+(hasAudio==1));
        return new int[]{width,height,fps,hasAudio};
    }

    /**
     * Write failures are only printed, so the caller carries on without knowing whether the file
     * was written.
     */
    private static void saveStrToFile(String outJson, File outFile) {
        try {
            FileUtils.writeStringToFile(outFile, outJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be read; Gson then gives null for DataJson.
     */
    private static String getJsonStr(File file,String child){
        try {
            return FileUtils.readFileToString(new File(file, child));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gson fills these fields from the data.json keys of the same names; keys with no matching
     * field are ignored, and absent keys leave 0 or null.
     */
    static class DataJson {
        int fr;
        int w, h;
        int ip, op;
        List<ImgAss> assets;
    }

    /**
     * One entry of the assets array; u and p are joined into the image path, and entries whose w
     * or h is 0 or whose id is null are skipped by both builders.
     */
    static class ImgAss {
        String id;
        int w, h;
        String u;
        String p;
    }

    /**
     * Serialized by Gson as config.json, so the field names are the JSON keys and renaming a field
     * changes the output format.
     */
    static class OutJson {
        int width, height;
        int duration = 13333;
        int fps;
        int version = 1;
        List<OutLayer> layers;
        List<OutEle> elements;
    }

    /**
     * type is "lottie", "overlay_video" or "audio" as built by generaterOutJson, and path is a
     * file name relative to the folder.
     */
    static class OutLayer {
        String type;
        String path;

        public OutLayer(String ty, String path) {
            type = ty;
            this.path = path;
        }
    }

    /**
     * type stays "media" unless the asset's p appears in noreplace.txt, in which case
     * generaterOutJson sets "image".
     */
    static class OutEle{
        float[] contentSize;
        String id,imageId;
        String keyPath,mediaId,type="media";
    }

    /***
     * 生成compose.json template.json
     * */
    private static void generaterOutJsonEx(File file) {
        //存储转换后的文件
        GenerateJsonEx.Compose compose = new GenerateJsonEx.Compose();
        GenerateJsonEx.Template template = new GenerateJsonEx.Template();
        compose.layers = new ArrayList<>();
        //文件列表
        File[] files = file.listFiles();
        String noReplaceStr = null;
        try {
            noReplaceStr = FileUtils.readFileToString(new File(file, "noreplace.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String json = getJsonStr(file, "data.json");
        GenerateJsonEx.DataJson in = new Gson().fromJson(json, GenerateJsonEx.DataJson.class);
        // A folder without data.json, such as one whose data.json was already moved into res, is
        // skipped.
        if (in == null) return;
        // Uses the same millisecond arithmetic as generaterOutJson: ip=0, op=90, fr=30 gives a
        // lifetime of 3000.
        compose.lifetime = 1000 * (in.op - in.ip) / in.fr;
        compose.fps = in.fr;
        compose.w = in.w;
        compose.h = in.h;
        // 遍历每个文件 进行转换
        for (File f : files) {
            System.out.println(f.getAbsolutePath());
            //如果文件是MP4
            if (f.getName().endsWith(".mp4")) {
                String reName = transMp4(file, f);
                // Layer indexes are fixed by kind: 0 for the slide, 1 for video, 2 for audio. The
                // video covers the full canvas with blend 1.
                GenerateJsonEx.Layer video = new GenerateJsonEx.Layer(1, "video", reName);
                video.setRect(0,0,compose.w,compose.h);
                video.blend = 1;
                compose.layers.add(video);
            }
            if(f.getName().endsWith(".mp3")) {
                String reName = "audio.mp3";
                f.renameTo(new File(file, reName));
                compose.layers.add(new GenerateJsonEx.Layer(2,"audio",reName));
            }
            if(f.getName().endsWith(".aac")) {
                String reName = "audio.aac";
                f.renameTo(new File(file, reName));
                compose.layers.add(new GenerateJsonEx.Layer(2,"audio",reName));
            }
            if(f.getName().endsWith("data.json")){

                // The slide layer points at the res folder that data.json and images are moved
                // into at the end, and it goes to the front of the layers.
                GenerateJsonEx.Layer layer = new GenerateJsonEx.Layer(0, "slide", "res");
                layer.setRect(0,0,compose.w,compose.h);
                layer.blend = 0;
                compose.layers.add(0,layer);

                if(in.assets!=null){

                    template.elements = new ArrayList<>();

                    for(int i=0;i<in.assets.size();i++) {
                        GenerateJsonEx.ImgAss imgAss = in.assets.get(i);
                        if(imgAss.w==0 || imgAss.h==0 || imgAss.id==null) continue;
                        // Unlike generaterOutJson, assets named in noreplace.txt are left out of
                        // the template entirely instead of being marked.
                        if(noReplaceStr!=null && noReplaceStr.contains(imgAss.p)) continue;
                        GenerateJsonEx.Element element = new GenerateJsonEx.Element();
                        element.size = new float[2];
                        element.size[0] = imgAss.w;
                        element.size[1] = imgAss.h;
                        element.key = imgAss.id;
                        element.image = imgAss.u.endsWith(File.separator) ? imgAss.u + imgAss.p : imgAss.u + File.separator + imgAss.p;
                        // Prefixed with res because images is moved under res below: u="images/"
                        // with p="img_0.png" becomes "res/images/img_0.png" with a '/' separator.
                        element.image = "res"+File.separator+element.image;
                        element.editable = 1;
                        template.elements.add(element);
                    }
                }
            }
        }
        //写入新的文件到指定目录
        String composeJson = new Gson().toJson(compose);
        String templateJson = new Gson().toJson(template);
        File composeFile = new File(file, "compose.json");
        File templateFile = new File(file, "template.json");
        saveStrToFile(composeJson, composeFile);
        saveStrToFile(templateJson, templateFile);

        File resFolder = new File(file, "res");
        if(!resFolder.exists()){
            try {
                FileUtils.forceMkdir(resFolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // These renames run after the JSON is written, and their results are not checked.
        new File(file,"data.json").renameTo(new File(resFolder,"data.json"));
        new File(file,"images").renameTo(new File(resFolder,"images"));
    }

    static class Compose{
        float version = 1.0f;
        int lifetime;
        int w,h;
        int fps;
        List<GenerateJsonEx.Layer> layers;
    }

    static class Layer {
        int index;
        String type;
        String path;
        int[] rect;
        int blend;

        public Layer(int index,String ty, String path) {
            this.index = index;
            type = ty;
            this.path = path;
        }

        /**
         * Stores the edges as left, top, right, bottom rather than width and height; with left and
         * top at 0 the two agree.
         */
        public void setRect(int left,int top,int right,int bottom){
            rect = new int[4];
            rect[0] = left;
            rect[1] = top;
            rect[2] = right;
            rect[3] = bottom;
        }
    }

    static class Template{
        float version = 1.0f;
        List<GenerateJsonEx.Element> elements;
    }

    static class Element{
        float[] size;
        int index;
        String key,image;
        int editable = 1;
    }
}

/*
 * Converts asset folders into compose.json and template.json. main reads the flags and sends each
 * folder to generaterOutJson, which parses data.json with Gson, gives audio a fixed name,
 * re-encodes any .mp4 through transMp4 and ./ffmpeg, writes both files and moves data.json and
 * images into res. transMp4 gets the frame rate and the presence of audio from getMpegSimpleInfo,
 * which parses ./ffprobe output. The static enableAn flag is set in main before any folder is
 * handled, and transMp4 reads it.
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

public class GenerateJsonEx {

    /**
     * Set by -an; forces the video-only encode, so overlays lose any audio track.
     */
    private static boolean enableAn = false;

    public static void main(String[] args) {
        //解析参数
        boolean isFolder = true;
        // Only -an and -file are recognized; the last argument is always the path, whether or not
        // flags precede it.
        for (String str : args) {
            if (str.equals("-an")) {
                enableAn = true;
            }
            if (str.equals("-file")) {
                isFolder = false;
            }
        }
        //得到要转码的目标文件夹
        String path = args[args.length - 1];
        System.out.println("Generate In " + path);
        File pFile = new File(path);
        //处理目标文件夹下文件
        if (!isFolder) {
            // -file treats the path as one folder, or as a single .mp4 to re-encode beside itself;
            // any other file does nothing.
            if (pFile.isDirectory()) {
                generaterOutJson(pFile);
            } else if (path.endsWith(".mp4")) {
                transMp4(pFile.getParentFile(), pFile);
            }
        } else {
            // Otherwise each direct subfolder is one asset folder, and files at the top level are
            // skipped.
            File[] files = pFile.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    System.out.println(file.getName());
                    generaterOutJson(file);
                }
            }
        }
        System.out.println("Generate OK!!!");
    }

    /**
     * Requires data.json at the folder root; a folder without it, such as one whose data.json was
     * already moved into res, is skipped.
     */
    private static void generaterOutJson(File file) {
        //存储转换后的文件
        Compose compose = new Compose();
        Template template = new Template();
        compose.layers = new ArrayList<>();
        //文件列表
        File[] files = file.listFiles();
        // noReplaceStr stays null when noreplace.txt cannot be read, and then every valid asset
        // becomes an editable element.
        String noReplaceStr = null;
        try {
            noReplaceStr = FileUtils.readFileToString(new File(file, "noreplace.txt"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String json = getJsonStr(file, "data.json");
        DataJson in = new Gson().fromJson(json, DataJson.class);
        if (in == null) return;
        // Integer milliseconds: ip=10, op=130, fr=24 gives 1000*120/24 = 5000.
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
                // Indexes are fixed per kind: slide 0, video 1, audio 2. The video covers the full
                // canvas and uses blend 1.
                Layer video = new Layer(1, "video", reName);
                video.setRect(0,0,compose.w,compose.h);
                video.blend = 1;
                compose.layers.add(video);
            }
            if(f.getName().endsWith(".mp3")) {
                String reName = "audio.mp3";
                // Each .mp3 or .aac file takes the fixed name audio.mp3 or audio.aac.
                f.renameTo(new File(file, reName));
                compose.layers.add(new Layer(2,"audio",reName));
            }
            if(f.getName().endsWith(".aac")) {
                String reName = "audio.aac";
                f.renameTo(new File(file, reName));
                compose.layers.add(new Layer(2,"audio",reName));
            }
            // Any name ending in data.json triggers the slide layer, but the assets come from the
            // data.json parsed above.
            if(f.getName().endsWith("data.json")){

                Layer layer = new Layer(0, "slide", "res");
                layer.setRect(0,0,compose.w,compose.h);
                layer.blend = 0;
                // Inserted at the front so the slide is the first layer whatever order the listing
                // returns.
                compose.layers.add(0,layer);

                if(in.assets!=null){

                    template.elements = new ArrayList<>();

                    for(int i=0;i<in.assets.size();i++) {
                        ImgAss imgAss = in.assets.get(i);
                        if(imgAss.w==0 || imgAss.h==0 || imgAss.id==null) continue;
                        // A substring test on the whole noreplace.txt text; a listed asset gets no
                        // template entry.
                        if(noReplaceStr!=null && noReplaceStr.contains(imgAss.p)) continue;
                        Element element = new Element();
                        element.size = new float[2];
                        element.size[0] = imgAss.w;
                        element.size[1] = imgAss.h;
                        element.key = imgAss.id;
                        // u and p are joined with the platform separator unless u already ends
                        // with one, then prefixed with res because images moves there: u="images"
                        // with p="img_2.png" gives "res/images/img_2.png" on '/' systems.
                        element.image = imgAss.u.endsWith(File.separator) ? imgAss.u + imgAss.p : imgAss.u + File.separator + imgAss.p;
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
        // The move happens after both JSON files are written, and the rename results are not
        // checked.
        new File(file,"data.json").renameTo(new File(resFolder,"data.json"));
        new File(file,"images").renameTo(new File(resFolder,"images"));
    }

    /**
     * Renames the input to temp.mp4, writes overlay.mp4 and deletes temp.mp4, returning
     * "overlay.mp4"; when ffmpeg fails, the input gets its own name back and that is returned.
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
            // mpegSize is {width, height, fps, hasAudio}; fps becomes the -g keyframe interval, so
            // 30 gives one keyframe every 30 frames.
            int[] mpegSize = getMpegSimpleInfo(fileTemp.getAbsolutePath());

            boolean includeAudio = enableAn?false:(mpegSize[3]==1);
            if(includeAudio){
                //拆分音视频
                String tmpNameVideo = "xxxtmpvideo.mp4";
                String tmpNameAudio = "xxxtmpaudio.m4a";
                File tempFileVideo = new File(parentFile, tmpNameVideo);
                File tempFileAudio = new File(parentFile, tmpNameAudio);
                try {
                    // The first two passes split the source into video-only and audio-only files
                    // without re-encoding; their exit codes are not checked.
                    String[] command = new String[]{"./ffmpeg", "-i", fileTemp.getAbsolutePath(), "-an", "-y", "-vcodec", "copy", tempFileVideo.getAbsolutePath()};
                    Process process = quiet.command(command).start();
                    process.waitFor();

                    command = new String[]{"./ffmpeg", "-i", fileTemp.getAbsolutePath(), "-vn", "-y", "-acodec", "copy", tempFileAudio.getAbsolutePath()};
                    process = quiet.command(command).start();
                    process.waitFor();

                    // The merge re-encodes video as H.264 baseline level 3.0 with no B-frames,
                    // copies the audio unchanged and puts the index at the start of the file.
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
        if (!done) {
            fileTemp.renameTo(f);
            return f.getName();
        }
        return reName;
    }

    /**
     * Parses the key=value lines of ./ffprobe -show_streams into {width, height, fps, hasAudio};
     * stdout is drained before waitFor so the process cannot stall on a full pipe.
     */
    private static int[] getMpegSimpleInfo(String mp4) {
        int width = 0;
        int height = 0;
        // fps starts at 25 and can only rise through Math.max, so a 24 fps video still yields 25.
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
                // When several streams print width= or height=, the last line read wins.
                if(line.startsWith(widthStr)){
                    String widthS = line.substring(widthStr.length());
                    width = Integer.valueOf(widthS);
                }
                if(line.startsWith(heightStr)){
                    String heightS = line.substring(heightStr.length());
                    height = Integer.valueOf(heightS);
                }
                if(line.startsWith(fpsStr)){
                    int i = line.indexOf("/");
                    // e.g. "avg_frame_rate=30/1" gives 30, and "30000/1001" rounds to 30, which then
                    // becomes the GOP.
                    String substring = line.substring(fpsStr.length(), i);
                    fps = Math.max(fps,Math.round(Float.valueOf(substring) / Float.valueOf(line.substring(i + 1))));
                }
                // Any audio stream sets hasAudio to 1.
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
     * Write errors are only printed, so the caller cannot tell whether the file exists.
     */
    private static void saveStrToFile(String outJson, File outFile) {
        try {
            FileUtils.writeStringToFile(outFile, outJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on a read failure; Gson then yields null, which generaterOutJson treats as no
     * data.json.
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
     * Gson fills these fields from the data.json keys of the same names; absent keys leave 0 or
     * null.
     */
    static class DataJson {
        int fr;
        int w, h;
        int ip, op;
        List<ImgAss> assets;
    }

    /**
     * One assets entry; entries whose w or h is 0 or whose id is null are skipped.
     */
    static class ImgAss {
        String id;
        int w, h;
        String u;
        String p;
    }

    /**
     * Serialized as compose.json, so the field names are the JSON keys.
     */
    static class Compose{
        float version = 1.0f;
        int lifetime;
        int w,h;
        int fps;
        List<Layer> layers;
    }

    /**
     * type is "slide", "video" or "audio" as built by generaterOutJson, and path is relative to
     * the folder.
     */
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
         * Stores left, top, right, bottom rather than width and height; generaterOutJson always
         * passes 0, 0, w, h.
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
        List<Element> elements;
    }

    /**
     * One template entry per replaceable asset: key is the asset id, size holds its w and h, and
     * image is its path under res.
     */
    static class Element{
        float[] size;
        int index;
        String key,image;
        int editable = 1;
    }
}

/*
 * Runs GenerateJson and GenerateJsonEx as separate processes on template folders built in
 * temporary directories, then checks the JSON files they write, the files they move and the
 * overlay video they encode. A shared setup links ffmpeg and ffprobe into the working directory
 * and makes one short clip, which each template copies. The tests cover folder, file, -an and -vex
 * modes, reruns, fractional frame rates and clips that ffmpeg cannot read.
 */
package evdador;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenerateJsonTest {

    /**
     * The asset image_1 has u without a trailing slash, and comp_0 has no size; the tests show how
     * the generators treat each, and the duration comes from (op - ip) / fr.
     */
    static final String DATA_JSON = "{\"fr\":30,\"w\":720,\"h\":1280,\"ip\":15,\"op\":90,\"assets\":["
            + "{\"id\":\"image_0\",\"w\":100,\"h\":200,\"u\":\"images/\",\"p\":\"img_0.png\"},"
            + "{\"id\":\"image_1\",\"w\":50,\"h\":60,\"u\":\"images\",\"p\":\"img_1.png\"},"
            + "{\"id\":\"comp_0\",\"layers\":[]}]}";

    /**
     * Shared by all tests and filled once in the setup with the reference clip.
     */
    @TempDir
    static File clips;

    /** The generators run ./ffmpeg and ./ffprobe from the working directory, as a user starts them. */
    @BeforeAll
    static void linkFfmpegAndMakeAClip() throws Exception {
        // NOFOLLOW_LINKS makes an existing link, even a dangling one, count as present, so a rerun
        // does not fail when it creates the link again.
        for (String tool : new String[]{"ffmpeg", "ffprobe"}) {
            Path link = Path.of(tool);
            if (!Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(link, Path.of("/usr/bin", tool));
            }
        }
        // Makes a one-second 64x64 test pattern at 30 fps with a sine tone; -shortest ends the
        // file with the shorter stream.
        run("./ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=30", "-f", "lavfi",
                "-i", "sine=duration=1", "-shortest", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                new File(clips, "clip.mp4").getAbsolutePath());
    }

    static String run(String... command) throws Exception {
        // Merging stderr into stdout puts ffmpeg's log into the failure message, and reading all
        // output before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /**
     * Builds a template folder: the Lottie data, a noreplace.txt that names img_1.png, an empty
     * song and image, and a copy of the clip; writeStringToFile creates missing parent folders.
     */
    static File template(File dir) throws IOException {
        FileUtils.writeStringToFile(new File(dir, "data.json"), DATA_JSON, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "noreplace.txt"), "img_1.png\n", StandardCharsets.UTF_8);
        FileUtils.touch(new File(dir, "song.mp3"));
        FileUtils.touch(new File(dir, "images/img_0.png"));
        FileUtils.copyFile(new File(clips, "clip.mp4"), new File(dir, "clip.mp4"));
        return dir;
    }

    /** Each program starts in a JVM of its own, as a user starts it: their flags are static. */
    static void start(Class<?> program, String... args) throws Exception {
        // Four fixed slots come first (the running JVM's java binary, -cp, the test classpath and
        // the main class), and the program arguments follow.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = program.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        run(command);
    }

    static JsonObject read(File dir, String name) throws IOException {
        return JsonParser.parseString(FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * ffprobe prints one key=value line per stream property, so callers can search for entries
     * such as codec_name=h264.
     */
    static String streams(File dir) throws Exception {
        return run("./ffprobe", "-v", "error", "-show_streams", new File(dir, "overlay.mp4").getAbsolutePath());
    }

    @Test
    void folderModeWritesConfigJsonAndABaselineOverlayWithAudio(@TempDir File root) throws Exception {
        File dir = template(new File(root, "t1"));
        start(GenerateJson.class, root.getPath());

        JsonObject config = read(dir, "config.json");
        assertEquals(720, config.get("width").getAsInt());
        assertEquals(1280, config.get("height").getAsInt());
        assertEquals(30, config.get("fps").getAsInt());
        // The duration is 1000 * (90 - 15) / 30 = 2500 milliseconds.
        assertEquals(1000 * (90 - 15) / 30, config.get("duration").getAsInt());
        JsonArray layers = config.getAsJsonArray("layers");
        // Only the lottie layer has a fixed position, so the audio and overlay layers are checked
        // with contains, in any order.
        assertEquals(3, layers.size());
        assertEquals("{\"type\":\"lottie\",\"path\":\"data.json\"}", layers.get(0).toString());
        assertTrue(layers.contains(JsonParser.parseString("{\"type\":\"audio\",\"path\":\"audio.mp3\"}")));
        assertTrue(layers.contains(JsonParser.parseString("{\"type\":\"overlay_video\",\"path\":\"overlay.mp4\"}")));
        // comp_0 gives no element, image_1, which noreplace.txt names, is typed image rather than
        // media, and its keyPath gains the slash missing from u.
        assertEquals("[{\"contentSize\":[100.0,200.0],\"id\":\"0\",\"imageId\":\"image_0\",\"keyPath\":\"images/img_0.png\",\"mediaId\":\"0\",\"type\":\"media\"},"
                        + "{\"contentSize\":[50.0,60.0],\"id\":\"1\",\"imageId\":\"image_1\",\"keyPath\":\"images/img_1.png\",\"mediaId\":\"1\",\"type\":\"image\"}]",
                config.getAsJsonArray("elements").toString());

        assertTrue(new File(dir, "audio.mp3").exists());
        // The clip is replaced by overlay.mp4, which must be H.264 Constrained Baseline and keep
        // the audio.
        assertFalse(new File(dir, "clip.mp4").exists());
        String streams = streams(dir);
        assertTrue(streams.contains("codec_name=h264"), streams);
        assertTrue(streams.contains("profile=Constrained Baseline"), streams);
        assertTrue(streams.contains("codec_type=audio"), streams);
    }

    @Test
    void fileModeWithAnDropsTheAudio(@TempDir File root) throws Exception {
        File dir = template(new File(root, "one"));
        start(GenerateJson.class, "-an", "-file", dir.getPath());

        assertTrue(new File(dir, "config.json").exists());
        String streams = streams(dir);
        assertTrue(streams.contains("codec_type=video"), streams);
        assertFalse(streams.contains("codec_type=audio"), streams);
    }

    @Test
    void vexAndGenerateJsonExWriteComposeAndTemplateAndMoveIntoRes(@TempDir File root) throws Exception {
        File vex = template(new File(root, "vex/t1"));
        // Both programs get the parent folder, so each treats t1 as one template.
        start(GenerateJson.class, "-vex", vex.getParent());
        File ex = template(new File(root, "ex/t1"));
        start(GenerateJsonEx.class, ex.getParent());

        for (File dir : new File[]{vex, ex}) {
            JsonObject compose = read(dir, "compose.json");
            // lifetime carries the same 2500 ms as the config duration above.
            assertEquals(2500, compose.get("lifetime").getAsInt());
            assertEquals(30, compose.get("fps").getAsInt());
            assertEquals(720, compose.get("w").getAsInt());
            assertEquals(1280, compose.get("h").getAsInt());
            JsonArray layers = compose.getAsJsonArray("layers");
            assertEquals(3, layers.size());
            assertEquals("{\"index\":0,\"type\":\"slide\",\"path\":\"res\",\"rect\":[0,0,720,1280],\"blend\":0}", layers.get(0).toString());
            assertTrue(layers.contains(JsonParser.parseString("{\"index\":1,\"type\":\"video\",\"path\":\"overlay.mp4\",\"rect\":[0,0,720,1280],\"blend\":1}")));
            assertTrue(layers.contains(JsonParser.parseString("{\"index\":2,\"type\":\"audio\",\"path\":\"audio.mp3\",\"blend\":0}")));
            // Compared as a string, so the key order and the res/ prefix on the image path must
            // match exactly; only image_0 appears.
            assertEquals("{\"version\":1.0,\"elements\":[{\"size\":[100.0,200.0],\"index\":0,\"key\":\"image_0\",\"image\":\"res/images/img_0.png\",\"editable\":1}]}",
                    read(dir, "template.json").toString());

            assertFalse(new File(dir, "data.json").exists());
            assertFalse(new File(dir, "images").exists());
            assertTrue(new File(dir, "res/data.json").exists());
            assertTrue(new File(dir, "res/images/img_0.png").exists());
            assertTrue(new File(dir, "overlay.mp4").exists());
        }

        // A rerun finds data.json already moved into res and skips the folder.
        start(GenerateJson.class, "-vex", vex.getParent());
        start(GenerateJsonEx.class, ex.getParent());
        // The rerun must leave the moved data in place.
        assertTrue(new File(ex, "res/data.json").exists());
    }

    @Test
    void aFractionalFrameRateGivesAKeyframeEachSecond(@TempDir File root) throws Exception {
        for (Class<?> program : new Class<?>[]{GenerateJson.class, GenerateJsonEx.class}) {
            // Each program gets its own folder, named after its class, so the two overlay outputs
            // never collide.
            File clip = new File(root, program.getSimpleName() + "/ntsc.mp4");
            clip.getParentFile().mkdirs();
            // A two-second clip at 30000/1001 fps, about 29.97 fps, with around 60 frames.
            run("./ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x64:rate=30000/1001",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", clip.getAbsolutePath());
            start(program, "-file", clip.getPath());

            String frames = run("./ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "frame=key_frame",
                    "-of", "csv", new File(clip.getParentFile(), "overlay.mp4").getAbsolutePath());
            // The csv output has a frame,1 line for each key frame; splitting with limit -1 keeps
            // trailing empty pieces, so the piece count minus one gives the count, for example 3
            // pieces giving 2 key frames.
            assertEquals(2, frames.split("frame,1", -1).length - 1, frames);
        }
    }

    @Test
    void aClipThatFfmpegCannotReadIsKeptUnderItsNameAndNamedInTheLayer(@TempDir File root) throws Exception {
        File json = template(new File(root, "json/t1"));
        File ex = template(new File(root, "ex/t1"));
        for (File dir : new File[]{json, ex}) {
            // Overwrites the copied clip with plain text that ffmpeg cannot decode.
            FileUtils.writeStringToFile(new File(dir, "clip.mp4"), "not a video", StandardCharsets.UTF_8);
        }
        start(GenerateJson.class, json.getParent());
        start(GenerateJsonEx.class, ex.getParent());

        for (File dir : new File[]{json, ex}) {
            // The unreadable clip must survive unchanged, and no temp.mp4 may be left behind.
            assertEquals("not a video", FileUtils.readFileToString(new File(dir, "clip.mp4"), StandardCharsets.UTF_8));
            assertFalse(new File(dir, "temp.mp4").exists());
        }
        assertTrue(read(json, "config.json").getAsJsonArray("layers")
                .contains(JsonParser.parseString("{\"type\":\"overlay_video\",\"path\":\"clip.mp4\"}")));
        assertTrue(read(ex, "compose.json").getAsJsonArray("layers")
                .contains(JsonParser.parseString("{\"index\":1,\"type\":\"video\",\"path\":\"clip.mp4\",\"rect\":[0,0,720,1280],\"blend\":1}")));
    }
}

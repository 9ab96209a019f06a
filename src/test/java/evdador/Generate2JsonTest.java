/*
 * Checks that Generate2Json rewrites config.json only in the folders it lists. The test writes one
 * config into a listed folder and one into an unlisted folder, both under a fixed absolute asset
 * folder, because main takes no arguments. It then runs the program and removes afterwards only
 * the directories it created.
 */
package evdador;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Generate2JsonTest {

    static final String CONFIG = "{\"width\":720,\"height\":1280,\"duration\":2500,\"fps\":30,\"version\":1,"
            + "\"layers\":[{\"type\":\"lottie\",\"path\":\"data.json\"}],"
            + "\"elements\":[{\"contentSize\":[100.0,200.0],\"id\":\"0\",\"imageId\":\"image_0\",\"keyPath\":\"images/img_0.png\",\"mediaId\":\"0\",\"type\":\"media\"}]}";

    @Test
    void mainSetsEachKeyPathToItsImageIdInTheListedFoldersOnly() throws Exception {
        File mv = new File("/Users/devuser/workspace/StorySDK/app/src/main/assets/mv");
        File made = mv;
        while (!made.getParentFile().exists()) made = made.getParentFile();
        // True only when the asset folder already existed, in which case cleanup removes just the
        // two test subfolders.
        boolean madeNothing = made == mv && mv.exists();
        File listed = new File(mv, "1031/config.json");
        File unlisted = new File(mv, "zz-unlisted-test/config.json");
        try {
            FileUtils.writeStringToFile(listed, CONFIG, StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(unlisted, CONFIG, StandardCharsets.UTF_8);

            Generate2Json.main(new String[0]);

            // In the listed folder each keyPath becomes its imageId, so images/img_0.png turns
            // into image_0, and the unlisted copy stays byte for byte the same.
            assertEquals(CONFIG.replace("images/img_0.png", "image_0"), FileUtils.readFileToString(listed, StandardCharsets.UTF_8));
            assertEquals(CONFIG, FileUtils.readFileToString(unlisted, StandardCharsets.UTF_8));
        } finally {
            if (madeNothing) {
                FileUtils.deleteDirectory(listed.getParentFile());
                FileUtils.deleteDirectory(unlisted.getParentFile());
            } else {
                FileUtils.deleteDirectory(made);
            }
        }
    }
}

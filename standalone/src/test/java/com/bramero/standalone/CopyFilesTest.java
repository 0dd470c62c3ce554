/*
 * Disabled helper that fills a fixed folder with copies of its .msg files, making 100 numbered
 * copies of each.
 */
package com.bramero.standalone;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

public class CopyFilesTest {

    @Test
    @Disabled
    public void copyFiles() throws Exception {
        String folder = "/Users/sampleuser/Desktop/in";
        // listFiles returns null for a missing folder, which makes this loop throw.
        for (File file : new File(folder).listFiles()) {
            String absolutePathFile = file.getAbsolutePath();
            if (absolutePathFile.endsWith(".msg")) {
                System.out.println(absolutePathFile);
                for (int i = 0; i < 100; i++) {
                    // For a.msg this gives a0.msg through a99.msg beside it, and REPLACE_EXISTING
                    // lets reruns overwrite them.
                    String targetFile = absolutePathFile.replace(".msg", "") + i + ".msg";
                    Files.copy(Paths.get(absolutePathFile).toAbsolutePath(),
                            Paths.get(targetFile).toAbsolutePath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

/*
 * Stand-in for the phone's own files that the app reads and writes at fixed paths: the clogo
 * partition (a plain file here instead of a block device), the folder /data/local/moodle that the
 * boot animation goes to, and the system image's default logo at /system/media/default-sol/sol.png
 * (a copy of default-sol.png beside this file). Runs here are root, so these paths can be made.
 */
package phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Builds the fixed paths a run needs; each layOut call empties the clogo file and overwrites the
 * default logo from the bundled copy.
 */
public final class PhoneFiles {

    public static final File CLOGO_PARTITION =
            new File("/dev/block/platform/msm_sdcc.1/by-name/clogo");
    public static final File BOOT_ANIMATION = new File("/data/local/moodle/bootanimation.zip");
    public static final File DEFAULT_SOL = new File("/system/media/default-sol/sol.png");

    private PhoneFiles() {
    }

    /** Lays out an empty clogo partition, the boot animation folder and the default logo. */
    public static void layOut() throws IOException {
        CLOGO_PARTITION.getParentFile().mkdirs();
        new FileOutputStream(CLOGO_PARTITION).close();
        BOOT_ANIMATION.getParentFile().mkdirs();
        DEFAULT_SOL.getParentFile().mkdirs();
        try (InputStream png = PhoneFiles.class.getResourceAsStream("default-sol.png")) {
            Files.copy(png, DEFAULT_SOL.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

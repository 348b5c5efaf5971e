package com.motorola.moodles;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * MoodleZipHelper is utility class for Moodle module. MoodleZipHelper has following tasks
 * a)create zip file for boot animation.
 *
 */
public class MoodleZipHelper {

    private ArrayList<String> filePathArray  = new ArrayList<String>();
    Context mContext;

    // Destination path where the boot files are copied.
    String mBootFilesDest;

    public MoodleZipHelper(Context context) {
        mContext = context;
        // Yields "/data/data/<package>/bootanimation/". The trailing slash is required because
        // copyFile and fillFilePathArray append file names directly.
        mBootFilesDest = Environment.getDataDirectory() + "/data/" + context.getPackageName()
                + "/bootanimation/";
    }

    /**
     * Fills the Arraylist with the boot animation file paths which are to be added to zip file.
     *
     * @param folder : Contain the path of the boot files.
     * @param filename : Prefix added to each file name.
     */
    private void fillFilePathArray(File folder, String filename) {
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "fillFilePathArray()");
        }

        int i = 0;
        // Only plain files are collected, and subdirectories are skipped. Each call inserts from
        // index 0 onward.
        for (final File fileEntry : folder.listFiles()) {
            if (!fileEntry.isDirectory()) {
                // The prefix is the folder path with its trailing slash, so each stored entry is
                // an absolute path.
                filePathArray.add(i++, filename + fileEntry.getName());
            }
        }
    }

    /**
     * Copies the boot animation file from asset directory to specified path.
     *
     * @param filename : Name of the file to be copied.
     * @param destName : Destination path where the file need to be copied.
     * @param srcPath : Asset path the file is copied from.
     * @return true once the file is written
     */
    private boolean copyFile(String filename, String destName, String srcPath) {
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "copyFile() : " + filename + " from " + srcPath + " to " + destName);
        }
        BufferedInputStream is = null;
        ByteArrayOutputStream os = null;
        BufferedOutputStream bs = null;
        boolean copied = false;

        try {
            is = new BufferedInputStream(mContext.getAssets().open(srcPath + filename));
            os = new ByteArrayOutputStream();

            byte[] b = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = is.read(b)) != -1) {
                os.write(b, 0, bytesRead);
            }

            byte[] bytes = os.toByteArray();
            bs = new BufferedOutputStream(new FileOutputStream(destName + filename));

            bs.write(bytes);
            copied = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bs != null)
                    bs.close();
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copied;
    }

    /**
     * Creates a boot animation folder in dataFile directory and copies all the boot related files
     * from asset manager. Then calls createAndCopyZip() to create a boot animation zip file.
     */
    protected boolean createBootAnimation(String moodleName) {
        // The default " " never equals "vzw", so an unset or empty property selects the generic
        // files.
        String carrier = SystemPropertiesWrapper.getProperty("ro.carrier", " ");
        File dest = new File(mBootFilesDest);
        dest.mkdirs();

        if (MoodleUtils.isInfoLogging()) {
            Log.i("MOODLE", "Carrier: " + carrier);
        }

        // The intro file is copied for every carrier. Each branch below adds its own second video
        // and its own videodesc.txt.
        boolean copied = copyFile("01_intro.mp4", mBootFilesDest,
                "moodles/" + moodleName + "/bootanimation/");

        // Copy all Boot related files from assets to temp directory.
        if (carrier.equals("vzw")) {
            copied &= copyFile("02_vzw_fade.mp4", mBootFilesDest,
                    "moodles/" + moodleName + "/"
                    + "bootanimation/" + "vzw/");
            copied &= copyFile("03_vzw_loop.mp4", mBootFilesDest,
                    "moodles/" + moodleName + "/"
                    + "bootanimation/" + "vzw/");
            copied &= copyFile("videodesc.txt", mBootFilesDest,
                    "moodles/" + moodleName + "/"
                    + "bootanimation/" + "vzw/");
        } else {
            copied &= copyFile("02_loop.mp4", mBootFilesDest,
                    "moodles/" + moodleName + "/bootanimation/");
            copied &= copyFile("videodesc.txt", mBootFilesDest,
                    "moodles/" + moodleName + "/bootanimation/");
        }

        // A file that failed to copy fails the animation; no archive is built without it.
        return copied && createAndCopyZip();
    }

    /**
     * Creates a bootanimation.zip file in /data/local/moodle/ directory.
     */
    private boolean createAndCopyZip() {
        boolean status = false;
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "createAndCopyZip()");
        }

        // Fill filePathArray that contains filePath of the boot animation file.
        fillFilePathArray(new File(mBootFilesDest), mBootFilesDest);
        // With fewer than two files, no archive is built and any existing zip at the destination
        // is left in place.
        if (filePathArray.size() < 2) {
            status = false;
        } else {
            // delete bootanimation.zip file if exists
            File bootFile = new File("/data/local/moodle/bootanimation.zip");
            if (bootFile.exists()) {
                bootFile.delete();
            }

            ZipOutputStream out = null;
            BufferedInputStream origin = null;
            try {
                byte[] data = new byte[4096];
                bootFile.setExecutable(true);
                FileOutputStream dest = new FileOutputStream("/data/local/moodle/bootanimation.zip");
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                // The last setMethod call wins, so STORED is the default for entries. The
                // compression level only affects DEFLATED entries.
                out.setMethod(ZipOutputStream.DEFLATED);
                out.setLevel(Deflater.NO_COMPRESSION);
                out.setMethod(ZipOutputStream.STORED);

                // Creating zip file with compression disabled.
                Iterator<String> itr = filePathArray.iterator();
                while (itr.hasNext()) {
                    int count;
                    String path = itr.next();
                    FileInputStream finput = new FileInputStream(path);
                    origin = new BufferedInputStream(finput, 4096);

                    // Entries are named by base name, so the archive is flat.
                    ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") + 1));
                    File file = new File(path);

                    // The mark limit exceeds the file length, so reset() still works after the
                    // whole file has been read for the CRC. The buffer grows to hold the file.
                    origin.mark((int) (file.length() + 5));

                    // A STORED entry must have CRC, size and compressed size set before
                    // putNextEntry, or ZipOutputStream throws. That is why the file is read twice.
                    entry.setMethod(ZipEntry.STORED);

                    CRC32 tempCrc = new CRC32();
                    while ((count = origin.read(data, 0, data.length)) != -1) {
                        tempCrc.update(data, 0, count);
                    }

                    entry.setCrc(tempCrc.getValue());
                    entry.setSize(file.length());
                    entry.setCompressedSize(file.length());

                    // Rewinds so the same bytes are written after the CRC pass.
                    origin.reset();
                    out.putNextEntry(entry);

                    while ((count = origin.read(data, 0, data.length)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                    origin.close();
                }

                out.setMethod(ZipOutputStream.STORED);
                out.close();

                // Lets other processes read the archive; only this app may write it. The command
                // is started but not waited for.
                Runtime.getRuntime().exec(new String[] {
                        "chmod", "644", "/data/local/moodle/bootanimation.zip"
                });

                // Deleting bootanimation folder in dataFile directory
                MoodleUtils.deleteDirectoryRecursive(new File(mBootFilesDest));

                status = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (origin != null)
                        origin.close();
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }
}

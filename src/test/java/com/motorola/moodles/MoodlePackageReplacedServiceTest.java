/*
 * Checks the service that MY_PACKAGE_REPLACED starts: it removes the boot animation, rewrites the
 * clogo with the default logo, records the default media as set, re-enables the boot receiver and
 * starts the change service. A signature image beside the logo is engraved over the logo, which is
 * centred on a screen-sized canvas; a signature of the wrong size gives the plain logo and an
 * error event. replacePackage runs only the first service, so the change service it starts stays
 * queued for the checks.
 */
package com.motorola.moodles;

import static com.motorola.moodles.MoodleChangeServiceTest.DEFAULT_SOL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.PhoneFiles;

@RunWith(RobolectricTestRunner.class)
public class MoodlePackageReplacedServiceTest {

    /**
     * Written per test by signature and deleted in tearDown, so a test that writes none sees no
     * file.
     */
    private static final File SIGNATURE = new File("/customize/clogo_signature.png");

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        PhoneFiles.layOut();
        // A replaced package runs in a new process, where no metrics context is set yet.
        MoodleMetrics.setContext(null);
    }

    @After
    public void tearDown() {
        SIGNATURE.delete();
    }

    /** Sends MY_PACKAGE_REPLACED and runs the service it starts. */
    private void replacePackage() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        // The broadcast must have started exactly this service, and started it first.
        assertEquals(MoodlePackageReplacedService.class.getName(),
                started.getComponent().getClassName());
        Phone.runService(started);
    }

    /** Writes a transparent signature with opaque black pixels at the given points. */
    private static void signature(int width, int height, int... xy) throws Exception {
        // A new image is all zeros, so every pixel not listed stays fully transparent; xy holds x,
        // y pairs, and an odd count makes the last pair read past the end of the array.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < xy.length; i += 2) {
            image.setRGB(xy[i], xy[i + 1], 0xFF000000);
        }
        SIGNATURE.getParentFile().mkdirs();
        ImageIO.write(image, "png", SIGNATURE);
    }

    @Test
    public void packageReplacedRestoresTheDefaults() throws Exception {
        // A one-byte archive and a disabled receiver give the service state to undo.
        Files.write(PhoneFiles.BOOT_ANIMATION.toPath(), new byte[] {1});
        MoodleUtils.disableComponent(mApp, MoodleBootReceiver.class);

        replacePackage();

        assertFalse(PhoneFiles.BOOT_ANIMATION.exists());
        MoodleChangeServiceTest.assertDefaultLogo();
        assertTrue(mApp.getSharedPreferences("moodle_shared_pref", Context.MODE_PRIVATE)
                .getBoolean("is-default-media-set", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mApp, MoodleBootReceiver.class)));
        assertEquals(MoodleChangeService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signatureIsEngravedOverTheCentredLogo() throws Exception {
        DisplayMetrics display = new DisplayMetrics();
        ((WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(display);
        // The canvas is portrait, with the shorter side as its width. On a 1080x1920 display, the
        // 24x16 logo starts at (528, 952) and so covers (540, 960), the signature's centre point.
        int width = Math.min(display.widthPixels, display.heightPixels);
        int height = Math.max(display.widthPixels, display.heightPixels);
        int x = width / 2;
        int y = height / 2;
        signature(width, height, 0, 0, x, y);

        replacePackage();

        Clogo clogo = new Clogo();
        assertEquals(width, clogo.width);
        assertEquals(height, clogo.height);
        // A signature pixel over the background gives 0x555555 and one over the logo gives
        // 0xFFFFFF, while (x + 1, y), which is unmarked, keeps the logo's colour.
        assertEquals(0x555555, clogo.rgb(0, 0));
        assertEquals(0xFFFFFF, clogo.rgb(x, y));
        assertEquals(DEFAULT_SOL, clogo.rgb(x + 1, y));
        assertEquals(DEFAULT_SOL, clogo.rgb((width - 24) / 2, (height - 16) / 2));
        // The pixel just left of the logo and the bottom-right corner show the 0xFFFFFF
        // background.
        assertEquals(0xFFFFFF, clogo.rgb((width - 24) / 2 - 1, (height - 16) / 2));
        assertEquals(0xFFFFFF, clogo.rgb(width - 1, height - 1));
    }

    @Test
    public void signatureOfAnotherSizeGivesThePlainLogoAndError3() throws Exception {
        // A 10x10 signature does not match the screen, so it is not used.
        signature(10, 10, 0, 0);

        replacePackage();

        MoodleChangeServiceTest.assertDefaultLogo();
        List<String> events = Phone.checkinEvents();
        // Even with the metrics context cleared in setUp, exactly one event reaches the log, and
        // it is the error.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("id=MoodleError"));
        assertTrue(events.get(0), events.get(0).contains("[error=3]"));
        assertTrue(events.get(0), events.get(0).contains("[name=default-sol]"));
    }
}

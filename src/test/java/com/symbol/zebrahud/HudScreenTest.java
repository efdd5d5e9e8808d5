/*
 * Robolectric tests with native graphics that drive the HUD screen functions against a simulated
 * 200x100 device, then decode the last image sent to it and check pixels. JSON layouts place
 * widgets between named guidelines, each set at a fraction of the screen. A layout can be given a
 * parent whose guidelines and widgets come before its own. setUp writes a green logo file that
 * layouts and the splash argument refer to by name. Further tests cover showing a bitmap, title
 * and message text, the interrupted screen, layout parsing, and file access that needs a storage
 * permission, with null inputs clearing the device image.
 */
package com.symbol.zebrahud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sim.HudDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudScreenTest {

    /**
     * The guideline mid splits the width and row splits the height at 0.5. The red TEXT widget
     * ends at mid, so it covers the left half.
     */
    static final String PARENT = "{\"guidelines\":[{\"name\":\"mid\",\"vertical\":true,\"percent\":0.5},"
            + "{\"name\":\"row\",\"vertical\":false,\"percent\":0.5}],"
            + "\"widgets\":[{\"type\":\"TEXT\",\"data\":\"Hi\",\"color_back\":\"#FF0000\",\"right\":\"mid\"}]}";

    private Activity activity;
    /**
     * At this size mid falls at x 100 and row at y 50.
     */
    private final HudDevice device = new HudDevice(200, 100);
    private Hud hud;
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        hud = new Hud(activity, device);
        // This directory is passed as the base path, so the name "logo.png" in a layout resolves
        // to the file written below.
        dir = new File(activity.getCacheDir(), "hud");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "logo.png"))) {
            out.write(png(Color.GREEN));
        }
    }

    /**
     * A 10x10 single-colour PNG; FIT_XY stretches it, so every pixel of the widget area has that
     * colour.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Bitmap shown() {
        byte[] image = device.getImage();
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * The logo sits right of mid and above row, filling the top-right quarter. The second image is
     * inline Base64 PNG data below row, filling the bottom-right quarter. show_frame decides
     * whether the blue frame is drawn.
     */
    private static String layout(boolean showFrame) {
        return "{\"show_frame\":" + showFrame + ",\"frame_color\":\"#0000FF\",\"widgets\":["
                + "{\"type\":\"IMAGE\",\"data\":\"logo.png\",\"image_scale\":\"FIT_XY\",\"left\":\"mid\",\"bottom\":\"row\"},"
                + "{\"type\":\"IMAGE\",\"data\":\"" + Base64.encodeToString(png(Color.YELLOW), Base64.NO_WRAP)
                + "\",\"image_scale\":\"FIT_XY\",\"left\":\"mid\",\"top\":\"row\"}]}";
    }

    @Test
    public void drawsAJsonScreenOnItsParentLayoutWithFrameAndSplash() throws Exception {
        // The logo is read from a file, which needs the storage permission, as
        // filesNeedStoragePermissions shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] sent = HudScreenKt.hudDrawJim(activity, hud, layout(true), dir.getPath(), null, PARENT);
        // assertEquals on arrays compares references, so the returned array is the very array the
        // device holds.
        assertEquals(sent, device.getImage());
        Bitmap screen = shown();
        // (1, 1) is blue because the frame is drawn over the red widget; (20, 80) lies in the left
        // half, and (150, 25) and (150, 75) fall in the two image quarters.
        assertEquals(Color.BLUE, screen.getPixel(1, 1));
        assertEquals(Color.RED, screen.getPixel(20, 80));
        assertEquals(Color.GREEN, screen.getPixel(150, 25));
        assertEquals(Color.YELLOW, screen.getPixel(150, 75));

        HudScreenKt.hudDrawJim(activity, hud, layout(false), dir.getPath(), null, PARENT);
        // Without the frame, the same corner shows the red text widget.
        assertEquals(Color.RED, shown().getPixel(1, 1));

        // When the layout cannot be parsed, the splash file is shown instead, so the centre pixel
        // is green; with no splash as well, the call returns null.
        HudScreenKt.hudDrawJim(activity, hud, "not a layout", dir.getPath(), "logo.png", null);
        assertEquals(Color.GREEN, shown().getPixel(100, 50));
        assertNull(HudScreenKt.hudDrawJim(activity, hud, "not a layout", dir.getPath(), null, null));
    }

    @Test
    public void showsABitmapAndClearsOnNull() throws Exception {
        Bitmap red = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The 50x50 image is not stretched across the 200-wide screen: the centre is red and a
        // pixel near the left edge stays black.
        HudScreenKt.hudScreenImage(hud, red);
        assertEquals(Color.RED, shown().getPixel(100, 50));
        assertEquals(Color.BLACK, shown().getPixel(5, 50));
        // A null bitmap returns null and leaves the device with no image.
        assertNull(HudScreenKt.hudScreenImage(hud, null));
        assertNull(device.getImage());
    }

    /**
     * Counts pixels in rows top up to bottom, exclusive, whose red channel is above 200; this
     * picks out the light text on the dark screen.
     */
    private static int whitePixels(Bitmap bitmap, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) > 200) count++;
            }
        }
        return count;
    }

    @Test
    public void showsTitleAndMessageAndClearsOnTwoNulls() throws Exception {
        HudScreenKt.hudScreenMessage(hud, "Title", "Message");
        Bitmap both = shown();
        // The title lies in the top 40 rows and the message below them, so with the message null
        // nothing light appears from row 40 down.
        HudScreenKt.hudScreenMessage(hud, "Title", null);
        Bitmap titleOnly = shown();
        assertTrue(whitePixels(titleOnly, 0, 40) > 0);
        assertTrue(whitePixels(both, 40, 100) > 0);
        assertEquals(0, whitePixels(titleOnly, 40, 100));
        assertNull(HudScreenKt.hudScreenMessage(hud, null, null));
        assertNull(device.getImage());
    }

    @Test
    public void showsTheAppInterruptedScreen() throws Exception {
        // The interrupted screen puts its text in the middle band, rows 30 to 69, and leaves the
        // top 20 rows dark.
        HudScreenKt.hudScreenAppInterrupted(hud);
        Bitmap screen = shown();
        assertTrue(whitePixels(screen, 30, 70) > 0);
        assertEquals(0, whitePixels(screen, 0, 20));
    }

    @Test
    public void initPutsTheParentFirstAndResolvesGuidelineNames() {
        ScreenData parent = ScreenDataKt.createScreenData(PARENT, null);
        ScreenData screen = ScreenDataKt.createScreenData("{\"show_frame\":false,\"guidelines\":[{\"name\":\"mid\",\"vertical\":true,\"percent\":0.8}],"
                + "\"widgets\":[{\"type\":\"TEXT\",\"top\":\"row\",\"right\":\"mid\",\"left\":\"none\"}]}", parent);
        // The parent's two guidelines come first, then the child's own mid at index 2 with 0.8;
        // component3 holds the fraction.
        assertEquals(3, screen.getListGuidelines().size());
        assertEquals(0.8f, screen.getListGuidelines().get(2).component3(), 0f);
        assertEquals(2, screen.getListWidgets().size());
        // The parent widget comes first, and its right edge resolves to the parent's mid at index
        // 0.
        assertEquals(0, screen.getListWidgets().get(0).component4());
        ScreenData.WidgetParsed own = screen.getListWidgets().get(1);
        // In the child's widget, "row" resolves to the parent's index 1 and "mid" to the child's
        // own index 2. The unknown name "none" and the missing edge both give -1.
        assertEquals(1, own.component2());
        assertEquals(-1, own.component3());
        assertEquals(2, own.component4());
        assertEquals(-1, own.component5());
        assertFalse(screen.getShowFrame());
    }

    @Test
    public void filesNeedStoragePermissions() {
        // Without the permission, no home directory comes back and loading fails, leaving the view
        // with no drawable; once granted, the same load succeeds.
        assertEquals("", FileUtil.getHomeDirectory(activity));
        ImageView view = new ImageView(activity);
        assertFalse(FileUtil.loadImageToView(view, new File(dir, "logo.png").getPath()));
        assertNull(view.getDrawable());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(FileUtil.loadImageToView(view, new File(dir, "logo.png").getPath()));
        assertNotNull(view.getDrawable());
    }
}

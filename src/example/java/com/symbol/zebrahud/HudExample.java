/*
 * Renders a guideline-based JSON layout and a two-line message on a 640×400 simulated head-up
 * display through Hud, and writes each returned PNG to the target directory. The activity comes
 * from Robolectric so views can be inflated and drawn with native graphics.
 */
package com.symbol.zebrahud;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sim.HudDevice;

/** Plays the calling app: draws two screens on the head-up display stand-in and saves what it received. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HudDevice device = new HudDevice(640, 400);
        Hud hud = new Hud(activity, device);

        // One horizontal guideline named split at 0.4 of the height; the first text ends at it and
        // the second starts at it.
        String layout = "{\"show_frame\":true,\"frame_color\":\"#1565C0\","
                + "\"guidelines\":[{\"name\":\"split\",\"vertical\":false,\"percent\":0.4}],"
                + "\"widgets\":[{\"type\":\"TEXT\",\"data\":\"Aisle 7\",\"color\":\"#FFFFFF\",\"color_back\":\"#2E7D32\",\"bold\":true,\"bottom\":\"split\"},"
                + "{\"type\":\"TEXT\",\"data\":\"Pick 3 cartons\",\"color\":\"#FFEB3B\",\"gravity\":\"LEFT\",\"top\":\"split\"}]}";
        save(HudScreenKt.hudDrawJim(activity, hud, layout, activity.getCacheDir().getPath(), null, null), "hud-screen.png");
        save(HudScreenKt.hudScreenMessage(hud, "Scan done", "42 tags read"), "hud-message.png");
    }

    private static void save(byte[] image, String name) throws Exception {
        // FileOutputStream does not create the target directory, so it has to exist beforehand.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        System.out.println("sent " + image.length + " bytes, saved as " + file.getAbsolutePath());
    }
}

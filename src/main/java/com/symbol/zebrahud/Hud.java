package com.symbol.zebrahud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sim.HudDevice;

/**
 * Renders views at the size of the head-up display and sends them to it as PNG images.
 */
public class Hud {

    private final Context context;
    private final HudDevice device;

    public Hud(Context context, HudDevice device) {
        this.context = context;
        this.device = device;
    }

    public View createHudView(int layoutId) {
        // With a null root, the layout's own root layout parameters are not applied; sendHudView
        // sets the size anyway.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * Draws the view at the display's size and sends it; returns the PNG bytes sent, or null for
     * no view.
     */
    public byte[] sendHudView(View view) throws RemoteException, IOException {
        // Null in, null out, and nothing reaches the device.
        if (view == null) return null;

        int width = device.getWidth();
        int height = device.getHeight();
        // EXACTLY forces the view to the display size, whatever its layout parameters ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Layout must follow measure and come before draw, or the view draws at size zero.
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] image = png.toByteArray();
        device.sendImage(image);
        return image;
    }

    public void clearHudDisplay() throws RemoteException {
        device.clear();
    }
}

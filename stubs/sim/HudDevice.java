// Stand-in for the head-up display (a device): holds the display size and the image it shows.
package sim;

import android.os.RemoteException;

public class HudDevice {

    private final int width;
    private final int height;
    private byte[] image;

    public HudDevice(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public synchronized void sendImage(byte[] image) throws RemoteException {
        this.image = image;
    }

    public synchronized void clear() throws RemoteException {
        image = null;
    }

    /** the image shown, or null when the display is clear */
    public synchronized byte[] getImage() {
        return image;
    }
}

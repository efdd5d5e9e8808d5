/*
 * Runs an inventory through a ReaderListener. startInventory sends START and waits for its reply.
 * A daemon thread then hands each TAG frame to the callback until inventorying is cleared, either
 * by stopInventory or by a lost connection.
 */
package device.reader;

import java.util.Arrays;

import device.api.BleReader;
import device.api.ReaderListener;
import device.ble.BaseBleDevice;
import device.protocol.BleCommand;
import device.protocol.BleCommand.CommandResult;
import rfid.reader.ConnectionCallback;
import rfid.reader.ConnectionState;
import rfid.reader.InventoryCallback;

/**
 * The inventory of a Bluetooth reader: START, then every TAG frame to the callback until STOP.
 */
public abstract class BleInventoryReader implements BleReader, ConnectionCallback {

    private final BleCommand protocol = new BleCommand();
    private ReaderListener listener;
    private volatile InventoryCallback callback;
    private volatile boolean inventorying;

    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void setInventoryCallback(InventoryCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isInventoryRunning() {
        return inventorying;
    }

    @Override
    public synchronized boolean startInventory() {
        if (listener == null || inventorying) {
            return false;
        }
        // Also keeps a stale START reply from being taken as the reply to this one.
        while (listener.readResponse() != null) {
            // drop frames left from an earlier inventory
        }
        byte[] start = protocol.buildStartInventory();
        if (listener.useSplitPackets()) {
            // Cuts the frame into PACKET-sized pieces, the last one shorter: a 45-byte frame would
            // go out as 20, 20 and 5 bytes.
            for (int i = 0; i < start.length; i += BleCommand.PACKET) {
                listener.write(Arrays.copyOfRange(start, i, Math.min(start.length, i + BleCommand.PACKET)));
            }
        } else {
            listener.write(start);
        }
        long deadline = System.nanoTime() + BaseBleDevice.TIME_OUT_DEFAULT * 1_000_000L;
        // Polls every 10 ms for up to TIME_OUT_DEFAULT ms; frames with other codes read in the
        // meantime are discarded.
        while (System.nanoTime() < deadline) {
            CommandResult r = listener.readResponse();
            if (r == null) {
                pause();
            } else if (r.cmd == BleCommand.CMD_START_INVENTORY) {
                if (!protocol.parseInventoryReply(r.data)) {
                    return false;
                }
                // Set before the thread starts, so deliverTags does not exit on its first check.
                inventorying = true;
                Thread loop = new Thread(this::deliverTags, "ble-inventory");
                loop.setDaemon(true);
                loop.start();
                return true;
            }
        }
        return false;
    }

    private void deliverTags() {
        while (inventorying) {
            CommandResult r = listener.readResponse();
            InventoryCallback cb = callback;
            if (r == null) {
                pause();
            } else if (r.cmd == BleCommand.CMD_TAG && cb != null) {
                cb.onTagRead(protocol.parseTag(r.data));
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean stopInventory() {
        // Cleared first, so deliverTags stops taking frames before STOP is sent.
        inventorying = false;
        CommandResult r = listener.request(protocol.buildStopInventory(), BaseBleDevice.TIME_OUT_DEFAULT);
        return r != null && protocol.parseInventoryReply(r.data);
    }

    /** a link that is no longer connected ends the inventory */
    @Override
    public void onConnectionChanged(ConnectionState state, Object obj) {
        // Any state other than CONNECTED, including CONNECTING, stops the delivery loop.
        if (state != ConnectionState.CONNECTED) {
            inventorying = false;
        }
    }
}

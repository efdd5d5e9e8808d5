package device.api;

import device.protocol.BleCommand.CommandResult;

/**
 * How a reader implementation reaches the Bluetooth link.
 */
public interface ReaderListener {

    /** sends the bytes as they are */
    boolean write(byte[] command);

    /** sends a command frame and waits for its reply, or null after the timeout (ms) */
    CommandResult request(byte[] command, int timeout);

    /** the next frame that no request waits for, or null */
    CommandResult readResponse();

    /**
     * BaseBleDevice's version gives the device name while connected and null otherwise.
     */
    String getDeviceInfo();

    /** whether a command must go out in packets of at most BleCommand.PACKET bytes */
    boolean useSplitPackets();
}

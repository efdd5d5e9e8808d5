/*
 * Keeps one Bluetooth link to a reader and turns the packets it notifies into frames. Incoming
 * packets collect in rx. Each complete frame goes either to the trigger listener (TRIGGER) or to
 * responseBuffer. In responseBuffer, a request waiting for that command code takes the frame, and
 * every other frame queues for getResult. Requests go out one at a time under requestLock, and
 * each connection change is stored in state before the callback hears of it.
 */
package device.ble;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import device.protocol.BleCommand;
import device.protocol.BleCommand.CommandResult;
import rfid.device.RfidDevice;
import rfid.reader.ConnectionCallback;
import rfid.reader.ConnectionState;
import rfid.reader.RfidReader;
import rfid.reader.ScannerTriggerListener;
import sim.BlePeripheral;

/**
 * The Bluetooth link to a reader: connection state, request and reply matching, the frames the
 * reader sends unasked, and its trigger key. The reader on the other end is a BlePeripheral.
 */
public abstract class BaseBleDevice implements RfidReader, RfidDevice {
  /** ms to wait for a reply */
  public static final int TIME_OUT_DEFAULT = 3000;

  protected BleCommand protocol = new BleCommand();
  protected ResponseBuffer responseBuffer = new ResponseBuffer();

  /**
   * Written only in report, so getConnectionState returns the last state that was passed to the
   * callback.
   */
  private volatile ConnectionState state = ConnectionState.DISCONNECTED;
  private volatile ConnectionCallback callback;
  private volatile BlePeripheral link;
  private String deviceName;
  private final Object requestLock = new Object();
  /**
   * Holds the bytes of partial frames between notifications. It is sized for the largest frame a
   * 16-bit length allows, 5 + 65535 bytes, with one byte to spare.
   */
  private final ByteBuffer rx = ByteBuffer.allocate(0x10005);
  private volatile ScannerTriggerListener triggerListener;
  private volatile boolean triggerEnabled;
  private volatile boolean radioOn = true;

  /**
   * Replies go to the request waiting for them, every other frame to a queue.
   */
  public static class ResponseBuffer {
    private final Deque<CommandResult> frames = new ArrayDeque<>();
    /**
     * The command code a request waits for, or -1 when no request waits. A frame counts as a reply
     * only while this matches its cmd.
     */
    private int expected = -1;
    private CommandResult reply;

    synchronized void put(CommandResult r) {
      // A reply that arrives after await has given up finds expected at -1 and is queued like an
      // unasked frame.
      if (r.cmd == expected) {
        reply = r;
        expected = -1;
        notifyAll();
      } else {
        frames.add(r);
      }
    }

    /** the oldest frame that no request waited for, or null */
    public synchronized CommandResult getResult() {
      return frames.poll();
    }

    public synchronized void clear() {
      frames.clear();
    }

    synchronized void expect(int cmd) {
      expected = cmd;
      reply = null;
    }

    synchronized CommandResult await(int timeout) throws InterruptedException {
      long deadline = System.nanoTime() + timeout * 1_000_000L;
      long left;
      while (reply == null && (left = deadline - System.nanoTime()) > 0) {
        // The +1 keeps the wait above zero: with 0.4 ms left, 400000 / 1000000 is 0, and wait(0)
        // would block until notified.
        wait(left / 1_000_000L + 1);
      }
      // Clearing reply and expected here means a timed-out request leaves nothing behind for the
      // next one.
      CommandResult r = reply;
      reply = null;
      expected = -1;
      return r;
    }
  }

  private final BlePeripheral.Listener receiver = new BlePeripheral.Listener() {
    @Override
    public void onNotify(byte[] packet) {
      // rx is shared with connect, which clears it; holding the lock keeps a clear from landing in
      // the middle of parsing.
      synchronized (rx) {
        rx.put(packet);
        CommandResult r;
        // One packet may complete several frames or none; takeFrame leaves any partial frame in rx
        // for the next packet.
        while ((r = BleCommand.takeFrame(rx)) != null) {
          if (r.cmd == BleCommand.CMD_TRIGGER) {
            trigger(r.data);
          } else {
            responseBuffer.put(r);
          }
        }
      }
    }

    @Override
    public void onDisconnected() {
      // The link is dropped before the report, so a listener reacting to DISCONNECTED finds no
      // peripheral in sendData.
      link = null;
      report(ConnectionState.DISCONNECTED, deviceName);
    }
  };

  private void trigger(byte[] data) {
    ScannerTriggerListener listener = triggerListener;
    if (listener == null || !triggerEnabled || data.length < 2) {
      return;
    }
    // A data[0] of 1 means pressed and any other value means released; data[1] is passed on as an
    // unsigned key code from 0 to 255.
    if (data[0] == 1) {
      listener.onScannerTriggerPressed(data[1] & 0xFF);
    } else {
      listener.onScannerTriggerReleased(data[1] & 0xFF);
    }
  }

  private void report(ConnectionState newState, Object info) {
    state = newState;
    ConnectionCallback cb = callback;
    if (cb != null) {
      cb.onConnectionChanged(newState, info);
    }
  }

  public boolean init(Context context) {
    return true;
  }

  public void connect(String name, ConnectionCallback callback) {
    // Stored before the first report so the caller hears CONNECTING as well.
    this.callback = callback;
    report(ConnectionState.CONNECTING, name);
    BlePeripheral peripheral = BlePeripheral.find(name);
    synchronized (rx) {
      // Without this, bytes left from an earlier link would prefix the first frame of this one.
      rx.clear();
    }
    if (peripheral != null && peripheral.open(receiver)) {
      link = peripheral;
      deviceName = name;
      report(ConnectionState.CONNECTED, name);
    } else {
      report(ConnectionState.DISCONNECTED, name);
    }
  }

  public abstract void reconnect(String name);

  public void disconnect() {
    BlePeripheral peripheral = link;
    // Cleared before close so that sendData and the other readers of link stop using the
    // peripheral at once.
    link = null;
    if (peripheral != null) {
      peripheral.close();
    }
    report(ConnectionState.DISCONNECTED, deviceName);
  }

  @Override
  public boolean free() {
    disconnect();
    return true;
  }

  @Override
  public ConnectionState getConnectionState() {
    return state;
  }

  public boolean sendData(byte[] data) {
    BlePeripheral peripheral = link;
    // The whole array goes to the peripheral in one write; no splitting into PACKET-sized pieces
    // is done here.
    if (state != ConnectionState.CONNECTED || peripheral == null || data == null) {
      return false;
    }
    peripheral.write(data);
    return true;
  }

  /** sends a command frame and returns its reply, or null after timeout ms */
  public CommandResult sendAndReceive(byte[] data, int timeout) {
    if (data == null || state != ConnectionState.CONNECTED) {
      return null;
    }
    // One request at a time, because ResponseBuffer holds a single expected code and a single
    // reply.
    synchronized (requestLock) {
      // Byte 1 of a frame is its CMD, so a frame built by frame(0x01, ...) waits for a reply with
      // cmd 0x01. The expectation is set before sending so that a fast reply is not queued as
      // unasked.
      responseBuffer.expect(data[1] & 0xFF);
      if (!sendData(data)) {
        // Withdraws the expectation so a later frame with this code is queued instead of being
        // held as a reply.
        responseBuffer.expect(-1);
        return null;
      }
      try {
        return responseBuffer.await(timeout);
      } catch (InterruptedException e) {
        // Restores the interrupt flag cleared by wait and reports the request as unanswered.
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  public String getDeviceInfo() {
    return state == ConnectionState.CONNECTED ? deviceName : null;
  }

  public String getHardwareVersion() {
    CommandResult r = sendAndReceive(protocol.buildGetHardwareVersion(), TIME_OUT_DEFAULT);
    // parseVersion returns null for a non-zero status, so a refused request and a timeout give the
    // same result here.
    return r == null ? null : protocol.parseVersion(r.data);
  }

  public String getMainboardVersion() {
    CommandResult r = sendAndReceive(protocol.buildGetMainboardVersion(), TIME_OUT_DEFAULT);
    return r == null ? null : protocol.parseVersion(r.data);
  }

  public void setTriggerListener(ScannerTriggerListener listener) {
    triggerListener = listener;
  }

  /** switches the delivery of trigger presses and releases on or off */
  public void setEnabled(boolean enabled) {
    triggerEnabled = enabled;
  }

  /** recorded only: the reader powers its radio for each command itself */
  @Override
  public void setRadioPower(boolean on) {
    radioOn = on;
  }
}

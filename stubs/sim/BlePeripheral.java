// Stand-in for the Bluetooth UHF reader (a device): a simulated sled reader on the other end of the
// Bluetooth link. It answers every BleCommand frame from its own state (tags, filter, inventory mode,
// config, power, region, versions), streams TAG frames while an inventory runs and sends its
// notifications in 20-byte packets. A test or example fills it, presses its trigger or drops the link.
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import device.protocol.BleCommand;
import device.protocol.BleCommand.CommandResult;

public class BlePeripheral {

    public interface Listener {
        void onNotify(byte[] packet);

        void onDisconnected();
    }

    private static final Map<String, BlePeripheral> REGISTRY = new ConcurrentHashMap<>();
    private static final long ROUND_NANOS = 50_000_000L;

    private final String hardwareVersion;
    private final String mainboardVersion;
    private final List<Gen2Tag> tags = new CopyOnWriteArrayList<>();
    /** region, power, mainT, channel, targetMode, qValue, session, scanTime, mixerG, mixerDemodulator, ifG, thrd, dericode, working */
    private final byte[] config = {1, 30, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0};
    private int filterBank = 1;
    private int filterBitPtr;
    private int filterBitLen;
    private byte[] filterData = new byte[0];
    private int mode;
    private int userPtr;
    private int userCnt;
    private boolean inventoryOn;
    private int presses;
    private final ByteBuffer rx = ByteBuffer.allocate(0x10005);
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private volatile Listener listener;
    private volatile Thread worker;

    public BlePeripheral(String name, String hardwareVersion, String mainboardVersion) {
        this.hardwareVersion = hardwareVersion;
        this.mainboardVersion = mainboardVersion;
        REGISTRY.put(name, this);
    }

    public static BlePeripheral find(String name) {
        return name == null ? null : REGISTRY.get(name);
    }

    public Gen2Tag addTag(String epcHex, String tidHex, String userHex) {
        Gen2Tag tag = new Gen2Tag(epcHex, tidHex, userHex);
        tags.add(tag);
        return tag;
    }

    public synchronized boolean open(Listener listener) {
        if (worker != null) {
            return false;
        }
        this.listener = listener;
        jobs.clear();
        rx.clear();
        inventoryOn = false;
        Thread thread = new Thread(this::run, "ble-peripheral");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
        return true;
    }

    public void write(byte[] packet) {
        byte[] copy = packet.clone();
        jobs.add(() -> receive(copy));
    }

    /** the central closes the link */
    public synchronized void close() {
        worker = null;
    }

    /** the peripheral ends the link */
    public void dropLink() {
        Listener l = listener;
        close();
        if (l != null) {
            l.onDisconnected();
        }
    }

    public void pressTrigger() {
        jobs.add(() -> send(BleCommand.CMD_TRIGGER, new byte[] {1, (byte) ++presses}));
    }

    public void releaseTrigger() {
        jobs.add(() -> send(BleCommand.CMD_TRIGGER, new byte[] {0, (byte) presses}));
    }

    private void run() {
        long nextRound = System.nanoTime();
        while (worker == Thread.currentThread()) {
            try {
                Runnable job = jobs.poll(10, TimeUnit.MILLISECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException e) {
                return;
            }
            if (inventoryOn && System.nanoTime() - nextRound >= 0) {
                nextRound = System.nanoTime() + ROUND_NANOS;
                for (Gen2Tag tag : tags) {
                    if (!tag.isKilled() && tag.matches(filterBank, filterBitPtr, filterBitLen, filterData)) {
                        send(BleCommand.CMD_TAG, tagPayload(tag));
                    }
                }
            }
        }
    }

    private void send(int cmd, byte[] payload) {
        byte[] frame = BleCommand.frame(cmd, payload);
        Listener l = listener;
        for (int i = 0; i < frame.length && l != null; i += BleCommand.PACKET) {
            l.onNotify(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + BleCommand.PACKET)));
        }
    }

    private void receive(byte[] packet) {
        rx.put(packet);
        CommandResult r;
        while ((r = BleCommand.takeFrame(rx)) != null) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int status;
            try {
                status = handle(r.cmd, ByteBuffer.wrap(r.data), reply);
            } catch (BufferUnderflowException e) {
                status = Gen2Tag.BAD_PARAMETER;
                reply.reset();
            }
            byte[] result = reply.toByteArray();
            byte[] payload = new byte[1 + result.length];
            payload[0] = (byte) status;
            System.arraycopy(result, 0, payload, 1, result.length);
            send(r.cmd, payload);
        }
    }

    private byte[] tagPayload(Gen2Tag tag) {
        byte[] epc = tag.epc();
        byte[] tid = mode == 1 ? tag.bytes(2, 0, 0) : new byte[0];
        byte[] user = mode == 2 ? tag.bytes(3, userPtr, userCnt) : new byte[0];
        ByteBuffer b = ByteBuffer.allocate(6 + epc.length + tid.length + user.length);
        b.put((byte) 1).putShort((short) Math.round(tag.getRssi() * 10));
        b.put((byte) epc.length).put(epc).put((byte) tid.length).put(tid).put((byte) user.length).put(user);
        return b.array();
    }

    /** the first live tag that matches a filter block read from the payload */
    private Gen2Tag target(ByteBuffer in) {
        int bank = in.get() & 0xFF;
        int bitPtr = in.getShort() & 0xFFFF;
        int bitLen = in.getShort() & 0xFFFF;
        byte[] data = new byte[in.get() & 0xFF];
        in.get(data);
        for (Gen2Tag tag : tags) {
            if (!tag.isKilled() && tag.matches(bank, bitPtr, bitLen, data)) {
                return tag;
            }
        }
        return null;
    }

    private static long password(ByteBuffer in) {
        byte[] pwd = new byte[4];
        in.get(pwd);
        return Gen2Tag.toPassword(pwd);
    }

    private int handle(int cmd, ByteBuffer in, ByteArrayOutputStream out) {
        switch (cmd) {
            case BleCommand.CMD_HARDWARE_VERSION:
                out.writeBytes(hardwareVersion.getBytes(StandardCharsets.US_ASCII));
                return Gen2Tag.OK;
            case BleCommand.CMD_MAINBOARD_VERSION:
                out.writeBytes(mainboardVersion.getBytes(StandardCharsets.US_ASCII));
                return Gen2Tag.OK;
            case BleCommand.CMD_SET_REGION:
            case BleCommand.CMD_SET_POWER:
                config[cmd == BleCommand.CMD_SET_REGION ? 0 : 1] = in.get();
                return Gen2Tag.OK;
            case BleCommand.CMD_GET_REGION:
            case BleCommand.CMD_GET_POWER:
                out.write(config[cmd == BleCommand.CMD_GET_REGION ? 0 : 1]);
                return Gen2Tag.OK;
            case BleCommand.CMD_GET_CONFIG:
                out.writeBytes(config);
                return Gen2Tag.OK;
            case BleCommand.CMD_SET_CONFIG:
                in.get(config);
                return Gen2Tag.OK;
            case BleCommand.CMD_SET_FILTER:
                filterBank = in.get() & 0xFF;
                filterBitPtr = in.getShort() & 0xFFFF;
                filterBitLen = in.getShort() & 0xFFFF;
                filterData = new byte[in.get() & 0xFF];
                in.get(filterData);
                return filterBank > 3 || filterData.length * 8 < filterBitLen ? Gen2Tag.BAD_PARAMETER : Gen2Tag.OK;
            case BleCommand.CMD_READ_EPC:
            case BleCommand.CMD_READ_EPC_TID:
                mode = cmd - BleCommand.CMD_READ_EPC;
                return Gen2Tag.OK;
            case BleCommand.CMD_READ_EPC_USER:
                userPtr = in.getShort() & 0xFFFF;
                userCnt = in.getShort() & 0xFFFF;
                mode = 2;
                return Gen2Tag.OK;
            case BleCommand.CMD_START_INVENTORY:
            case BleCommand.CMD_STOP_INVENTORY:
                inventoryOn = cmd == BleCommand.CMD_START_INVENTORY;
                return Gen2Tag.OK;
            default:
                return access(cmd, in, out);
        }
    }

    /** read, write, block write, lock and kill: pwd, filter block, then the command's own fields */
    private int access(int cmd, ByteBuffer in, ByteArrayOutputStream out) {
        if (cmd < BleCommand.CMD_READ || cmd > BleCommand.CMD_KILL) {
            return Gen2Tag.BAD_PARAMETER;
        }
        long pwd = password(in);
        Gen2Tag tag = target(in);
        if (cmd == BleCommand.CMD_KILL) {
            return tag == null ? 1 : tag.kill(pwd);
        }
        if (cmd == BleCommand.CMD_LOCK) {
            int payload = (in.get() & 0xFF) << 16 | (in.get() & 0xFF) << 8 | (in.get() & 0xFF);
            return tag == null ? 1 : tag.lock(pwd, payload & 0xFFFFF);
        }
        int bank = in.get() & 0xFF;
        int ptr = in.getShort() & 0xFFFF;
        int cnt = in.getShort() & 0xFFFF;
        if (tag == null) {
            return 1;
        }
        if (cmd == BleCommand.CMD_READ) {
            return tag.read(pwd, bank, ptr, cnt, out);
        }
        if (in.remaining() < 2 * cnt) {
            return Gen2Tag.BAD_PARAMETER;
        }
        byte[] data = new byte[2 * cnt];
        in.get(data);
        return tag.write(pwd, bank, ptr, data);
    }
}

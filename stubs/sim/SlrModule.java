// Stand-in for an SLR UHF module on a serial line (a device): parses the frames ReaderProtocol and
// ModuleDetector write and answers from its own state (module code and baud rate, OEM parameter and
// config stores, profile, and the tags in its field, which a test or example fills). Replies are
// queued at once; a read with nothing queued times out at once.
package sim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rfid.transport.ReaderTransport;
import rfid.transport.TransportException;

public class SlrModule implements ReaderTransport {

    private static final int OP_VERSION = 0x03;
    private static final int OP_GET_PROFILE = 0x6B;
    private static final int OP_SET_PROFILE = 0x9B;
    private static final int OP_SLRMO = 0xAA;
    /** the status a module answers a command with that it does not know */
    private static final int UNKNOWN_COMMAND = 0x0101;

    private final int moduleCode;
    private final int moduleBaud;
    private int hostBaud;
    private boolean open;
    private final Deque<Byte> input = new ArrayDeque<>();
    private final Map<String, byte[]> params = new HashMap<>();
    /** OEM parameters by id; unset reads as 0 */
    private final Map<Integer, Integer> oem = new HashMap<>();
    /** config payloads by command, or by command and sub-code */
    private final Map<Integer, byte[]> config = new HashMap<>();
    private int profile = -1;
    private boolean inventoryRunning;
    private final List<Gen2Tag> tags = new ArrayList<>();

    /** a module of the given code (0xA3 is an SLR5100) answering at the given baud rate */
    public SlrModule(int moduleCode, int moduleBaud) {
        this.moduleCode = moduleCode;
        this.moduleBaud = moduleBaud;
    }

    public Gen2Tag addTag(String epcHex) {
        Gen2Tag tag = new Gen2Tag(epcHex, "", "");
        tags.add(tag);
        return tag;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void flush() {
        input.clear();
    }

    @Override
    public void clearInput() {
        input.clear();
    }

    @Override
    public void setBaudRate(int baudRate) {
        hostBaud = baudRate;
    }

    /** the module answers at once: a read with nothing queued times out at once */
    @Override
    public void setReadTimeout(int timeout) {
    }

    @Override
    public void setWriteTimeout(int timeout) {
    }

    @Override
    public void setParam(String key, byte[] value) {
        params.put(key, value);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TransportException {
        if (!open) {
            throw new TransportException("not open");
        }
        if (input.isEmpty() && inventoryRunning) {
            for (Gen2Tag tag : tags) {
                if (!tag.isKilled()) {
                    queueTag(tag);
                }
            }
        }
        if (input.isEmpty()) {
            throw new TransportException("read timeout");
        }
        int n = Math.min(len, input.size());
        for (int i = 0; i < n; i++) {
            buf[off + i] = input.poll();
        }
        return n;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TransportException {
        if (!open) {
            throw new TransportException("not open");
        }
        byte[] f = Arrays.copyOfRange(buf, off, off + len);
        // wrong baud rate, no start byte or a bad CRC: the module hears nothing
        if (hostBaud != moduleBaud || f.length < 5 || (f[0] & 0xFF) != 0xFF || f.length != (f[1] & 0xFF) + 5
                || crc(f, 1, f.length - 3) != ((f[f.length - 2] & 0xFF) << 8 | (f[f.length - 1] & 0xFF))) {
            return;
        }
        int op = f[2] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 3, f.length - 2);
        // Any other op, and an 0xAA frame under 14 data bytes, gets no reply here, so the host's
        // read times out; the module itself answers a command it does not know with status 0x0101.
        if (op == OP_VERSION) {
            // The version reply is all zeros except the module code at byte 4, whereas a real
            // module fills in its boot, hardware and firmware versions.
            byte[] version = new byte[20];
            version[4] = (byte) moduleCode;
            reply(op, version);
        } else if (op == OP_GET_PROFILE) {
            reply(op, new byte[] {5, 2, (byte) (profile < 0 ? 0x02 : 0x10 + profile)});
        } else if (op == OP_SET_PROFILE) {
            profile = (data[2] & 0xFF) - 0x10;
            reply(op, new byte[0]);
        } else if (op == OP_SLRMO && data.length >= 14) {
            int command = (data[10] & 0xFF) << 8 | (data[11] & 0xFF);
            byte[] body = slrmo(command, Arrays.copyOfRange(data, 12, data.length - 2));
            if (body == null) {
                reply(op, UNKNOWN_COMMAND, Arrays.copyOfRange(data, 0, 12));
                return;
            }
            byte[] out = new byte[12 + body.length];
            System.arraycopy(data, 0, out, 0, 12);
            System.arraycopy(body, 0, out, 12, body.length);
            reply(op, out);
        }
    }

    private byte[] slrmo(int command, byte[] p) {
        switch (command) {
            case 0xAA03: {
                byte[] body = new byte[p.length / 2 * 6];
                for (int i = 0; i < p.length / 2; i++) {
                    int id = (p[2 * i] & 0xFF) << 8 | (p[2 * i + 1] & 0xFF);
                    int value = oem.getOrDefault(id, 0);
                    byte[] entry = {p[2 * i], p[2 * i + 1], (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
                    System.arraycopy(entry, 0, body, 6 * i, 6);
                }
                return body;
            }
            case 0xAA02:
                for (int i = 0; i + 6 <= p.length; i += 6) {
                    oem.put((p[i] & 0xFF) << 8 | (p[i + 1] & 0xFF),
                            (p[i + 2] & 0xFF) << 24 | (p[i + 3] & 0xFF) << 16 | (p[i + 4] & 0xFF) << 8 | (p[i + 5] & 0xFF));
                }
                return new byte[0];
            case 0xAA40:
                return configCommand(p);
            case 0xAA48:
                inventoryRunning = true;
                return new byte[0];
            case 0xAA49:
                inventoryRunning = false;
                return new byte[0];
            default:
                return null;
        }
    }

    /** cmd rw payload: rw 1 writes the payload (0x5A restores the default), rw 0 reads it back */
    private byte[] configCommand(byte[] p) {
        int cmd = p[0] & 0xFF;
        byte[] payload = Arrays.copyOfRange(p, 2, p.length);
        if (p[1] == 1) {
            if (cmd == 0xAA) {
                reset();
            } else if ((payload[0] & 0xFF) == 0x5A) {
                config.keySet().removeIf(key -> key == cmd || key >> 8 == cmd);
            } else {
                config.put(key(cmd, payload, true), payload);
            }
            return new byte[] {(byte) cmd, 1};
        }
        byte[] stored = config.get(key(cmd, payload, false));
        if (stored != null && cmd == 0x91 && stored.length > 10) {
            // several ports: the length and the entries, without the 0x91 0x04 pair
            byte[] entries = new byte[stored.length - 2];
            entries[0] = stored[0];
            System.arraycopy(stored, 3, entries, 1, stored.length - 3);
            stored = entries;
        } else if (stored != null && cmd == 0x95) {
            // the frequency list or the channel, without the length and the 0x95
            stored = Arrays.copyOfRange(stored, 2, stored.length);
        }
        byte[] value = stored == null ? new byte[] {0x5A} : stored;
        byte[] out = new byte[2 + value.length];
        out[0] = (byte) cmd;
        System.arraycopy(value, 0, out, 2, value.length);
        return out;
    }

    /** PROTOCOL and READERCONFIG entries are kept per code, the channel apart from the frequency list */
    private static int key(int cmd, byte[] payload, boolean write) {
        if (cmd == 0x9B || cmd == 0x9A) {
            return cmd << 8 | (payload[1] & 0xFF);
        }
        boolean channel = write ? payload.length == 7 && payload[0] == 5 : payload.length == 1 && payload[0] == 1;
        return cmd == 0x95 && channel ? cmd << 8 | 1 : cmd;
    }

    private void reset() {
        oem.clear();
        config.clear();
        profile = -1;
        inventoryRunning = false;
    }

    private void queueTag(Gen2Tag tag) {
        byte[] epc = tag.epc();
        int pc = tag.pc();
        byte[] pcEpc = new byte[2 + epc.length];
        pcEpc[0] = (byte) (pc >> 8);
        pcEpc[1] = (byte) pc;
        System.arraycopy(epc, 0, pcEpc, 2, epc.length);
        byte[] tagCrc = tag.bytes(1, 0, 1);
        byte[] data = new byte[2 + 2 + 1 + pcEpc.length + 2];
        data[1] = 0x03;
        data[2] = (byte) tag.getAntenna();
        data[3] = (byte) Math.round(tag.getRssi());
        data[4] = (byte) (pcEpc.length + 2);
        System.arraycopy(pcEpc, 0, data, 5, pcEpc.length);
        System.arraycopy(tagCrc, 0, data, data.length - 2, 2);
        reply(OP_SLRMO, data);
    }

    private void reply(int op, byte[] data) {
        reply(op, 0, data);
    }

    /** FF len op status(2) data CRC(2) */
    private void reply(int op, int status, byte[] data) {
        byte[] f = new byte[7 + data.length];
        f[0] = (byte) 0xFF;
        f[1] = (byte) data.length;
        f[2] = (byte) op;
        f[3] = (byte) (status >> 8);
        f[4] = (byte) status;
        System.arraycopy(data, 0, f, 5, data.length);
        int crc = crc(f, 1, data.length + 4);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        for (byte b : f) {
            input.add(b);
        }
    }

    /** CRC-16 with polynomial 0x1021 and preset 0xFFFF, the data bits shifted in most significant first */
    private static int crc(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            for (int k = 7; k >= 0; k--) {
                boolean top = (crc & 0x8000) != 0;
                crc = (crc << 1 | (b[i] >> k & 1)) & 0xFFFF;
                if (top) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }
}

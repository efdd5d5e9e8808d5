/*
 * Drives RfidBridge as a host app would, over the transport named by the transport system
 * property, against simulated readers. Tags are seeded first, into a BlePeripheral for Bluetooth
 * or through DeviceAPI.a() otherwise. Connect then runs on a worker thread while the test thread
 * pumps the main looper. After it returns, the parameter, tag list, write and read, inventory and
 * disconnect calls run in order on the test thread, with inventory reports arriving through the
 * events object.
 */
package app.rfid.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rscja.team.mtk.deviceapi.DeviceAPI;
import com.sysdevsolutions.external.kclientv50.KExternalEventsInterfaceI;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.ConnectionType;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.MemoryBank;
import com.sysdevsolutions.external.kclientv50.KExternalRfidTagInformation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sim.BlePeripheral;

/**
 * Plays the host client: loads the plug-in, drives it over one transport (-Dtransport=INTERNAL, USB
 * or BLUETOOTH) against the simulated reader, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidBridgeExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // valueOf is case-sensitive and throws IllegalArgumentException for anything but an exact
        // constant name, so the property must read INTERNAL, USB or BLUETOOTH.
        ConnectionType type = ConnectionType.valueOf(System.getProperty("transport", "INTERNAL"));
        String[][] tags = {
                {"E28011700000020A1B2C3D01", "E2801170200000000000A001", "00000000"},
                {"E28011700000020A1B2C3D02", "E2801170200000000000A002", "00000000"},
                {"E28011700000020A1B2C3D03", "E2801170200000000000A003", "00000000"}};
        // The sled's name matches the device name later given to Connect; for other transports it
        // stays null, which routes the seeding below.
        BlePeripheral sled = type == ConnectionType.BLUETOOTH ? new BlePeripheral("RFID-SLED-1", "nRF52832", "V2.10") : null;
        for (String[] tag : tags) {
            if (sled != null) {
                sled.addTag(tag[0], tag[1], tag[2]);
            } else {
                DeviceAPI.a().addTag(tag[0], tag[1], tag[2]);
            }
        }

        RfidBridge bridge = new RfidBridge();
        KExternalEventsInterfaceI events = new KExternalEventsInterfaceI() {
            @Override
            public boolean RequestAndroidPermission(String permission) {
                return true;
            }

            @Override
            public void RfidTagFound(KExternalRfidTagInformation tag) {
                System.out.println("  RfidTagFound " + tag.tagID + " rssi " + tag.rssi + " antenna " + tag.antennaID);
            }

            @Override
            public void ScannerTriggerPressed() {
            }

            @Override
            public void ScannerTriggerReleased() {
            }
        };
        // the host connects on its own thread; a Bluetooth connection is reported on the main looper
        Thread connect = new Thread(() -> {
            try {
                bridge.Connect(ctx, null, type, "RFID-SLED-1", "", events);
            } catch (Exception e) {
                System.out.println("Connect failed: " + e.getMessage());
            }
        });
        connect.start();
        // Polls every 10 ms until Connect returns, idling the looper only while the worker sits in
        // a timed wait, so the main-looper tasks it waits on get to run.
        while (connect.isAlive()) {
            if (connect.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        System.out.println(type + " connected: " + bridge.IsConnected(ctx, ""));
        System.out.println("TxPower: " + bridge.GetReaderParameter(ctx, "TxPower", ""));

        // Asks for EPC and TID data of the tags found; readValue holds the bank data read, printed
        // here as the TID.
        List<KExternalRfidTagInformation> list = bridge.GetTagList(ctx, MemoryBank.NONE, "", 0, 0, MemoryBank.EPCID_AND_TID, 0, 24, "");
        for (KExternalRfidTagInformation tag : list) {
            System.out.println("GetTagList: " + tag.tagID + " TID " + tag.readValue + " rssi " + tag.rssi);
        }

        // Writes USER at offset 0 of the tag whose EPC equals the second seeded one, then reads 4
        // back from there, so the print shows whether the write landed.
        bridge.WriteTag(ctx, MemoryBank.USER, 0, "CAFEBABE", "0", MemoryBank.EPCID, tags[1][0], 0, 0, "");
        System.out.println("USER of " + tags[1][0] + " after WriteTag: "
                + bridge.ReadTag(ctx, MemoryBank.USER, 0, 4, "0", MemoryBank.EPCID, tags[1][0], 0, 0, "").readValue);

        System.out.println("StartInventory (deduped) for 300 ms:");
        bridge.StartInventory(ctx, MemoryBank.NONE, "", 0, 0, true, MemoryBank.EPCID, 0, 0, "");
        // The 300 ms pause is the window for RfidTagFound callbacks to print before StopInventory.
        Thread.sleep(300);
        bridge.StopInventory(ctx, "");

        bridge.Disconnect(ctx, "");
        // Idles the main looper again so tasks posted by Disconnect run before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("disconnected");
    }
}

// Stand-in for the antenna settings of the RFID reader (a device): a view onto the session and
// transmit power of the simulated reader kept by API3Wrapper; it has one antenna.
package com.zebra.rfid.api3;

public class Antennas {

    private final int hReaderHandle;

    public Antennas(int hReaderHandle, int antennas) {
        this.hReaderHandle = hReaderHandle;
    }

    /**
     * One shared session serves every antennaId here, while the Zebra API keeps one per antenna.
     */
    public SingulationControl getSingulationControl(int antennaId) {
        synchronized (API3Wrapper.class) {
            SingulationControl control = new SingulationControl();
            control.setSession(API3Wrapper.reader(hReaderHandle).session);
            return control;
        }
    }

    public void setSingulationControl(int antennaId, SingulationControl control) {
        synchronized (API3Wrapper.class) {
            API3Wrapper.reader(hReaderHandle).session = control.getSession();
        }
    }

    /**
     * One transmit power index likewise serves every antennaId, unlike the Zebra API's per-antenna
     * RF config.
     */
    public AntennaRfConfig getAntennaRfConfig(int antennaId) {
        synchronized (API3Wrapper.class) {
            AntennaRfConfig config = new AntennaRfConfig();
            config.setTransmitPowerIndex(API3Wrapper.reader(hReaderHandle).transmitPowerIndex);
            return config;
        }
    }

    public void setAntennaRfConfig(int antennaId, AntennaRfConfig config) {
        synchronized (API3Wrapper.class) {
            API3Wrapper.reader(hReaderHandle).transmitPowerIndex = config.getTransmitPowerIndex();
        }
    }

    public static class SingulationControl {
        private SESSION session;

        public SESSION getSession() {
            return session;
        }

        public void setSession(SESSION session) {
            this.session = session;
        }
    }

    public static class AntennaRfConfig {
        private int transmitPowerIndex;

        public int getTransmitPowerIndex() {
            return transmitPowerIndex;
        }

        public void setTransmitPowerIndex(int transmitPowerIndex) {
            this.transmitPowerIndex = transmitPowerIndex;
        }
    }
}

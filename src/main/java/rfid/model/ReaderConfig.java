/*
 * Mutable bag of int reader settings in two groups. Each field starts at 0, and its getter and
 * setter only read and store it, with no checks, conversion or side effects, so a holder carries
 * whatever a reader put there and nothing more.
 */
package rfid.model;

/**
 * Reader settings as one holder for every reader. The Gen2 values come from the UHF module, the
 * region to working values from the Bluetooth reader (in the order of its config block); a reader
 * fills its own fields and leaves the others at 0.
 */
public class ReaderConfig {

    /**
     * From target down to linkFrequency is the Gen2 group. A reader that does not fill it leaves
     * zeros, and a getter cannot tell such a zero from a real 0.
     */
    private int target;
    private int action;
    private int t;
    private int qValue;
    private int startQ;
    private int minQ;
    private int maxQ;
    private int dr;
    private int coding;
    private int p;
    private int sel;
    private int session;
    private int g;
    private int linkFrequency;
    private int region;
    /**
     * Any int is kept: setPower(99) followed by getPower() gives 99, because nothing in this class
     * checks a power or region value.
     */
    private int power;
    private int mainT;
    private int channel;
    private int targetMode;
    /**
     * scanTime, like the others, is a bare int with no unit attached in this class.
     */
    private int scanTime;
    private int mixerG;
    private int mixerDemodulator;
    private int ifG;
    private int thrd;
    private int dericode;
    /**
     * working is the last field. The class has no copy, equals or hashCode, so two holders with
     * equal values are unequal under equals, and a copy must go field by field.
     */
    private int working;

    public int getTarget() {
        return target;
    }

    /**
     * Like every setter here, stores the value as given; nothing rejects a negative or
     * out-of-range number.
     */
    public void setTarget(int target) {
        this.target = target;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public int getQValue() {
        return qValue;
    }

    public void setQValue(int qValue) {
        this.qValue = qValue;
    }

    public int getStartQ() {
        return startQ;
    }

    public void setStartQ(int startQ) {
        this.startQ = startQ;
    }

    public int getMinQ() {
        return minQ;
    }

    public void setMinQ(int minQ) {
        this.minQ = minQ;
    }

    public int getMaxQ() {
        return maxQ;
    }

    public void setMaxQ(int maxQ) {
        this.maxQ = maxQ;
    }

    public int getDr() {
        return dr;
    }

    public void setDr(int dr) {
        this.dr = dr;
    }

    public int getCoding() {
        return coding;
    }

    public void setCoding(int coding) {
        this.coding = coding;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public int getSel() {
        return sel;
    }

    public void setSel(int sel) {
        this.sel = sel;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getG() {
        return g;
    }

    public void setG(int g) {
        this.g = g;
    }

    public int getLinkFrequency() {
        return linkFrequency;
    }

    public void setLinkFrequency(int linkFrequency) {
        this.linkFrequency = linkFrequency;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getMainT() {
        return mainT;
    }

    public void setMainT(int mainT) {
        this.mainT = mainT;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getTargetMode() {
        return targetMode;
    }

    public void setTargetMode(int targetMode) {
        this.targetMode = targetMode;
    }

    public int getScanTime() {
        return scanTime;
    }

    public void setScanTime(int scanTime) {
        this.scanTime = scanTime;
    }

    public int getMixerG() {
        return mixerG;
    }

    public void setMixerG(int mixerG) {
        this.mixerG = mixerG;
    }

    public int getMixerDemodulator() {
        return mixerDemodulator;
    }

    public void setMixerDemodulator(int mixerDemodulator) {
        this.mixerDemodulator = mixerDemodulator;
    }

    public int getIfG() {
        return ifG;
    }

    public void setIfG(int ifG) {
        this.ifG = ifG;
    }

    public int getThrd() {
        return thrd;
    }

    public void setThrd(int thrd) {
        this.thrd = thrd;
    }

    public int getDericode() {
        return dericode;
    }

    public void setDericode(int dericode) {
        this.dericode = dericode;
    }

    /**
     * Returns 0 until setWorking is called, like every getter here.
     */
    public int getWorking() {
        return working;
    }

    public void setWorking(int working) {
        this.working = working;
    }
}

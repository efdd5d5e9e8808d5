/*
 * Drives a Bluetooth UHF tag reader: tag and settings commands are each built by `protocol`, sent
 * through the base class's `sendAndReceive` with `TIME_OUT_DEFAULT`, and decoded by the matching
 * parse method, while inventory goes to one of two reader objects chosen by the device's hardware
 * version. Connection changes from the base class reach a `StatusRelay`, which posts them to a
 * handler thread that `init` creates. On CONNECTED that thread clears buffered responses, resets
 * the cached versions, waits one second, picks the reader and loads the mainboard version. It then
 * passes the state to the current reader, records it, and notifies the app callback. `init` has to
 * run before `connect`, because the relay posts through `handler`; most commands return false, -1
 * or null while not connected.
 */
package device.ble;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;

import device.api.BleReader;
import rfid.reader.ConnectionCallback;
import rfid.reader.ConnectionState;
import rfid.reader.InventoryCallback;
import device.api.ReaderListener;
import rfid.model.ReaderConfig;
import rfid.logging.Log2;
import device.protocol.BleCommand.CommandResult;
import device.reader.BleN51Reader;
import device.reader.NrfReader;
import rfid.utils.ByteUtil;

public class BleDevice extends BaseBleDevice implements BleReader {
  private final String logTag="DeviceAPI_BLE";
  private static BleDevice instance;

  /**
   * Given as listener to whichever reader is active, so both reader implementations send and
   * receive through this device's base-class I/O.
   */
  ReaderDelegate readerDelegate = null;
  private InventoryCallback inventoryCallback = null;
  ConnectionCallback connectionCallback = null;
  /**
   * Set only on the handler thread, after the current reader has been told, so the guarded methods
   * below still see the old state during the post-connect adaptation.
   */
  private ConnectionState connectionStatus = ConnectionState.DISCONNECTED;
  private NrfReader nrfReader=new NrfReader();
  private BleN51Reader bleN51Reader= new BleN51Reader();
  /**
   * Starts as `nrfReader`; `initAdapter` may swap it, which is why callers re-apply the inventory
   * callback after adapting.
   */
  private BleReader uhfReader;
  /**
   * A null value means the reader has not been adapted yet; it is reset on every CONNECTED event
   * so a new device is adapted again.
   */
  private String hardwareVersion=null;
  /**
   * Numeric parts of the mainboard version; "V2.10" is stored as {2, 10}. A null value means
   * unknown, and `useSplitPackets` then chooses split sending.
   */
  private int[] mainboardVersion=null;
  private Handler handler=null;
  private HandlerThread handlerThread=null;
  /**
   * -1 lets `useSplitPackets` decide from the mainboard version, 1 forces split sending and 0
   * forbids it; `setForceMode` offers no way back to -1.
   */
  private int forceMode=-1;


  public BleDevice() {
    super();
    readerDelegate = new ReaderDelegate();
    uhfReader=nrfReader;
    nrfReader.setListener(readerDelegate);
  }

  /**
   * Moves base-class connection callbacks onto the handler thread as message 1, with the state's
   * int value in `arg1` and the extra argument in `obj`, for the handler built in `init` to
   * decode.
   */
  class StatusRelay implements ConnectionCallback {

    @Override
    public void onConnectionChanged(ConnectionState status, Object arg1) {
      Log2.debug(logTag,"getStatus status="+status);
      Message msg = handler.obtainMessage(1, arg1);
      msg.arg1 = status.getValue();
      handler.sendMessage(msg);
    }
  }

  /**
   * Gives the reader implementations access to the raw BLE send, request/response and buffer calls
   * of this device without exposing the whole class.
   */
  class ReaderDelegate implements ReaderListener {

    @Override
    public boolean write(byte[] command) {
      return sendData(command);
    }

    @Override
    public CommandResult request(byte[] command, int timeout) {
      return sendAndReceive(command, timeout);
    }

    @Override
    public CommandResult readResponse() {
      return responseBuffer.getResult();
    }


    @Override
    public String getDeviceInfo() {
      return BleDevice.this.getDeviceInfo();
    }

    /**
     * Worked cases: version {2, 10} has major 2 and minor within 7..13, so `versionFlag` is true
     * and commands go unsplit; {2, 6}, {3, 8} or an unknown version return true and are split.
     */
    @Override
    public boolean useSplitPackets() {
      if(forceMode==1)return true;
      if(forceMode==0)return false;
      //返回TRUE 使用分包发送指令
      int marjor;
      //如果有不完整版本,默认分包
      if (mainboardVersion == null) {
        return true;
      } else {
        marjor = mainboardVersion[0];
      }
      //判断连续版本,默认不分包
      boolean versionFlag = false;
      if (marjor == 2 && (mainboardVersion[1] >= 7 && mainboardVersion[1] <= 13)) {
        versionFlag = true;
      } else {
        versionFlag = false;
      }

      return !versionFlag;
    }
  }

  /**
   * Overrides the version-based choice for every later `useSplitPackets` call.
   */
  public void setForceMode(boolean force){
    forceMode=force?1:0;
  }
  /**
   * 根据硬件版本选择读写器实现，只在硬件版本未知时适配
   *
   * @return 是否已适配
   */
  private synchronized boolean initAdapter() {
    // Adaptation is cached: once a hardware version is known, later calls return at once without
    // querying the device.
    if (hardwareVersion != null) {
      Log2.info(logTag,"已经适配  ="+hardwareVersion);
      return true;
    }
    Log2.info(logTag,"adapterBle begin");
    hardwareVersion = getHardwareVersion();
    Log2.info(logTag,"adapterBle HardwareVersion=" + hardwareVersion);
    // A failed query leaves `hardwareVersion` null, so the next call queries again;
    // `startInventory` relies on this for its retries.
    if (hardwareVersion == null) {
      Log2.info(logTag,"adapterBle end");
      return false;
    }
    // Only the exact string "nRF52832" selects `NrfReader`; any other non-null version falls back
    // to `BleN51Reader`.
    if ("nRF52832".equals(hardwareVersion)) {
      useNrfReader();
    } else {
      useBleN51Reader();
    }
    Log2.info(logTag,"adapterBle end");
    return true;
  }

  private void useNrfReader() {
    Log2.info(logTag,"RFIDWithUHFBLEN52");
    // Switches only when a different reader is active, and re-registers the delegate so the chosen
    // reader can reach the device I/O.
    if (!(uhfReader instanceof NrfReader)) {
      Log2.info(logTag,"RFIDWithUHFBLEN52++++");
      nrfReader.setListener(readerDelegate);
      uhfReader = nrfReader;
    }
  }

  private void useBleN51Reader() {
    Log2.debug(logTag,"RFIDWithUHFBLEN51");
    if (!(uhfReader instanceof BleN51Reader)) {
      Log2.debug(logTag,"RFIDWithUHFBLEN51++++");
      uhfReader=bleN51Reader;
      bleN51Reader.setListener(readerDelegate);
    }
  }


  /**
   * Lazily creates one shared device; the constructor stays public, so other instances can still
   * be made directly.
   */
  public static synchronized BleDevice getInstance() {
    if (instance == null) {
      synchronized (BleDevice.class) {
        if (instance == null) instance = new BleDevice();
      }
    }
    return instance;
  }





  @Override
  public  synchronized boolean stopInventory() {
    // Reports success when not connected, treating "nothing to stop" as stopped.
    if(connectionStatus != ConnectionState.CONNECTED)return true;
      return uhfReader.stopInventory();
  }


  /**
   * Caches the parsed version; after a failed or empty reply it returns false and leaves the field
   * null so a later call retries.
   */
  private synchronized boolean loadMainboardVersion() {
    if (mainboardVersion != null) return true;
    Log2.info(logTag,"getMainboardVersion begin");
    String version=getMainboardVersion();
    Log2.info(logTag,"getMainboardVersion version=" + version);
    if (version != null && version.length() > 0) {
      // Lowercases, removes every "v" and splits on dots: "V2.10" becomes "2.10", then {"2",
      // "10"}, then {2, 10}. A non-numeric part makes `Integer.parseInt` throw, and nothing here
      // catches it.
      String[] versionParts = version.toLowerCase().replace("v", "")
          .split("\\.");
      if (versionParts.length > 0) {
        mainboardVersion = new int[versionParts.length];
        for (int i = 0; i < versionParts.length; i++) {
          mainboardVersion[i] = Integer.parseInt(versionParts[i]);
        }
        Log2.info(logTag,"getMainboardVersion end");
        return true;
      }
    }

    Log2.info(logTag,"getMainboardVersion end");
    return false;
  }


  @Override
  public boolean startInventory() {
    if(connectionStatus != ConnectionState.CONNECTED){
      return false;
    }
    if(isInventoryRunning()){
      Log2.error(logTag,"正在盘点中!");
      return false;
    }
    // Up to three tries to learn the hardware version, each re-checking the connection. After the
    // adapter succeeds, the mainboard version gets three tries of its own, and failing those ends
    // the call without returning to the outer loop.
    for (int i = 0; i < 3; i++) {
      if(connectionStatus != ConnectionState.CONNECTED){
        return false;
      }
      if(initAdapter()){
        for (int j = 0; j < 3; j++) {
          if(connectionStatus != ConnectionState.CONNECTED){
            return false;
          }
          if(loadMainboardVersion()){
            // The callback is pushed again because `initAdapter` may just have swapped `uhfReader`
            // to a reader that never received it.
            uhfReader.setInventoryCallback(inventoryCallback);
            return uhfReader.startInventory();
          }
        }
        Log2.error(logTag,"获取主板版本失败!");
        return false;
      }
    }
    Log2.error(logTag,"获取蓝牙版本失败!");
    return false;

  }

  @Override
  public boolean isInventoryRunning() {
      // Not gated on the connection; it reports whatever the current reader holds.
      return uhfReader.isInventoryRunning();
  }




  @Override
  public boolean setInventoryReadEpc() {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    // Pattern shared by the command methods: build the frame, wait up to `TIME_OUT_DEFAULT` for a
    // reply, and treat a null reply as failure.
    CommandResult commandData= sendAndReceive(protocol.buildIsEpcWritten(),TIME_OUT_DEFAULT);
    if(commandData!=null){
     return protocol.parseIsEpcWritten(commandData.data);
    }
    return false;
  }



  @Override
  public boolean blockWriteTagFiltered(String rfidPassword, int address, int md, int len, String savePassword, int writeDataBank, int writeAdress, int writeLen, String writeData) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildWriteTagToBank(rfidPassword,(char)address,md,len,savePassword,(char)writeDataBank,writeAdress,(char)writeLen,writeData),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseWriteTagToBank(commandData.data);
    }
    return false;
  }

  @Override
  public boolean writeTagFiltered(String rfidPassword, int address, int dataMd, int dataLen, String savePassword, int saveDataBank, int saveAddress, int saveLen, String saveKey) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildSaveData(rfidPassword,address,dataMd,dataLen,savePassword,saveDataBank,saveAddress,saveLen,saveKey),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseSaveData(commandData.data);
    }
    return false;
  }

  @Override
  public boolean writeTag(String rfidPassword, int saveDataBank, int saveAddress, int saveLen, String saveKey) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    // Plain write: calls the filtered form with zero filter bank, address and length and "00" as
    // filter password.
    return writeTagFiltered(rfidPassword,0, 0, 0, "00", saveDataBank, saveAddress, saveLen, saveKey);

  }

  @Override
  public boolean lockMemory(String rfidPassword, int address, int len, int bank, String savePassword, String writeData) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildWriteTag(rfidPassword,address,len,bank,savePassword,writeData),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseWriteTag(commandData.data);
    }
    return false;
  }

  @Override
  public boolean killTagAdvanced(String rfidPassword, int area, int start, int len, String saveKey) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildConfigureTag(rfidPassword,area,start,len,saveKey),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseConfigureTag(commandData.data);
    }

    return false;
  }

  @Override
  public boolean killTag(String rfidPassword) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    // Plain form: zero area, start and length with "00" as key, through `killTagAdvanced`.
    return killTagAdvanced(rfidPassword,0, 0, 0, "00");

  }



  @Override
  public boolean lockTag(String rfidPassword, String writeData) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    // Unfiltered lock: zero address, length and bank with "00" as password, through `lockMemory`.
    return lockMemory(rfidPassword,0, 0, 0, "00", writeData);

  }



  @Override
  public boolean setInventoryFilter(int option, int address, int readlen, String saveKey) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildSetReadOption((char)option,address,readlen,saveKey),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseSetReadOption(commandData.data);
    }
    return false;
  }

  @Override
  public String readData2(String rfidPassword, int option, int address, int readlen, String saveKey, int blockaddr, int len, int ybfs) {
    if (connectionStatus != ConnectionState.CONNECTED) return null;
    CommandResult commandData= sendAndReceive(protocol.buildReadTagData(rfidPassword,option,address,readlen,saveKey,blockaddr,len,ybfs),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseReadTagData(commandData.data);
    }
    return null;
  }

  @Override
  public int getRegion() {
    if (connectionStatus != ConnectionState.CONNECTED) return -1;
    CommandResult commandData= sendAndReceive(protocol.buildReadStatus(),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseReadStatus(commandData.data);
    }
    return -1;
  }

  @Override
  public boolean setTxPower(int value) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildApplySetting(value),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseApplySetting(commandData.data);
    }
    return false;
  }

  @Override
  public boolean setRegion(int curRegion) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildSetRegion(curRegion),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseSetRegion(commandData.data);
    }
    return false;
  }

  @Override
  public boolean setInventoryReadUser(int value1, int value2) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildSetParameters(value1,value2),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseSetParameters(commandData.data);
    }
    return false;
  }

  @Override
  public int getTxPower() {
    if (connectionStatus != ConnectionState.CONNECTED) return -1;
    CommandResult commandData= sendAndReceive(protocol.buildGetPower(),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseGetPower(commandData.data);
    }
    return -1;
  }

  @Override
  public String readTag(String rfidPassword, int option, int start, int len) {
    if (connectionStatus != ConnectionState.CONNECTED) return null;
    // Calls `readData2` with zero filter fields and "00" as key; only the block address, length
    // and option describe the read.
    return readData2(rfidPassword,0, 0, 0, "00",option,start,len);

  }

  @Override
  public ReaderConfig getConfig() {
    if (connectionStatus != ConnectionState.CONNECTED) return null;
    CommandResult commandData= sendAndReceive(protocol.buildGetReaderConfig(),TIME_OUT_DEFAULT);
    if(commandData!=null){
      byte[] receiveData=protocol.parseGetReaderConfig(commandData.data);
      if(receiveData==null||receiveData.length<=0)return null;
      char[] rcv= ByteUtil.bytesToChars(receiveData,receiveData.length);
      ReaderConfig conf=new ReaderConfig();
      conf.setRegion(rcv[0]);
      conf.setPower(rcv[1]);
      conf.setMainT(rcv[2]);
      conf.setChannel(rcv[3]);
      conf.setTargetMode(rcv[4]);
      conf.setQValue(rcv[5]);
      conf.setSession(rcv[6]);
      conf.setScanTime(rcv[7]);
      conf.setMixerG(rcv[8]);
      conf.setMixerDemodulator(rcv[9]);
      conf.setIfG(rcv[10]);
      conf.setThrd(rcv[11]);
      conf.setDericode(rcv[12]);
      conf.setWorking(rcv[13]);
      return conf;
    }
    return null;
  }

  @Override
  public boolean setInventoryReadTid() {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    CommandResult commandData= sendAndReceive(protocol.buildCheckReader(),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseCheckReader(commandData.data);
    }
    return false;
  }

  @Override
  public boolean setConfig(ReaderConfig conf) {
    if (connectionStatus != ConnectionState.CONNECTED) return false;
    int region=conf.getRegion();
    int power=conf.getPower();
    int mainT=conf.getMainT();
    int channel= conf.getChannel();
    int targetMode=conf.getTargetMode();
    int qValue=conf.getQValue();
    int sessionValue=conf.getSession();
    int scanTime=conf.getScanTime();
    int mixerG=conf.getMixerG();
    int mixerDemodulator=conf.getMixerDemodulator();
    int ifG=conf.getIfG();
    int thrd=conf.getThrd();
    int dericode=conf.getDericode();
    int working=conf.getWorking();
    CommandResult commandData= sendAndReceive(protocol.buildSetReaderConfig((char)region,
        (char)power,
        (char)mainT,
        (char)channel,
        (char)targetMode,
        (char)qValue,
        (char)sessionValue,
        (char)scanTime,
        (char)mixerG,
        (char)mixerDemodulator
        ,(char)ifG,
        (char)thrd,
        (char)dericode,
        (char)working),TIME_OUT_DEFAULT);
    if(commandData!=null){
      return protocol.parseSetReaderConfig(commandData.data);
    }
    return false;
  }

  @Override
  public void setInventoryCallback(InventoryCallback callback) {
    // Kept here so `startInventory` can hand it to whichever reader is active after adaptation.
    inventoryCallback = callback;
    Log2.info(logTag,"setInventoryCallback inventoryCallback="+callback+"   uhfBle="+uhfReader);
    uhfReader.setInventoryCallback(callback);
  }




  @Override
  public String buildLockCode(ArrayList scanResult, int mode) {
    if (connectionStatus != ConnectionState.CONNECTED) return null;
    return protocol.readData(scanResult, mode);
  }


  @Override
  public void setConnectionCallback(ConnectionCallback callback) {
    connectionCallback = callback;
  }


  @Override
  public void connect(String name, ConnectionCallback callback) {
    if (getConnectionState() != ConnectionState.DISCONNECTED) {
      Log2.error(logTag, "connect  ConnectStatus()!=ConnectionStatus.DISCONNECTED");
      return;
    }
    connectionCallback = callback;
    StatusRelay relay = new StatusRelay();
    super.connect(name, relay);
  }

  @Override
  public void reconnect(String name) {
    if (getConnectionState() != ConnectionState.DISCONNECTED) {
      Log2.error(logTag, "connect  ConnectStatus()!=ConnectionStatus.DISCONNECTED");
      return;
    }

    StatusRelay relay = new StatusRelay();
    super.connect(name, relay);
  }

  @Override
  public boolean init(Context context) {
    if (context == null) return false;
    //connection states are handled on a thread of their own, so the wait and version queries after CONNECTED never block the main thread
    if (handlerThread == null) {
      handlerThread = new HandlerThread(logTag);
      handlerThread.start();
    }
    handler = new Handler(handlerThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Object content = msg.obj;
        ConnectionState status = ConnectionState.fromValue(msg.arg1);

        if (status == ConnectionState.CONNECTED) {
          // Drops responses left from an earlier link and forgets both versions so the newly
          // connected device is adapted from scratch.
          responseBuffer.clear();
          mainboardVersion=null;
          hardwareVersion=null;
          // Waits one second before querying versions; this blocks only the handler thread,
          // delaying delivery of later state messages.
          SystemClock.sleep(1000);
          initAdapter();
          loadMainboardVersion();
        }
        //把连接状态转发给当前的读写器
        if(uhfReader instanceof ConnectionCallback ){
          ConnectionCallback callback = (ConnectionCallback) uhfReader;
          callback.onConnectionChanged(status, content);
        }
        connectionStatus = status;
        if (connectionCallback != null) {
          connectionCallback.onConnectionChanged(status, content);
        }
      }
    };
    return super.init(context);
  }


}

/*
 * Identifies the radio module behind a serial ReaderTransport by probing at 115200 and then 9600
 * baud. Each attempt writes a fixed five-byte query and reads a five-byte header whose byte 1
 * gives the payload length. It then reads the rest and maps byte 9 of the frame to a ModuleType.
 * detectModule opens the transport and closes it afterwards unless it is persistent or shared;
 * detectModuleFast expects an open transport and skips the extra commands.
 */
package pelbero.reader;

import rfid.persistent.PersistentTransport;
import rfid.shared.SharedTransport;
import rfid.transport.ReaderTransport;

public abstract class ModuleDetector {

	public static enum ModuleType {
		MODOULE_NONE,
		MODOULE_R902_M1S,
		MODOULE_R902_M2S,
		MODOULE_M5E,
		MODOULE_M5E_C,
		MODOULE_M6E,
		MODOULE_PR9000,
		MODOULE_M5E_PRC,
		MODOULE_M6E_PRC,
		MODOULE_R2000,
		MODOULE_M6E_MICRO,
		MODOULE_SLR1100,
		MODOULE_SLR1200,
		MODOULE_SLR1300,
		MODOULE_SLR3000,
		MODOULE_SLR5100,
		MODOULE_SLR5200,
		MODOULE_SLR3100,
		MODOULE_SLR3200,
		MODOULE_SLR5300
	}


	public static enum MainboardType {
		MAINBOARD_NONE, MAINBOARD_ARM7, MAINBOARD_SERIAL, MAINBOARD_WIFI
	}


	/**
	 * The detection methods here set only mainboardType and moduleType; flags, ready and extra
	 * keep their defaults.
	 */
	public static class ModuleInfo {
		public MainboardType mainboardType;
		public ModuleType moduleType;
		public int flags;
		public boolean ready;
		public ExtraInfo extra;
	}
	/**
	 * Tries each baud rate in order and stops at the first whose reply is longer than nine bytes,
	 * or that answers the alternate query; if none does, moduleType stays MODOULE_NONE.
	 */
	public static ModuleInfo detectModule(ReaderTransport ts) throws OpResult {
		//0xFF 0x00 0x03 0x1D 0x0C
		final byte[] selectCMD = new byte[]{(byte) 0xFF, 0x00, 0x03, 0x1D, 0x0C};
		//0xAA 0x00 0x45 0x1D 0x4A
		final byte[] selectMicroModuleCMD = new byte[]{(byte) 0xAA, 0x00, 0x45, 0x1D, 0x4A};
		byte[] targets = new byte[40];
		ModuleInfo mf = new ModuleInfo();
		mf.mainboardType = MainboardType.MAINBOARD_NONE;
		mf.moduleType = ModuleType.MODOULE_NONE;
		ts.open();
		try {
			ts.flush();
			ts.setReadTimeout(3000);
			ts.setWriteTimeout(3000);

			int[] baudRates = new int[]{115200, 9600};

			ts.setBaudRate(baudRates[0]);
			// Every returned ModuleInfo carries MAINBOARD_SERIAL, since this is set before any
			// reply is read.
			mf.mainboardType = MainboardType.MAINBOARD_SERIAL;

			byte[] sleepCmd = {(byte)0xff, 0x0e, (byte)0xaa, 0x4D, 0x6f, 0x64, 0x75, 0x6c, 0x65, 0x74, 0x65, 0x63, 0x68, (byte)0xaa, 0x49, (byte)0xf3, (byte)0xbb, 0x03, (byte)0x91};

			// sleepCmd goes out once, at the first rate, before the probing loop.
			ts.write(sleepCmd, 0, sleepCmd.length);

			boolean needflush = true;
			for(int i = 0; i < baudRates.length; i++){

				ts.setBaudRate(baudRates[i]);

				try{

					// A short pause after each baud change; an interruption is printed and the
					// probe goes on.
					Thread.sleep(100);
				}catch(InterruptedException e){
					e.printStackTrace();
				}

				try{
					if(needflush){
						ts.flush();
						needflush = false;
					}
					int maxRetry = 2;
					// With maxRetry 2 the query is written at most three times: each empty read
					// decrements the counter, and the loop ends once it drops below zero.
					do{
						ts.write(selectCMD, 0, selectCMD.length);
					}while(ts.read(targets, 0, 5) <= 0 && (--maxRetry) >= 0);
				}catch(OpResult oe){
					ts.write(selectMicroModuleCMD, 0, selectMicroModuleCMD.length);
					try{
						ts.read(targets, 0, 7);
						mf.moduleType = ModuleType.MODOULE_R902_M1S;
						break;
					} catch (OpResult ne) {
						continue;
					}
				}
				// Byte 1 is the payload length; the remaining 2 + msgLen bytes land after the
				// header, so a whole frame spans msgLen + 7 bytes, e.g. 27 when msgLen is 20.
				int msgLen = targets[1];
				int bytesRead = ts.read(targets, 5, 2 + msgLen);

				int deviceNameSum = 0;
				// Sums the frame as signed bytes; a sum of zero aborts detection with an OpResult
				// instead of trying another rate.
				for(int j = 0; j < msgLen + 7; j++){
					deviceNameSum += targets[j];
				}
				if(deviceNameSum == 0)
					throw new OpResult("blue set happend error\uff0creboot");

				byte[] deviceName = new byte[27];

				// A 27-byte frame is copied whole into the transport's VERSION parameter.
				if(msgLen + 7 == 27) {
					System.arraycopy(targets, 0, deviceName, 0, 27);
					ts.setParam("VERSION", deviceName);
				}
				// The module code is byte 9, so it needs bytesRead > 9; otherwise the next baud rate
				// is tried.
				if(bytesRead > 9){
					switch(targets[9]){
						case 0x00:
							mf.moduleType = ModuleType.MODOULE_M5E;
							break;
						case 0x01:
							mf.moduleType = ModuleType.MODOULE_M5E_C;
							break;
						case 0x18:
							mf.moduleType = ModuleType.MODOULE_M6E;
							break;
						case 0x19:
							mf.moduleType = ModuleType.MODOULE_M6E_PRC;
							break;
						case (byte)0xA0:
							mf.moduleType = ModuleType.MODOULE_SLR1100;
							break;
						case (byte)0xA1:
							mf.moduleType = ModuleType.MODOULE_SLR1200;
							break;
						case (byte)0xA2:
							mf.moduleType = ModuleType.MODOULE_SLR3000;
							break;
						case (byte)0xA3:
							mf.moduleType = ModuleType.MODOULE_SLR5100;
							break;
						case (byte)0xA4:
							mf.moduleType = ModuleType.MODOULE_SLR5200;
							break;
						case (byte)0xA5:
							mf.moduleType = ModuleType.MODOULE_SLR3100;
							break;
						case (byte)0xA7:
							mf.moduleType = ModuleType.MODOULE_SLR3200;
							break;
						case (byte)0xA6:
							mf.moduleType = ModuleType.MODOULE_SLR5300;
							break;
						case 0x20:
							mf.moduleType = ModuleType.MODOULE_M6E_MICRO;
							break;

						default:
							mf.moduleType = ModuleType.MODOULE_NONE;
							break;
					}

					// Any frame long enough ends the loop, even when its code is unknown and maps
					// to MODOULE_NONE.
					break;
				}
			}

		} finally {
			// these transports are left open after detection
			if(!(ts instanceof PersistentTransport) && !(ts instanceof SharedTransport)){
				ts.close();
			}
		}
		return mf;
	}

	/**
	 * Same probe without open, close, sleepCmd or the alternate command; it returns as soon as a
	 * frame longer than nine bytes arrives.
	 */
	public static ModuleInfo detectModuleFast(ReaderTransport ts) throws OpResult {
		//0xFF 0x00 0x03 0x1D 0x0C
		final byte[] selectCMD = new byte[]{(byte) 0xFF, 0x00, 0x03, 0x1D, 0x0C};
		byte[] targets = new byte[40];
		ModuleInfo mf = new ModuleInfo();
		mf.mainboardType = MainboardType.MAINBOARD_NONE;
		mf.moduleType = ModuleType.MODOULE_NONE;

		ts.flush();
		ts.setReadTimeout(3000);
		ts.setWriteTimeout(3000);

		int[] baudRates = new int[]{115200, 9600};

		ts.setBaudRate(baudRates[0]);
		mf.mainboardType = MainboardType.MAINBOARD_SERIAL;

		for(int i = 0; i < baudRates.length; i++){

			ts.setBaudRate(baudRates[i]);

			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
				e.printStackTrace();
			}

			try{
				int maxRetry = 2;
				do{
					ts.write(selectCMD, 0, selectCMD.length);
				}while(ts.read(targets, 0, 5) <= 0 && (--maxRetry) >= 0);
			}catch(OpResult oe){
				// On failure it only tries another 7-byte read, writing nothing, and a success
				// marks MODOULE_R902_M1S.
				try{
					ts.read(targets, 0, 7);
					mf.moduleType = ModuleType.MODOULE_R902_M1S;
					break;
				} catch (OpResult ne) {
					continue;
				}
			}
			int msgLen = targets[1];
			int bytesRead = ts.read(targets, 5, 2 + msgLen);

			int deviceNameSum = 0;
			for(int j = 0; j < msgLen + 7; j++){
				deviceNameSum += targets[j];
			}
			if(deviceNameSum == 0)
				throw new OpResult("blue set happend error\uff0creboot");

			byte[] deviceName = new byte[27];

			if(msgLen + 7 == 27) {
				System.arraycopy(targets, 0, deviceName, 0, 27);
				ts.setParam("VERSION", deviceName);
			}
			if(bytesRead > 9){
				switch(targets[9]){
					case 0x00:
						mf.moduleType = ModuleType.MODOULE_M5E;
						break;
					case 0x01:
						mf.moduleType = ModuleType.MODOULE_M5E_C;
						break;
					case 0x18:
						mf.moduleType = ModuleType.MODOULE_M6E;
						break;
					case 0x19:
						mf.moduleType = ModuleType.MODOULE_M6E_PRC;
						break;
					case 0x20:
						mf.moduleType = ModuleType.MODOULE_M6E_MICRO;
						break;
					case (byte)0xA0:
						mf.moduleType = ModuleType.MODOULE_SLR1100;
						break;
					case (byte)0xA1:
						mf.moduleType = ModuleType.MODOULE_SLR1200;
						break;
					case (byte)0xA2:
						mf.moduleType = ModuleType.MODOULE_SLR3000;
						break;
					case (byte)0xA3:
						mf.moduleType = ModuleType.MODOULE_SLR5100;
						break;
					case (byte)0xA4:
						mf.moduleType = ModuleType.MODOULE_SLR5200;
						break;
					case (byte)0xA5:
						mf.moduleType = ModuleType.MODOULE_SLR3100;
						break;
					case (byte)0xA6:
						mf.moduleType = ModuleType.MODOULE_SLR5300;
						break;
					case (byte)0xA7:
						mf.moduleType = ModuleType.MODOULE_SLR3200;
						break;
					default:
						mf.moduleType = ModuleType.MODOULE_NONE;
				}
				return mf;
			}
		}
		return mf;
	}



}

// Stand-in for the host client's RFID plug-in interface (the host program is not rebuilt):
// only the members that the plug-in implements.
package com.sysdevsolutions.external.kclientv50;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface KExternalRfidAPI {

    enum ConnectionType {INTERNAL, BLUETOOTH, USB}

    enum MemoryBank {NONE, Reserved, EPC, TID, USER, EPCID, EPCID_AND_TID, EPCID_AND_USER}

    enum LockZone {KillPassword, AccessPassword, EPCMemoryBank, TIDMemoryBank, USERMemoryBank, ReservedMemoryBank}

    enum LockState {Open, Secured}

    enum LockType {Open, Permanent}

    void Connect(Context context, Activity currentActivity, ConnectionType type, String rfidConnectionIdentifier,
                 String rfidAddressFilter, KExternalEventsInterfaceI eventsHandler) throws KExternalRfidAPIException;

    void Disconnect(Context context, String options) throws KExternalRfidAPIException;

    String GetReaderParameter(Context context, String parameterName, String parameters) throws KExternalRfidAPIException;

    List GetTagList(Context context, MemoryBank filterBank, String filterData, int filterOffsetBits, int filterSizeBits,
                    MemoryBank readBank, int readOffset, int readSize, String options) throws KExternalRfidAPIException;

    int IsConnected(Context context, String options) throws KExternalRfidAPIException;

    KExternalRfidTagInformation KillTag(Context context, String tagAddress, MemoryBank filterBank, String filterData,
                                        int filterOffsetBits, int filterSizeBits, String killPassword) throws KExternalRfidAPIException;

    KExternalRfidTagInformation ReadTag(Context context, MemoryBank memoryBank, int offset, int len, String tagAddress,
                                        MemoryBank filterBank, String filterData, int filterOffsetBits, int filterSizeBits,
                                        String accessPassword) throws KExternalRfidAPIException;

    String SendCommand(Context context, String command, String options) throws KExternalRfidAPIException;

    void SetReaderParameter(Context context, String parameterName, String value, String parameters) throws KExternalRfidAPIException;

    KExternalRfidTagInformation SetTagLockState(Context context, LockZone lockZone, String tagAddress, LockState lockState,
                                                LockType lockType, MemoryBank filterBank, String filterData, int filterOffsetBits,
                                                int filterSizeBits, String killPassword) throws KExternalRfidAPIException;

    KExternalRfidTagInformation SetTagPassword(Context context, String tagAddress, String killPassword, String accessPassword,
                                               MemoryBank filterBank, String filterData, int filterOffsetBits, int filterSizeBits,
                                               String options) throws KExternalRfidAPIException;

    void StartInventory(Context context, MemoryBank filterBank, String filterData, int filterOffsetBits, int filterSizeBits,
                        boolean deduped, MemoryBank readBank, int readOffset, int readSize, String options) throws KExternalRfidAPIException;

    void StartTagLocating(Context context, MemoryBank filterBank, String filterData, int filterOffset, int filterLength,
                          String options) throws KExternalRfidAPIException;

    void StopInventory(Context context, String options) throws KExternalRfidAPIException;

    void StopTagLocating(Context context, String options) throws KExternalRfidAPIException;

    KExternalRfidTagInformation WriteTag(Context context, MemoryBank writeBank, int writeAddress, String writeValue, String address,
                                         MemoryBank filterBank, String filterData, int filterOffset, int filterLength,
                                         String options) throws KExternalRfidAPIException;
}

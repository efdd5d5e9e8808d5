package com.zebra.rfid.api3;

import android.os.SystemClock;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.logging.Level;

public class MultiTagLocate {

    static final long MAX_NO_SEEN_TIME = 10000;
    static final long    MAX_LIST_ITEM_NO  = 200;
    Actions m_Actions;
    Events m_Events;
    int m_hReaderHandle;
    public static final IRFIDLogger LOGGER = IRFIDLogger.getLogger("API3");

    private TreeMap<String, String> tagIDList = null;
    private TreeMap<String, String> removedItemList = null;

    private ArrayList<ReadTagObjects> readTagList = null;
    private  LinkedList<TagData> multiTagLocateTagInfoList = null;
    private TagStorageSettings tagStorageSettings = null;
    private TAG_FIELD[] tagReportFields = null;
    private TAG_FIELD[] oldTagReportFields = null;
    private boolean isMultiTagLocatePerformingFlag  = false;

    private NotReadTagCheckThread m_noReadTagsEventThread = null;
    private boolean m_bnoReadTagsEventThread_Running = false;

    private boolean m_ToneThread_Running = false;
    private boolean isToneForTagEvent = false;


    private SESSION old_Session = SESSION.SESSION_S0;
    private int old_BeepVolume = 0x02;
    private int old_TransmitPowerIndex = 300;

    private boolean isMultiTagLocateTagReadBeepEnabled = true;
    private short m_BeeperVolume = (short) 1;

    private Object multiTagSync = new Object();
    private java.util.concurrent.Semaphore readListsSemaphore = new java.util.concurrent.Semaphore(1);

    /**
     * Multi tag locate module
     * @param act
     */
    MultiTagLocate(Actions act){
        multiTagLocateTagInfoList = new LinkedList<TagData>();
        readTagList = new ArrayList<ReadTagObjects>();
        m_Actions = act;

    }

    /**
     * Add item to multi tag locate item list
     *
     * @param epcId
     * @param rssiValueLimit
     * @return
     */

    public int addItem( String epcId, String rssiValueLimit){
        int rc = -1;
        if(tagIDList != null)
        {
            // Only an item that was removed by deleteItem can be added back, and the supplied RSSI
            // limit replaces the old one. Any other ID returns -1.
            if(removedItemList.containsKey(epcId))
            {
                removedItemList.remove(epcId);
                tagIDList.put(epcId, rssiValueLimit);
                rc =0;
            }

        }
       return rc;

    }

    /**
     * Clear the existing multi tag locate epc values list
     * @return
     */
    public int  clearItems(){
        int rc = -1;

        if(tagIDList != null){
            tagIDList.clear();
            rc = 0;
        }
        return rc;

    }


    /**
     * Delete item from reader multi tag list
     * @param epcId
     * @return
     */
    public int deleteItem (String epcId){

        int rc = -1;
       if(tagIDList != null)
       {
           String rssiValue;
           int itemRemoved =0;
           if(tagIDList.containsKey(epcId))
           {
               rssiValue = tagIDList.get(epcId);
               tagIDList.remove(epcId);
               itemRemoved = 1;
           }
           else{
               rssiValue = null;
           }

           if(itemRemoved == 1)
           {
               // The item moves to removedItemList with its RSSI limit, so addItem can restore it
               // later.
               removedItemList.put(epcId, rssiValue);
               rc = 0;
           }
       }
       return rc;

    }

    /**
     * Collects read tags that are in the item list and reports tags not seen for a while.
     * Returns true when not performing.
     * @param noNewReads when true, no new reads are fetched
     * @return whether an event should be raised
     */
    protected boolean filterTagList(boolean noNewReads){
        // Collects read tags that are in the item list into the locate queue, and reports tags
        // that have not been seen for too long. readListsSemaphore keeps this from running twice
        // at once, so readTagList and the queue are not changed by two threads together. When no
        // locate is running it returns true without touching the lists.
        boolean event = false;
        boolean result = true;
        try{
            // An interrupt from stop() must not end the wait without the permit, or the finally
            // block would release a permit that was never taken.
            readListsSemaphore.acquireUninterruptibly();
            if(isMultiTagLocatePerformingFlag)
            {
                //Add new multi-tag-locate tags
                TagData[] tempOrignalTag;
                // When noNewReads is true, the reader is not polled at all, and only the timeout
                // pass below runs. A null from preGetReadTags means there were no reads.
                if(noNewReads==true || null == (tempOrignalTag = m_Actions.preGetReadTags(100)))
                {
                    event =false;
                }
                else {
                    for (int i = 0; i < tempOrignalTag.length; i++) {
                        //check this tag is part of item list or not.
                        //If its part of item list then we will add, if not we will ignore.
                        if(tagIDList.containsKey(tempOrignalTag[i].getTagID()))
                        {
                            boolean matchingTagInReadTagList = false;
                            for (ReadTagObjects readTag : readTagList){
                                //If a matching tag is already there in readTagList
                                if (readTag.m_Tag.getTagID().equals(tempOrignalTag[i].getTagID())){
                                    // The tag is already tracked, so only its last-seen time is
                                    // refreshed. This keeps readTagList free of duplicate IDs.
                                    readTag.m_lastReportTime = SystemClock.uptimeMillis();
                                    matchingTagInReadTagList = true;
                                }
                            }
                            if(!matchingTagInReadTagList){
                                // This is new. add to list.
                                readTagList.add(new ReadTagObjects(tempOrignalTag[i], SystemClock.uptimeMillis()));
                            }
                            // Even if already found in list, or new tag was added to list, event needs to be raised
                            tempOrignalTag[i].m_bContainsMultiTagLocateInfo = true;
                            // Each queued report carries the RSSI limit stored for its ID in the
                            // item list.
                            tempOrignalTag[i].MultiTagLocateInfo.setRssiValueLimit(tagIDList.get(tempOrignalTag[i].getTagID()));
                            multiTagLocateTagInfoList.add(tempOrignalTag [i]);
                            event = true;
                        }
                    }
                }

                //Process existing multi-tag-locate tags
                ArrayList<ReadTagObjects> removeList = new ArrayList<ReadTagObjects>();
                for (ReadTagObjects readTag : readTagList){
                    //check for last report time, if required
                    if(SystemClock.uptimeMillis() > (readTag.m_lastReportTime + MAX_NO_SEEN_TIME))
                    {
                        readTag.m_Tag.m_PeakRSSI = 0;//set to zero, because tag is not seen
                        multiTagLocateTagInfoList.add(readTag.m_Tag);
                        removeList.add(readTag);
                        event = true;
                    }
                }
                //Remove entries, if any are to be a removed from readTagList
                if(removeList.size() > 0){
                    for (ReadTagObjects readTag : removeList){
                        readTagList.remove(readTag);
                    }
                }
                result = event;
            }
        }
        catch(Exception ex){
            // On an exception, the events found so far decide the return value. The finally block
            // still releases the semaphore.
            return event;
        }
        finally {
            readListsSemaphore.release();
        }
        return result;
    }

    /**
     * Get the multi tag locate item list
     * @return the item list, or null if none was imported
     */
    public TreeMap<String, String> getItemList(){
            // This returns the live map, not a copy, so changes made by the caller affect
            // filtering.
            if (tagIDList == null)
                return null;
            else {
                return tagIDList;
            }

    }

    /**
     * Get multi tag locate info
     * @param maxTags
     * @return
     */
    protected TagData[] getMultiTagLocateTagInfo (int maxTags){

        TagData[] arrMultiTagLocateTagInfoList = null;

        // Drains under the same semaphore as filterTagList, so the queue is not changed meanwhile.
        readListsSemaphore.acquireUninterruptibly();
        try{
            if(null!=multiTagLocateTagInfoList) {
                // This drains at most maxTags entries from the head of the queue, oldest first.
                // Anything left stays for the next call. With 5 queued and maxTags 3, three are
                // returned and two remain.
                if (multiTagLocateTagInfoList.size() > maxTags) {
                    arrMultiTagLocateTagInfoList = new TagData[maxTags];
                }
                else{
                    arrMultiTagLocateTagInfoList = new TagData[multiTagLocateTagInfoList.size()];
                }


                for (int i=0; i< arrMultiTagLocateTagInfoList.length; i++) {
                    arrMultiTagLocateTagInfoList[i] = multiTagLocateTagInfoList.removeFirst();
                }
            }
        }
        catch(Exception ex){}
        finally {
            readListsSemaphore.release();
        }
        return arrMultiTagLocateTagInfoList;
    }

    /**
     * Import the whole tag id list. Only possible while no list is imported.
     * @param tagList
     * @return number of imported items, or -1 on failure
     */
    public int importItemList(ArrayMap<String, String> tagList){
        int err = -1;

        // A list can be imported only while none is loaded. purgeItemList must run before a new
        // import.
        if(tagIDList == null) // import only 1st time
        {
            tagIDList = new TreeMap<String, String>( tagList);

            // Lists with more than MAX_LIST_ITEM_NO (200) entries are rejected, and tagIDList goes
            // back to null, so a later import can still succeed.
            if(tagIDList.size() > MAX_LIST_ITEM_NO)
            {
                tagIDList = null;
                err = -1;
            }
            else {

                // Deleted items are held here so that addItem can put them back with their RSSI
                // limit.
                removedItemList = new TreeMap<String, String>();

                TreeMap<String, String> tagList_Backup = new TreeMap<String, String>(tagIDList);

                tagIDList.clear();
                for(String strTag : tagList_Backup.keySet()){
                    String strRSSIValue = tagList_Backup.get(strTag);
                    tagIDList.put(strTag, strRSSIValue);
                }
                err = tagIDList.size();

                // Clearing the ReadTagList
                readTagList.clear();

            }
        }
        return err;

    }

    /**
     * Whether multi tag locate is running
     * @return
     */
    public boolean isMultiTagLocatePerforming(){
        return isMultiTagLocatePerformingFlag ;
    }

    /**
     * @throws InvalidUsageException
     */
    public void perform() throws InvalidUsageException {
        synchronized (multiTagSync) {
             //set inventory parameters.
            Antennas hw_Antenna = new Antennas(m_hReaderHandle, 1);

            Antennas.SingulationControl singulationControl = hw_Antenna.getSingulationControl(1);

            //Backup inventory attributes
            old_Session = singulationControl.getSession();

            //Perform inventory in session S0
            singulationControl.setSession(SESSION.SESSION_S0);
            hw_Antenna.setSingulationControl(1, singulationControl);

            //Make sure peak RSSI is reported with the tags.
            tagStorageSettings = new TagStorageSettings();
            API3Wrapper.GetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
            tagReportFields = tagStorageSettings.getTagFields();
            boolean bCopy = true;
            ArrayList<TAG_FIELD> alReportFields = new ArrayList<TAG_FIELD>();

            for(int i=0; i<tagReportFields.length; i++){
                alReportFields.add(tagReportFields[i]);
                // Peak RSSI is added to the report fields only when it is missing. This avoids a
                // duplicate field.
                if(tagReportFields[i].toString().equals("PEAK_RSSI")) bCopy = false;
            }

            TAG_FIELD[] backupOldTagFields = new TAG_FIELD[alReportFields.size()];
            // The fields as they were before perform() are kept so stop() can put them back.
            oldTagReportFields = tagReportFields;

            // add peak rssi
            if(bCopy){
                alReportFields.add(TAG_FIELD.PEAK_RSSI);
                tagStorageSettings.setTagFields(alReportFields.toArray(new TAG_FIELD[alReportFields.size()]));
                API3ProtocolWrapper.SetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
            }

            Antennas.AntennaRfConfig antennaRfConfig = hw_Antenna.getAntennaRfConfig(1);
            // The transmit power index is saved for stop() to restore.
            old_TransmitPowerIndex =  antennaRfConfig.getTransmitPowerIndex();

            // apply the antenna RF config
            hw_Antenna.setAntennaRfConfig(1, antennaRfConfig);

            // Stale reports from an earlier run are discarded.
            multiTagLocateTagInfoList.clear();

            // The flag must be set before the thread starts, or run() would see it false and exit
            // at once.
            isMultiTagLocatePerformingFlag = true;

            //event check thread
            if (!m_bnoReadTagsEventThread_Running)
            {
                m_noReadTagsEventThread = new NotReadTagCheckThread();
                m_noReadTagsEventThread.start();
                m_bnoReadTagsEventThread_Running = true;
            }

            //perform inventory now

            API3Wrapper.PurgeTags(m_hReaderHandle);
            RFIDResults res = API3Wrapper.PerformInventory(m_hReaderHandle, null, null, null);
            // If inventory fails to start, the flag is cleared and the check thread is interrupted
            // before the exception is thrown.
            if (RFIDResults.RFID_API_SUCCESS != res)
            {
                isMultiTagLocatePerformingFlag = false;
                if (m_bnoReadTagsEventThread_Running)
                {
                    m_noReadTagsEventThread.interrupt();
                    m_bnoReadTagsEventThread_Running = false;
                }
                ProcessErrorCode.ThrowException(m_hReaderHandle, "PerformMultiTagLocate", res, true);

            }


        }

    }

    /**
     * Purge multi tag item list
     * @return
     */
    public int purgeItemList(){

        int rc = -1;

        if(tagIDList != null)
        {
             tagIDList.clear();
             tagIDList = null;
             rc = 0;
        }

            return rc;
    }

    /**
     * Set the beeper volume; values outside 0..2 disable the tag read beep
     * @param Volume
     */
    public void setBeeperVolume(short Volume){
        // Volumes 0 to 2 are accepted. Anything else turns the tag read beep off and stores 3.
        if (Volume < 0x03 && Volume >= 0x00)
        {

            isMultiTagLocateTagReadBeepEnabled = true;
            m_BeeperVolume = Volume;
        }
        else
        {

            isMultiTagLocateTagReadBeepEnabled = false;
            m_BeeperVolume = 0x03;
        }

    }

    /**
     * Set the events object to notify
     * @param m_eventsObj
     */
    protected void setEventsObj(Events m_eventsObj){
        m_Events = m_eventsObj;
    }

    /**
     * Stop existing multi tag locate process
     * @throws InvalidUsageException
     */
    public void stop() throws InvalidUsageException {

        // Inventory is stopped before the lock is taken. The result is checked only after the
        // reader settings have been restored.
        RFIDResults rc = API3Wrapper.StopInventory(m_hReaderHandle);
        synchronized (multiTagSync) {
            // Clearing the flag also makes filterTagList return true from now on.
            isMultiTagLocatePerformingFlag = false;
            if (m_noReadTagsEventThread != null)
                m_noReadTagsEventThread.interrupt();

            short retry = 0;
            while (m_bnoReadTagsEventThread_Running && m_ToneThread_Running &&
                    retry < 3)
                retry++;

            try {
                // This gives the check thread, which sleeps 250 ms per loop, time to see the
                // cleared flag and finish.
                Thread.sleep(500);
            }catch (InterruptedException e){
                LOGGER.log(Level.INFO,e.getMessage());
            }

            Antennas hw_Antenna = new Antennas(m_hReaderHandle, 1);
            Antennas.AntennaRfConfig antennaRfConfig = hw_Antenna.getAntennaRfConfig(1);
            // The saved power, report fields and session are written back in that order.
            antennaRfConfig.setTransmitPowerIndex(old_TransmitPowerIndex);
            hw_Antenna.setAntennaRfConfig(1, antennaRfConfig);

            //Revert back tag report fields
            if(oldTagReportFields != null) {
                tagStorageSettings = new TagStorageSettings();
                API3Wrapper.GetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
                tagStorageSettings.setTagFields(oldTagReportFields);
                API3ProtocolWrapper.SetTagStorageSettings(m_hReaderHandle, tagStorageSettings);
            }
            Antennas.SingulationControl singulationControl = hw_Antenna.getSingulationControl(1);
            singulationControl.setSession(old_Session);
            hw_Antenna.setSingulationControl(1, singulationControl);
            // Stopping when no inventory is running is not treated as an error.
            if (RFIDResults.RFID_API_SUCCESS != rc && RFIDResults.RFID_NO_INVENTORY_IN_PROGRESS != rc)
            {
                ProcessErrorCode.ThrowException(m_hReaderHandle, "StopMultiTagLocate", rc, true);
            }


        }
    }

    /**
     * While a locate is running, this thread calls filterTagList without new reads every
     * EVENT_LOOP_COUNT × LOOP_TIME_OUT ms (8 × 250 = 2000 ms). It raises a read event when a tag
     * has timed out.
     */
    private class NotReadTagCheckThread extends Thread {

        static final short  EVENT_LOOP_COUNT  = 8;
        short eventCheckLoop=0;
        static final short  LOOP_TIME_OUT  = 250;


        public NotReadTagCheckThread(){

        }

        @Override
        public void run() {
            try {
                while (true)
                {
                    if (!isMultiTagLocatePerformingFlag)
                    {
                        break;
                    }
                    Thread.sleep(LOOP_TIME_OUT);
                    eventCheckLoop++;
                    if (eventCheckLoop == EVENT_LOOP_COUNT)
                    {
                        // filterTagList also returns true once the locate has stopped, so one last
                        // event may be scheduled.
                        if (filterTagList(true)) // no new reads, only report tags no longer seen
                        {

                            if (null != m_Events)
                                m_Events.notifyReadEventSchedule();
                        }
                        eventCheckLoop = 0;
                    }

                }
            } catch (InterruptedException ex) {


            }
            finally
            {
                // The running flag is cleared on every exit, including an interrupt, so the next
                // perform() starts a new thread.
                m_bnoReadTagsEventThread_Running = false;
                eventCheckLoop = 0;
            }
        }
    }
}

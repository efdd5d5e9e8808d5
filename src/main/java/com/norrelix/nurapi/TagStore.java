/*
 * Collects tags parsed from reader response buffers and removes duplicates by key. parseTags walks
 * length-prefixed records, builds a Tag from each and hands it to storeTag. storeTag either adds
 * the tag or merges its latest readings into the tag already held under that key. storeTag, clear
 * and parseTags all synchronize on the store, and parseTags counts only tags that were newly
 * added.
 */
package com.norrelix.nurapi;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps each tag twice: tagMap keyed by the tag's getKey() string for lookup and tagList in insertion
 * order for index access; storeTag and clear keep both in step.
 */
public class TagStore
{
    /**
     * When true, parseTags runs each EPC through ReaderApi.decodeTagData and keeps the decoded
     * form whenever that returns non-null.
     */
    private boolean decodeEnabled = true;
    /**
     * Assigned to newly stored tags that have no owner of their own; while this is null such tags
     * stay unowned.
     */
    private ReaderApi owner = null;
    Hashtable<String, Tag> tagMap = new Hashtable<>();
    ArrayList<Tag> tagList = new ArrayList<>();

    /**
     * Returns true only when the key was new and the argument itself was stored. For a known key
     * the stored object takes the argument's readings, its repeatCount rises by one, and false is
     * returned, so the argument is not kept.
     */
    public boolean storeTag(Tag tag)
    {
        synchronized (this)
        {
            if (containsTag(tag))
            {
                Tag existing = getByKey(tag.getKey());
                // Before overwriting, the previous headerValue, reserved and rssi are moved into
                // the previous* fields so the stored tag keeps one step of history; storeState is
                // set to 2 here and to 1 for a fresh tag.
                existing.storeState = 2;
                existing.previousHeaderValue = existing.headerValue;
                existing.previousReserved = existing.reserved;
                existing.previousRssi = existing.rssi;
                existing.headerValue = tag.getHeaderValue();
                existing.scaleRSSI = tag.getScaleRSSI();
                existing.rssiQuality = tag.getRssiQuality();
                existing.reserved = tag.getReserved();
                existing.rssi = tag.getRssi();
                existing.flags = tag.getFlags();
                // userData is copied rather than shared. The stored array is reused when the
                // lengths match and replaced otherwise, and a null incoming userData clears it.
                if (tag.getUserData() == null) {
                    existing.userData = null;
                }
                else {
                    if (existing.userData == null) existing.userData = new byte[tag.getUserData().length];
                    else if (existing.userData.length != tag.getUserData().length) existing.userData = new byte[tag.getUserData().length];
                    System.arraycopy(tag.getUserData(), 0, existing.userData,0,tag.getUserData().length);
                }
                ++existing.repeatCount;
                return false;
            }

            if (tag.getOwner() == null && owner != null) tag.setOwner(owner);

            // Map and list both gain the tag here, so getByIndex order is the order in which keys
            // were first seen.
            this.tagMap.put(tag.getKey(), tag);
            this.tagList.add(tag);
            tag.storeState = 1;
            // A fresh tag's previous fields equal its current ones, so it shows no change until a
            // repeat read.
            tag.previousHeaderValue = tag.headerValue;
            tag.previousReserved = tag.reserved;
            tag.previousRssi = tag.rssi;
            return true;
        }
    }

    public void clear()
    {
        synchronized (this)
        {
            this.tagMap.clear();
            this.tagList.clear();
        }

    }

    public Tag getByIndex(int index)
    {
        return this.tagList.get(index);
    }

    public Tag getByKey(String key)
    {
        return this.tagMap.get(key);
    }

    public boolean containsTag(Tag tag)
    {
        return this.containsKey(tag.getKey());
    }

    public boolean containsKey(String key)
    {
        return this.tagMap.containsKey(key);
    }


    /**
     * Parses records from inBuffer starting at offset and returns how many had new keys; repeats
     * only update stored tags. Parsing stops early and returns the count so far at a truncated
     * record, at a record too short for its header, or at an extension length that does not fit.
     */
    public int parseTags(ReaderApi src, byte[] inBuffer, int offset, int length, boolean notify, boolean runExtensionHandlers)
    {
        synchronized (this)
        {
            int tagCount = 0;
            byte extensionLength = 0;
            int tagType = 0;
            int flags = 0;
            byte reserved = 0;
            byte rssi = 0;
            int rssiQuality = 0;
            int scaleRSSI = 0;
            int decodedReserved = 0;
            int encodedBitsize = 0;
            int dataStart;
            int dataLength;
            // Each record starts with its length byte; notification records carry extra header fields.
            for (int i = 0; i < length; i = dataStart + dataLength)
            {
                if (offset + i >= inBuffer.length)
                {
                    return tagCount;
                }

                // i is relative to offset. Each pass ends with i = dataStart + dataLength, which
                // equals i + 1 + recordLength, the byte after this record.
                int recordLength = PacketReader.readUnsignedByte(inBuffer, offset + i);
                if (offset + i + 1 + recordLength > inBuffer.length)
                {
                    return tagCount;
                }

                int pos = i + 1;
                if (notify)
                {
                    // && binds tighter than ||, so the minimum recordLength is 14 with extensions
                    // and 13 without.
                    if (runExtensionHandlers && recordLength <= 13 || recordLength <= 12)
                    {
                        return tagCount;
                    }

                    // Without extensions the notify layout after the length byte is reserved,
                    // rssi, flags (2 bytes), rssiQuality (4), tagType (2), scaleRSSI, headerValue,
                    // then the EPC. For example, a recordLength of 20 leaves 20 - 12 = 8 EPC
                    // bytes, starting 13 bytes into the record.
                    reserved = inBuffer[offset + pos];
                    rssi = inBuffer[offset + i + 2];
                    flags = PacketReader.readUnsignedShort(inBuffer, offset + i + 3);
                    rssiQuality = PacketReader.readInt(inBuffer, offset + i + 5);
                    int typePos = i + 9;
                    if (runExtensionHandlers)
                    {
                        // The extension-length byte shifts tagType by one and removes one more
                        // byte from the payload count. extensionLength is declared outside the
                        // loop and set only here, so without extensions it keeps its initial 0.
                        extensionLength = inBuffer[offset + typePos];
                        typePos = i + 10;
                        recordLength -= 12;
                    }
                    else
                    {
                        recordLength -= 11;
                    }

                    tagType = PacketReader.readUnsignedShort(inBuffer, offset + typePos);
                    pos = typePos + 2;
                }
                else if (recordLength <= 1)
                {
                    return tagCount;
                }

                if (notify)
                {
                    scaleRSSI = PacketReader.readUnsignedByte(inBuffer, offset + pos);
                    pos++;
                }

                int headerValue = PacketReader.readUnsignedByte(inBuffer, offset + pos);
                dataStart = pos + 1;
                dataLength = recordLength - 1;
                // Extension bytes trail the EPC. A negative extension length makes epcLength
                // exceed dataLength, and one longer than the payload makes it negative; both end
                // the parse.
                int epcLength = dataLength - extensionLength;
                if (epcLength < 0 || epcLength > dataLength)
                {
                    return tagCount;
                }

                byte[] epc = new byte[epcLength];
                int epcStart = offset + dataStart;
                System.arraycopy(inBuffer, epcStart, epc, 0, epcLength);
                if (this.decodeEnabled)
                {
                    ReaderApi.DecodedTagData tagDecodedData = ReaderApi.decodeTagData(tagType, epc);
                    if (tagDecodedData != null)
                    {
                        epc = tagDecodedData.epc;
                        decodedReserved = tagDecodedData.decodedReserved;
                        encodedBitsize = tagDecodedData.encodedBitsize;
                    }
                }

                byte[] userData;
                if (extensionLength > 0)
                {
                    userData = new byte[extensionLength];
                    // userData is taken from just after the raw EPC bytes, whether or not decoding
                    // replaced epc above.
                    System.arraycopy(inBuffer, epcStart + epcLength, userData, 0, extensionLength);
                }
                else
                {
                    userData = null;
                }

                Tag newTag;
                if (notify)
                {
                    newTag = new Tag(src, flags, reserved, rssi, rssiQuality, tagType, scaleRSSI, headerValue, epc, userData, decodedReserved, encodedBitsize);
                }
                else
                {
                    newTag = new Tag(src, headerValue, epc);
                }

                // Only tags with a new key count toward the result.
                if (this.storeTag(newTag))
                {
                    ++tagCount;
                }
            }

            return tagCount;
        }
    }
}

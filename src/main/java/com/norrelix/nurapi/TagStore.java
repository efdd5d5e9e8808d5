package com.norrelix.nurapi;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps each tag twice: tagMap keyed by the tag's e() string for lookup and tagList in insertion
 * order for index access; storeTag and clear keep both in step.
 */
public class TagStore
{
    private boolean decodeEnabled = true;
    private c owner = null;
    Hashtable tagMap = new Hashtable();
    ArrayList tagList = new ArrayList();

    /**
     * Returns true only for a new key; a repeat key updates the stored object in place and returns
     * false, so callers count unique tags.
     */
    public boolean storeTag(r tag)
    {
        synchronized (this)
        {
            if (containsTag(tag))
            {
                r existing = getByKey(tag.e());
                // Before overwriting, the previous h, c_3 and d are moved into m, n and o so the
                // stored tag keeps one step of history; l is set to 2 here and to 1 for a fresh
                // tag.
                existing.l = 2;
                existing.m = existing.h;
                existing.n = existing.c_3;
                existing.o = existing.d;
                existing.h = tag.b();
                existing.g = tag.c();
                existing.e = tag.f();
                existing.c_3 = tag.h();
                existing.d = tag.i();
                existing.b = tag.j();
                if (tag.g() == null) {
                    existing.p = null;
                }
                else {
                    // The byte array is reused when the length matches and reallocated otherwise,
                    // then copied, so the stored tag never shares the incoming tag's array.
                    if (existing.p == null) existing.p = new byte[tag.g().length];
                    else if (existing.p.length != tag.g().length) existing.p = new byte[tag.g().length];
                    System.arraycopy(tag.g(), 0, existing.p,0,tag.g().length);
                }
                // Counts how many times this key has been seen again after its first store.
                ++existing.i;
                return false;
            }

            // Only fills in the owner when the tag has none and this store has one.
            if (tag.a() == null && owner != null) tag.k(owner);

            this.tagMap.put(tag.e(), tag);
            this.tagList.add(tag);
            tag.l = 1;
            // A new tag starts with its history fields equal to its current values.
            tag.m = tag.h;
            tag.n = tag.c_3;
            tag.o = tag.d;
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

    /**
     * These getters are not synchronized; tagList.get throws IndexOutOfBoundsException for an
     * index outside 0..size-1.
     */
    public r getByIndex(int index)
    {
        return (r)this.tagList.get(index);
    }

    public r getByKey(String key)
    {
        return (r)this.tagMap.get(key);
    }

    public boolean containsTag(r tag)
    {
        return this.containsKey(tag.e());
    }

    public boolean containsKey(String key)
    {
        return this.tagMap.containsKey(key);
    }


    /**
     * Walks length bytes of inBuffer from offset, builds a tag per record and returns how many
     * were new to the store. A record that would run past the buffer ends parsing early and
     * returns the count so far instead of throwing.
     */
    public int parseTags(c src, byte[] inBuffer, int offset, int length, boolean notify, boolean runExtensionHandlers)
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

                int recordLength = o.a(inBuffer, offset + i);
                // The length byte plus recordLength must fit in the buffer; e.g. offset+i = 10,
                // recordLength = 20 needs inBuffer.length >= 31.
                if (offset + i + 1 + recordLength > inBuffer.length)
                {
                    return tagCount;
                }

                int pos = i + 1;
                if (notify)
                {
                    // Notification headers need more than 12 bytes, or more than 13 with extension
                    // handlers, because of the extra extension-length byte at i+10.
                    if (runExtensionHandlers && recordLength <= 13 || recordLength <= 12)
                    {
                        return tagCount;
                    }

                    reserved = inBuffer[offset + pos];
                    rssi = inBuffer[offset + i + 2];
                    flags = o.d(inBuffer, offset + i + 3);
                    rssiQuality = o.b(inBuffer, offset + i + 5);
                    int typePos = i + 9;
                    if (runExtensionHandlers)
                    {
                        extensionLength = inBuffer[offset + typePos];
                        typePos = i + 10;
                        // Strips the header bytes from recordLength, leaving the header byte and
                        // EPC (plus extension data) that follow.
                        recordLength -= 12;
                    }
                    else
                    {
                        recordLength -= 11;
                    }

                    tagType = o.d(inBuffer, offset + typePos);
                    pos = typePos + 2;
                }
                else if (recordLength <= 1)
                {
                    return tagCount;
                }

                if (notify)
                {
                    scaleRSSI = o.a(inBuffer, offset + pos);
                    pos++;
                }

                int headerValue = o.a(inBuffer, offset + pos);
                dataStart = pos + 1;
                dataLength = recordLength - 1;
                // extensionLength is carried over from earlier records when runExtensionHandlers
                // is off, and a negative byte would make epcLength exceed dataLength, which this
                // rejects.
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
                    // The decoded fields are only replaced when decoding returns data, so
                    // otherwise decodedReserved and encodedBitsize keep the previous record's
                    // values.
                    c.j tagDecodedData = c.T(tagType, epc);
                    if (tagDecodedData != null)
                    {
                        epc = tagDecodedData.c;
                        decodedReserved = tagDecodedData.a;
                        encodedBitsize = tagDecodedData.b;
                    }
                }

                byte[] userData;
                if (extensionLength > 0)
                {
                    userData = new byte[extensionLength];
                    // Extension bytes sit right after the EPC bytes within the record.
                    System.arraycopy(inBuffer, epcStart + epcLength, userData, 0, extensionLength);
                }
                else
                {
                    userData = null;
                }

                r newTag;
                if (notify)
                {
                    newTag = new r(src, flags, reserved, rssi, rssiQuality, tagType, scaleRSSI, headerValue, epc, userData, decodedReserved, encodedBitsize);
                }
                else
                {
                    newTag = new r(src, headerValue, epc);
                }

                // A duplicate key updates the stored tag and is not counted.
                if (this.storeTag(newTag))
                {
                    ++tagCount;
                }
            }

            return tagCount;
        }
    }
}

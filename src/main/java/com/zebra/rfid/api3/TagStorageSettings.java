package com.zebra.rfid.api3;

/**
 * The fields a reader reports with each tag.
 */
public class TagStorageSettings {

    /**
     * Empty, never null, until set; the setter keeps the array it is given.
     */
    private TAG_FIELD[] tagFields = new TAG_FIELD[0];

    public TAG_FIELD[] getTagFields() {
        return tagFields;
    }

    public void setTagFields(TAG_FIELD[] tagFields) {
        this.tagFields = tagFields;
    }
}

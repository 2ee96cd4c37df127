/*
 * Holds one Photo table row: the picture file, its MIME type and size, the serial of the counter
 * it belongs to, and the transfer date. Setters fill it, while only the id, the file and the
 * serial have getters here.
 */
package com.sydatec.eco_link2.models;

import java.io.File;
import java.util.GregorianCalendar;

/**
 * One row of the Photo table: a picture of a counter, with its transfer date once sent.
 */
public class PhotoFile {
    private Integer id;
    private File file;
    private String mime;
    private long size;
    private GregorianCalendar transferred_date;
    private String counter_serial;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTransferred_date(GregorianCalendar transferred_date) {
        this.transferred_date = transferred_date;
    }

    public String getCounter_serial() {
        return counter_serial;
    }

    public void setCounter_serial(String counter_serial) {
        this.counter_serial = counter_serial;
    }
}

/*
 * Holds one maintenance record as plain values: a date kept as text, a serial and a replacement
 * serial, a comment and a battery-change flag. After construction only the id and the battery flag
 * can change.
 */
package com.sydatec.eco_link2.models;

public class Maintenance {
    private Integer id;
    private String date;
    private String serial;
    private String new_serial;
    private String comment;
    private boolean battery_change;


    /**
     * The battery_change argument comes before comment, which differs from the field order.
     * Swapping the neighbouring String arguments would still compile without any error.
     */
    public Maintenance(Integer id, String date, String serial, String new_serial, boolean battery_change, String comment) {
        this.id= id;
        this.date = date;
        this.serial = serial;
        this.new_serial = new_serial;
        this.comment = comment;
        this.battery_change = battery_change;
    }

    /**
     * Leaves id null, so the record has no id until setId is called.
     */
    public Maintenance(String date, String serial, String new_serial, boolean battery_change, String comment) {
        this.date = date;
        this.serial = serial;
        this.new_serial = new_serial;
        this.comment = comment;
        this.battery_change = battery_change;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public String getSerial() {
        return serial;
    }

    public String getNew_serial() {
        return new_serial;
    }

    public String getComment() {
        return comment;
    }

    public boolean isBattery_change() {
        return battery_change;
    }

    public void setBattery_change(boolean battery_change) {
        this.battery_change = battery_change;
    }
}

package com.sydatec.eco_link2.models;

/**
 * One row of the DataCount table: the count of one channel of a counter at a time (epoch ms).
 */
public class DataCount {
    private String serial;
    private int channel;
    private int practice;
    private int way;
    private long timeStamp;
    private int count;

    public DataCount(String serial, int channel, int practice, int way, long timeStamp, int count) {
        this.serial = serial;
        this.channel = channel;
        this.practice = practice;
        this.way = way;
        this.timeStamp = timeStamp;
        this.count = count;
    }

    public String getSerial() {
        return serial;
    }

    public int getChannel() {
        return channel;
    }

    public int getPractice() {
        return practice;
    }

    public int getWay() {
        return way;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getCount() {
        return count;
    }
}

/*
 * Stand-in for the traffic counters and display totems (written for this project, used by the tests
 * and the start example): a simulated device in radio range, answering the app's Bluetooth
 * requests (protocol in BluetoothService's header) from its own state.
 */
package com.sydatec.eco_link2.devices;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A simulated device: its Bluetooth name (the serial) and its request/reply loop. */
public abstract class SimDevice {
    public final String serial;
    /** A device out of range is neither found nor reachable. */
    public volatile boolean inRange = true;
    /** Own clock, as a difference from the phone's clock (ms). */
    public long clockOffset;

    protected SimDevice(String serial) {
        this.serial = serial;
    }

    public Date clock() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    protected void setClock(Date d) {
        clockOffset = d.getTime() - System.currentTimeMillis();
    }

    /** One request line in, the whole reply out: its lines, then END or ERR. */
    public synchronized String request(String line) {
        StringBuilder out = new StringBuilder();
        String word = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        try {
            String err = answer(word, arg, out);
            return out + (err == null ? "END" : "ERR " + err) + "\n";
        } catch (RuntimeException | java.text.ParseException e) {
            return "ERR bad request\n";
        }
    }

    /** Appends the reply lines; returns null on success, else the error text. */
    protected abstract String answer(String word, String arg, StringBuilder out) throws java.text.ParseException;

    static String fmt(String pattern, Date d) {
        return new SimpleDateFormat(pattern).format(d);
    }

    static Date parse(String pattern, String s) throws java.text.ParseException {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f.parse(s);
    }
}

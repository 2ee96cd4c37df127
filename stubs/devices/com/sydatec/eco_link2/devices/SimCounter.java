/*
 * Stand-in for the traffic counters (written for this project, used by the tests and the start
 * example): a simulated counter with its own clock, sensors, practices whose counts grow with the
 * traffic, a count memory, retrieval histories, a modem test and a pairing
 * reset. It answers the counter requests of the app's Bluetooth protocol from that state.
 */
package com.sydatec.eco_link2.devices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimCounter extends SimDevice {
    public static class Sensor {
        public int idx, i2c, count, state, battery, sensitivity, tempo;
        /** The practice and way letters of its channels, in channel order (CI + CO gives "CICO"). */
        public String ref = "", hard, soft;
        public int[] p = new int[10];
    }

    public static class Practice {
        public int idx, sensor;
        public String name, way;
        public long live;
    }

    public static class Record {
        public final int practice;
        public final long slot;
        public final int count;

        Record(int practice, long slot, int count) {
            this.practice = practice;
            this.slot = slot;
            this.count = count;
        }
    }

    public static class History {
        public int index, ptr;
        public long date;
        public boolean used, current;
    }

    public String name, comment, soft, hard, gsm, gps, qcc, qtg;
    public int vsoft, typeCom, base = 3600;
    public Date build, setup;
    public final List<Sensor> sensors = new ArrayList<>();
    public final List<Practice> practices = new ArrayList<>();
    /** The count memory, in the order it was written (a record's pointer is its position). */
    public final List<Record> memory = new ArrayList<>();
    public final List<History> histories = new ArrayList<>();
    public int pairingResets;
    /** Modem test: whether the modem powers up and whether it finds a network; whether it was stopped. */
    public boolean modemWorks = true, network = true, modemStopped;
    private List<String> modemScript;
    private List<Long> modemTimes;
    private long modemStart, modemDue;
    private int modemSent;

    public SimCounter(String serial, boolean combo2) {
        super(serial);
        long day = 86400000L;
        Date today = new Date(System.currentTimeMillis() / day * day);
        build = new Date(today.getTime() - 400 * day);
        setup = new Date(today.getTime() - 3 * day);
        qcc = combo2 ? "215/36/12/33/5/40/2/0/0" : "2215/36/12/33/5/40/2/0/0";
        qtg = "0/0/1/0/0/0/0/0/0";
        gsm = "0600000000";
        clockOffset = combo2 ? 20000 : -7 * 60000;
        if (combo2) {
            name = "Pont Neuf";
            comment = "Piste cyclable";
            soft = "2.7.06";
            vsoft = 2706;
            hard = "H2.1";
            typeCom = 2;
            // i2c address gives the kind: pyro, tube, Zelt bicycle (1 beam, 2 beams, speed), Zelt car
            // (1 beam, 2 beams), multi 2G, multi 2DS.
            int[] i2c = {0x0A, 0x0C, 0x06, 0x16, 0x26, 0x08, 0x18, 0x8E, 0x0E};
            String[] hw = {"P1.0", "T1.3", "Z1.0", "L2.0", "S2.0", "A1.0", "A2.0", "M2.1", "D2.0"};
            for (int i = 0; i < i2c.length; i++) {
                Sensor s = sensor(i + 1);
                s.i2c = i2c[i];
                s.hard = hw[i];
                s.soft = i == 7 ? "v2.3" : "14.2";
                s.p = new int[]{0, 300, 0x0001, 30, 0, 25, 0, 0, 0, 0};
            }
            String[] prac = {"1PI", "1PO", "2CI", "2CO", "3CI", "4CI", "4CO", "5CI", "6AI", "7AI", "7AO", "8CI", "8PI", "9PO"};
            for (String p : prac)
                practice(p.charAt(0) - '0', p.substring(1, 2), p.substring(2));
        } else {
            name = "Col du Lac";
            comment = "";
            soft = "6.1";
            vsoft = 61;
            hard = "1.0";
            typeCom = 1;
            for (int i = 1; i <= 2; i++) {
                Sensor s = sensor(i);
                s.sensitivity = i - 1;
                s.tempo = -3;
            }
            practice(1, "C", "I");
            practice(1, "C", "O");
            practice(2, "P", "I");
        }
        // The memory holds one record per practice for each base-time slot from a day before the
        // setup up to now, and no more: what a test reads of it stays what the app retrieved.
        for (long slot = setup.getTime() - day; slot + base * 1000L <= clock().getTime(); slot += base * 1000L)
            for (Practice p : practices) {
                // Unwatched traffic: a steady pattern that varies with the hour and the practice.
                int c = (int) ((slot / 3600000 * 7 + p.idx * 5) % 11);
                memory.add(new Record(p.idx, slot, c));
                p.live += c;
            }
        history(new Date(setup.getTime() + 10 * 3600000L), false);
        history(new Date(clock().getTime() - day), true);
    }

    private Sensor sensor(int idx) {
        Sensor s = new Sensor();
        s.idx = idx;
        s.battery = 95;
        sensors.add(s);
        return s;
    }

    private void practice(int sensor, String name, String way) {
        Practice p = new Practice();
        p.idx = practices.size() + 1;
        p.sensor = sensor;
        p.name = name;
        p.way = way;
        practices.add(p);
        sensors.get(sensor - 1).count++;
        sensors.get(sensor - 1).ref += name + way;
    }

    private void history(Date d, boolean current) {
        History h = new History();
        h.index = histories.size() + 1;
        h.date = d.getTime() / 60000 * 60000;
        for (h.ptr = memory.size(); h.ptr > 0 && memory.get(h.ptr - 1).slot >= h.date; h.ptr--) ;
        h.used = true;
        h.current = current;
        histories.add(h);
    }

    /** Passages seen by the counter on a practice (1-based IDX). */
    public synchronized void pass(int practice, int n) {
        Practice p = practices.get(practice - 1);
        p.live += n;
    }

    /** The records of a practice dated at or after a time. */
    public synchronized List<Record> records(int practice, long from) {
        List<Record> l = new ArrayList<>();
        for (Record r : memory)
            if (r.practice == practice && r.slot >= from) l.add(r);
        return l;
    }

    @Override
    protected String answer(String word, String arg, StringBuilder out) throws java.text.ParseException {
        switch (word) {
            case "INFO":
                out.append("SERIAL=").append(serial).append("\nNAME=").append(name).append("\nCOMMENT=").append(comment)
                        .append("\nSOFT=").append(soft).append("\nVSOFT=").append(vsoft).append("\nHARD=").append(hard)
                        .append("\nTYPECOM=").append(typeCom).append("\nBASE=").append(base)
                        .append("\nBUILD=").append(fmt("yyyyMMdd", build)).append("\nSETUP=").append(fmt("yyyyMMdd", setup))
                        .append("\nGSMNUM=").append(gsm).append("\nQCC=").append(qcc).append("\nQTG=").append(qtg)
                        .append("\nCLOCK=").append(fmt("ddMMyyyyHHmmss", clock())).append('\n');
                if (gps != null) out.append("GPS=").append(gps).append('\n');
                for (Sensor s : sensors) {
                    if (typeCom == 1) {
                        out.append(String.format("SENSOR=%d;%d;%d;%d\n", s.idx, s.count, s.sensitivity, s.tempo));
                        continue;
                    }
                    out.append(String.format("SENSOR=%d;%s;%s;%s;%d;%d;%d;%d;", s.idx, s.ref, s.hard, s.soft, s.i2c, s.count, s.state, s.battery));
                    for (int i = 0; i < 10; i++) out.append(i > 0 ? "," : "").append(s.p[i]);
                    out.append('\n');
                }
                for (Practice p : practices)
                    out.append(String.format("PRACTICE=%d;%d;%s;%s;%d\n", p.idx, p.sensor, p.name, p.way, p.live));
                return answer("HISTO", "", out);
            case "HISTO":
                for (History h : histories)
                    out.append(String.format("HISTO=%d;%s;%d;%d;%d;%d\n", h.index, fmt("yyyyMMddHHmm", new Date(h.date)),
                            h.ptr, h.ptr / 64, h.used ? 1 : 0, h.current ? 1 : 0));
                return null;
            case "COUNTS":
                for (Practice p : practices) out.append("COUNT=").append(p.idx).append(';').append(p.live).append('\n');
                return null;
            case "CLOCK":
                out.append("CLOCK=").append(fmt("ddMMyyyyHHmmss", clock())).append('\n');
                return null;
            case "SETCLOCK":
                setClock(parse("ddMMyyyyHHmmss", arg));
                return null;
            case "NAME":
                if (arg.length() > 20) return "too long";
                name = arg;
                return null;
            case "COMMENT":
                if (arg.length() > 40) return "too long";
                comment = arg;
                return null;
            case "GPS":
                if (!arg.matches("[+-][0-9.]+[+-][0-9.]+/.*")) return "bad position";
                gps = arg;
                return null;
            case "RESET":
                for (Practice p : practices) p.live = 0;
                return null;
            case "SETSENSOR": {
                String[] a = arg.split(";");
                Sensor s = sensors.get(Integer.parseInt(a[0]) - 1);
                if (typeCom == 1) {
                    int sens = Integer.parseInt(a[1]), tempo = Integer.parseInt(a[2]);
                    if (sens < -2 || sens > 2 || tempo < -10 || tempo > 5) return "range";
                    s.sensitivity = sens;
                    s.tempo = tempo;
                    return null;
                }
                String[] v = a[1].split(",");
                if (v.length != 10) return "range";
                int[] p = new int[10];
                for (int i = 0; i < 10; i++)
                    if ((p[i] = Integer.parseInt(v[i])) < 0 || p[i] > 0xFFFF) return "range";
                s.p = p;
                return null;
            }
            case "PAIR":
                pairingResets++;
                return null;
            case "DATA": {
                String[] a = arg.split(" ");
                int idx = Integer.parseInt(a[0]);
                if (idx < 1 || idx > practices.size()) return "no practice";
                long from = a[1].equals("RAW") ? 0 : a[1].equals("ALL") ? setup.getTime() : parse("yyyyMMddHHmmss", a[1]).getTime();
                int first = -1, last = memory.size() - 1;
                StringBuilder d = new StringBuilder();
                for (int i = 0; i < memory.size(); i++) {
                    Record r = memory.get(i);
                    if (r.practice != idx || r.slot < from) continue;
                    if (first < 0) first = i;
                    last = i;
                    d.append("D=").append(fmt("yyyyMMddHHmmss", new Date(r.slot))).append(';').append(r.count).append('\n');
                }
                out.append("PTR=").append(first < 0 ? memory.size() : first).append(';').append(last + 1).append('\n').append(d);
                return null;
            }
            case "NEWHISTO":
                for (History h : histories) h.current = false;
                history(clock(), true);
                return null;
            case "MODEM":
                return modem(arg, out);
            default:
                return "unknown";
        }
    }

    private String modem(String arg, StringBuilder out) {
        if (arg.startsWith("START")) {
            if (!modemWorks) return "modem off";
            modemScript = new ArrayList<>();
            modemTimes = new ArrayList<>();
            modemDue = 0;
            if (arg.endsWith("BLACKLIST")) add("AT+COPS=5", "OK");
            add("AT", "OK", "AT+CCID", "+CCID: 8933150319070012345", "AT+CSQ", "+CSQ: 20,0",
                    "AT+COPS?", "+COPS: 0,0,\"Orange F\"", "AT+CGREG?");
            if (network) {
                add("+CGREG: 0,1", "AT$FTPOPEN=1");
                // Reaching the server takes a while.
                modemDue += 4000;
                add("CONNECT", "AT$FTPPUT " + serial + "_" + fmt("yyyyMMddHHmmss", clock()) + ".txt", "OK", "AT$FTPCLOSE", "OK");
            }
            else add("+CGREG: 0,2", "AT+CGREG?", "+CGREG: 0,2", "AT+CGREG?", "+CGREG: 0,2");
            modemStart = System.currentTimeMillis();
            modemSent = 0;
            modemStopped = false;
            return null;
        }
        if (arg.equals("STOP")) {
            modemStopped = true;
            return null;
        }
        if (!arg.equals("LOG")) return "unknown";
        if (modemScript == null) return "not started";
        long now = System.currentTimeMillis() - modemStart;
        for (; !modemStopped && modemSent < modemScript.size() && modemTimes.get(modemSent) <= now; modemSent++)
            out.append("L=").append(modemScript.get(modemSent)).append('\n');
        out.append(modemSent == modemScript.size() ? network ? "STATE=DONE\n" : "STATE=TIMEOUT\n" : modemStopped ? "STATE=DONE\n" : "STATE=RUN\n");
        return null;
    }

    /** The modem's next lines, one every 300 ms. */
    private void add(String... lines) {
        for (String l : lines) {
            modemScript.add(l);
            modemTimes.add(modemDue += 300);
        }
    }
}

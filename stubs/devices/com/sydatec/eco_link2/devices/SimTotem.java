/*
 * Stand-in for the display totems (written for this project, used by the tests and the start
 * example): a simulated totem with its own clock, yearly/monthly/daily counts per way that grow
 * with the traffic, reset times, displays, brightness and shadow mode. It answers in the frames the
 * app's Totem model decodes.
 */
package com.sydatec.eco_link2.devices;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimTotem extends SimDevice {
    public String hard = "1.2", soft = "2.30", dailyReset = "04:00", yearlyReset = "01/01";
    /** DCAI, DCAO, DCMI, DCMO, DCJI, DCJO (yearly, monthly, daily; I = way A, O = way B), DCCU since install. */
    public final Map<String, Integer> counts = new LinkedHashMap<>();
    public int brightness1 = 60, brightness2 = 60;
    public boolean shadow;
    /** One display per entry: i2c address, face, data shown. */
    public final String[][] displays = {{"32", "1", "JI"}, {"33", "1", "JO"}, {"34", "2", "MI"}, {"35", "2", "MO"},
            {"36", "3", "AI"}, {"37", "3", "AO"}};

    public SimTotem(String serial) {
        super(serial);
        clockOffset = 180000;
        int[] v = {12034, 11876, 1203, 1187, 43, 39, 152340};
        String[] k = {"DCAI", "DCAO", "DCMI", "DCMO", "DCJI", "DCJO", "DCCU"};
        for (int i = 0; i < k.length; i++) counts.put(k[i], v[i]);
    }

    /** Passages on way A ('I') or B ('O'). */
    public synchronized void pass(char way, int n) {
        for (String p : new String[]{"DCA", "DCM", "DCJ"}) counts.put(p + way, counts.get(p + way) + n);
        counts.put("DCCU", counts.get("DCCU") + n);
    }

    @Override
    protected String answer(String word, String arg, StringBuilder out) throws java.text.ParseException {
        if (word.equals("INFO")) {
            out.append("Serial number: ").append(serial).append("\n\rHW: V").append(hard).append("\n\rSW: V").append(soft).append('\n');
            for (Map.Entry<String, Integer> e : counts.entrySet()) out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            Date now = clock();
            out.append("SD=").append(fmt("dd/MM/yyyy", now)).append("\nSH=").append(fmt("HH:mm:ss", now))
                    .append("\nDRJ=").append(dailyReset).append("\nDRA=").append(yearlyReset).append('\n');
            // The displays draw more current the brighter they are.
            double amps = 0.02 + displays.length * (brightness1 + brightness2) / 20000.0;
            out.append(String.format(java.util.Locale.US, "V=230.00\n\rA=%.2f\n\rP=%.2f\n", amps, 230 * amps));
            out.append("L0O=").append(brightness1).append("\nL1O=").append(brightness2).append('\n');
            for (int i = 0; i < displays.length; i++)
                out.append(String.format("C%dA=%s\nC%dF=%s\nC%dD=%s\n", i, displays[i][0], i, displays[i][1], i, displays[i][2]));
            return null;
        }
        // DD: the demo sequence on the displays.
        if (word.equals("DD")) return null;
        if (!word.contains("=")) return "unknown";
        String key = word.substring(0, word.indexOf('=')), v = word.substring(word.indexOf('=') + 1);
        if (counts.containsKey(key)) {
            counts.put(key, Integer.parseInt(v));
        } else if (key.equals("DRJ")) {
            parse("HH:mm", v);
            dailyReset = v;
        } else if (key.equals("DRA")) {
            parse("dd/MM", v);
            yearlyReset = v;
        } else if (key.equals("L0O") || key.equals("L1O")) {
            int b = Integer.parseInt(v);
            if (b < 1 || b > 100) return "range";
            if (key.equals("L0O")) brightness1 = b;
            else brightness2 = b;
        } else if (key.equals("SD")) {
            setClock(parse("dd/MM/yyyy HH:mm:ss", v + " " + fmt("HH:mm:ss", clock())));
        } else if (key.equals("SH")) {
            setClock(parse("dd/MM/yyyy HH:mm:ss", fmt("dd/MM/yyyy", clock()) + " " + v));
        } else if (key.equals("SHADOW")) {
            shadow = v.equals("1");
        } else return "unknown";
        return null;
    }
}

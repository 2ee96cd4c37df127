/*
 * Decodes a frame of int values into 16 LogParam records of 64 values each and renders the used
 * records as text lines. get reads a date, an i2c value, ten old and ten new 16-bit parameters and
 * an origin digit from fixed offsets in each record. toString joins the used records into one line
 * each, in hexadecimal.
 */
package com.sydatec.eco_link2.models;

import com.sydatec.eco_link2.services.BluetoothService;

import java.util.Arrays;

public class LogParam
{
    private Integer index;
    private Integer currentIndex;
    private String date;

    private Integer i2c;
    /**
     * Ten slots each, filled by get from pairs of values read high part first.
     */
    private Integer[] paramOld = new Integer[10];
    private Integer[] paramNew = new Integer[10];

    private Integer origin;
    private boolean used = false;

    public LogParam(int index)
    {
        this.index = index;
    }

    /**
     * The frame needs at least 1017 values: the last record starts at 15 * 64 = 960 and its origin
     * sits at 960 + 0x38 = 1016.
     */
    public static LogParam[] get(int[] trame)
    {
        LogParam[] params = new LogParam[16];
        for (int i=0;i<16;i++)
        {
            params[i] = new LogParam(i);
            int offset = i * 64;
            // A value of 0xFF at offset 0x0F leaves that record empty: date and currentIndex stay
            // null and used stays false.
            if (trame[offset + 0x0F] != 0xFF)
            {
                // currentIndex comes from trame[0] for every record, not from the record's own
                // block.
                params[i].currentIndex = trame[0];
                params[i].i2c = trame[offset + 0x0F];

                // The date is the 14 values from offset 0x01 up to, not including, 0x0F, converted
                // by BluetoothService.stringFromArray.
                params[i].date = BluetoothService.stringFromArray(Arrays.copyOfRange(trame, offset + 0x01, offset + 0x0F));

                for (int j=0;j<10;j++)
                {
                    // Pairs combine as high * 256 + low; 0x12 and 0x34 give 0x1234, which is 4660.
                    params[i].paramOld[j] = trame[offset + 0x10 + j * 2] * 256 + trame[offset + 0x11 + j * 2];
                    params[i].paramNew [j] = trame[offset + 0x24 + j * 2] * 256 + trame[offset + 0x25 + j * 2];
                }

                try
                {
                    // The origin value is read as an ASCII digit character, so 0x33 gives 3; any
                    // non-digit sets origin to 9 and used to false, which makes toString skip the
                    // record.
                    params[i].origin = Integer.parseInt(Character.toString((char) trame[offset + 0x38]));
                    params[i].used = true;
                } catch (NumberFormatException e)
                {
                    params[i].origin = 9;
                    params[i].used = false;
                }
            }
        }

        return  params;
    }

    public static String toString(LogParam[] params)
    {
        String result = "";

        // A null array gives an empty string; null or unused records are skipped and the remaining
        // lines are joined by newlines.
        if (params == null)
        {
            return "";
        }

        try
        {
            for (LogParam param : params)
            {
                if (param == null)
                {
                    continue;
                }

                if (! param.used)
                {
                    continue;
                }

                if (!result.isEmpty())
                {
                    result += "\n";
                }

                // Each line starts with two tabs, then CLO plus the two-digit record index, a
                // colon and the two-digit current index; index 3 with current index 7 gives
                // CLO03:07/.
                result += "		CLO" + String.format("%02d", param.index) + ":" + String.format("%02d", param.currentIndex) + "/";
                // i2c is printed as two hex digits and each old and new parameter as four, every
                // field ending in a slash, with the origin digit last.
                result += param.date + "/" + String.format("%02X", param.i2c) + "/";
                for (int i = 0; i < 10; i++)
                {
                    result += String.format("%04X", param.paramOld[i]) + "/";
                }
                for (int i = 0; i < 10; i++)
                {
                    result += String.format("%04X", param.paramNew[i]) + "/";
                }
                result += param.origin;
            }
        } catch (Exception e)
        {

        }

        // Any exception while building is swallowed, so the text assembled up to that point is
        // returned.
        return result;
    }
}

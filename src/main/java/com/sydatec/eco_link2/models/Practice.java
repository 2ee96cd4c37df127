/*
 * Describes one counting channel: its count index, the index of its linked sensor, a transport
 * category, a direction and a running count, plus an active flag and a begin/end pair. Static
 * helpers convert the enums to and from text codes, to localized labels from Android string
 * resources, and to a statement-file section. Instances pass between Android components as
 * Parcelables. The parcel carries only the two indexes, both enums by ordinal, and the count, so a
 * rebuilt instance gets active=true and begin/end=0 again.
 */
package com.sydatec.eco_link2.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sydatec.eco_link2.R;

public class Practice implements Parcelable {
    private static final String TAG = "Count";
    /**
     * Ordinals are written into parcels, so reordering these constants or inserting one before an
     * existing constant changes what an already-written parcel decodes to.
     */
    public enum PracticeName {
        AUTO,
        BUS,
        BICYCLE,
        HORSE,
        MOTORBIKE,
        PEDESTRIAN,
        KAYAK,
        MINIVAN,
        DEBUG,
        UNDEFINED, ESCOOTER
    }
    /**
     * The same ordinal rule applies here. practiceWayFromString never yields IN_OUT; it can only
     * be set from the enum.
     */
    public enum PracticeWay {
        IN,
        OUT,
        IN_OUT,
        UNDEFINED
    }

    private int mIndexCount;
    private int mLinkedSensor;
    private PracticeName mName;
    private PracticeWay mWay;
    private long mCount;
    /**
     * Start at 0 and are reached only through their getters and setters. They are left out of the
     * parcel, toString and the statement text.
     */
    private int mbuf_begin=0;
    private int mbuf_end=0;

    /**
     * Defaults to true and is not parceled, so an instance read back from a Parcel is always
     * active.
     */
    private boolean active=true;
    public Practice(int idx_count, int idx_sensor, PracticeName name, PracticeWay way, long count) {
        mIndexCount = idx_count;
        mLinkedSensor = idx_sensor;
        mName = name;
        mWay = way;
        mCount = count;
    }

    /**
     * The text is parsed by practiceWayFromString, so it must be non-null; an unknown code gives
     * UNDEFINED.
     */
    public Practice(int idx_count, int idx_sensor, PracticeName name, String c, long count) {
        mIndexCount = idx_count;
        mLinkedSensor = idx_sensor;
        mName = name;
        mWay = practiceWayFromString(c);
        mCount = count;
    }

    /**
     * The text goes through practiceNameFromString, with the same non-null requirement and the
     * same fallback to UNDEFINED.
     */
    public Practice(int idx_count, int idx_sensor, String c, PracticeWay way, long count) {
        mIndexCount = idx_count;
        mLinkedSensor = idx_sensor;
        mName = practiceNameFromString(c);
        mWay = way;
        mCount = count;
    }

    public Practice(int idx_count, int idx_sensor, String c0, String c1, long count) {
        mIndexCount = idx_count;
        mLinkedSensor = idx_sensor;
        mName = practiceNameFromString(c0);
        mWay = practiceWayFromString(c1);
        mCount = count;
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them. An ordinal outside the enum's
     * range throws ArrayIndexOutOfBoundsException.
     */
    private Practice(Parcel in){
        mIndexCount = in.readInt();
        mLinkedSensor = in.readInt();
        mName = PracticeName.values()[in.readInt()];
        mWay = PracticeWay.values()[in.readInt()];
        mCount = in.readLong();
    }
    public int getIndexCount() {
        return mIndexCount;
    }

    public void setIndexCount(int mIndexCount) {
        this.mIndexCount = mIndexCount;
    }

    public int getLinkedSensor() {
        return mLinkedSensor;
    }

    public void setLinkedSensor(int mLinkedSensor) {
        this.mLinkedSensor = mLinkedSensor;
    }

    public PracticeName getName() {
        return mName;
    }

    public void setName(PracticeName mName) {
        this.mName = mName;
    }
    /**
     * Unrecognized codes set the name to UNDEFINED rather than keeping the previous value.
     */
    public void setName(String c) { this.mName = practiceNameFromString(c); }
    public PracticeWay getWay() {
        return mWay;
    }

    public void setWay(PracticeWay mWay) {
        this.mWay = mWay;
    }
    public void setWay(String c) { this.mWay = practiceWayFromString(c); }

    public long getCount() {
        return mCount;
    }

    public void setCount(long mCount) {
        this.mCount = mCount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Matching is exact and case-sensitive because it uses compareTo == 0, and it accepts a full
     * code or a single letter. For example, "VELO" or "C" gives BICYCLE, while "velo" gives
     * UNDEFINED. A null argument throws NullPointerException. Every string produced by
     * stringFromPracticeName parses back to the same constant.
     */
    public static PracticeName practiceNameFromString(String c) {
        if (c.compareTo("AUTO") == 0 || c.compareTo("A") == 0) {
            return PracticeName.AUTO;
        }
        else if (c.compareTo("BUS") == 0 || c.compareTo("POIDS_LOURD") == 0 || c.compareTo("T") == 0) {
            return PracticeName.BUS;
        }
        else if (c.compareTo("VELO") == 0 || c.compareTo("C") == 0) {
            return PracticeName.BICYCLE;
        }
        else if (c.compareTo("CHEVAL") == 0 || c.compareTo("H") == 0) {
            return PracticeName.HORSE;
        }
        else if (c.compareTo("MOTO") == 0 || c.compareTo("M") == 0) {
            return PracticeName.MOTORBIKE;
        }
        else if (c.compareTo("PIETON") == 0 || c.compareTo("P") == 0) {
            return PracticeName.PEDESTRIAN;
        }
        else if (c.compareTo("KAYAK") == 0 || c.compareTo("K") == 0) {
            return PracticeName.KAYAK;
        }
        else if (c.compareTo("VAN") == 0 || c.compareTo("MINIVAN") == 0 || c.compareTo("V") == 0) {
            return PracticeName.MINIVAN;
        } else if (c.compareTo("E-SCOOTER") == 0 || c.compareTo("E") == 0) {
            return PracticeName.ESCOOTER;
        }
        else if (c.compareTo("DEBUG") == 0 || c.compareTo("D") == 0) {
            return PracticeName.DEBUG;
        }
        else {
            return PracticeName.UNDEFINED;
        }
    }
    /**
     * c must be non-null because the switch dereferences it. DEBUG returns a fixed literal instead
     * of a resource, and UNDEFINED falls through to the default label.
     */
    public static String getPracticeName(Context ctx, PracticeName c) {
        switch (c) {
            case AUTO:
                return ctx.getResources().getString(R.string.auto);
            case BUS:
                return ctx.getResources().getString(R.string.bus);
            case BICYCLE:
                return ctx.getResources().getString(R.string.bicycle);
            case HORSE:
                return ctx.getResources().getString(R.string.horse);
            case MOTORBIKE:
                return ctx.getResources().getString(R.string.moto);
            case PEDESTRIAN:
                return ctx.getResources().getString(R.string.pedestrian);
            case KAYAK:
                return ctx.getResources().getString(R.string.kayak);
            case MINIVAN:
                return ctx.getResources().getString(R.string.minibus);
            case DEBUG:
                return "Debug";
            case ESCOOTER:
                return ctx.getResources().getString(R.string.escooter);
            default:
                return ctx.getResources().getString(R.string.undefined);
        }
    }
    /**
     * UNDEFINED is handled by the default branch.
     */
    public static String getWayName(Context ctx, PracticeWay c) {
        switch (c) {
            case IN:
                return ctx.getResources().getString(R.string.way_in);
            case OUT:
                return ctx.getResources().getString(R.string.way_out);
            case IN_OUT:
                return ctx.getResources().getString(R.string.way_in_out);
            default:
                return ctx.getResources().getString(R.string.undefined);
        }
    }

    /**
     * Produces the same full codes that practiceNameFromString accepts; UNDEFINED becomes
     * "NONDEFINI", which the parser maps back to UNDEFINED.
     */
    public static String stringFromPracticeName(PracticeName c) {
        String ret;
        switch (c) {
            case AUTO:
                ret = "AUTO";
                break;

            case BUS:
                ret = "BUS";
                break;

            case BICYCLE:
                ret = "VELO";
                break;

            case HORSE:
                ret = "CHEVAL";
                break;

            case MOTORBIKE:
                ret = "MOTO";
                break;

            case PEDESTRIAN:
                ret = "PIETON";
                break;

            case KAYAK:
                ret = "KAYAK";
                break;

            case MINIVAN:
                ret = "MINIVAN";
                break;

            case DEBUG:
                ret = "DEBUG";
                break;

            case ESCOOTER:
                ret = "E-SCOOTER";
                break;

            default:
                ret = "NONDEFINI";
                break;
        }
        return ret;
    }
    /**
     * Exact, case-sensitive matching against full words, "Sn IN/OUT" labels, single letters and
     * digits. For example, "4" or "S4 IN" gives IN, and "3" gives OUT. "A" gives IN here but AUTO
     * in practiceNameFromString. "IN + OUT", the text written for IN_OUT, comes back as UNDEFINED.
     */
    public static PracticeWay practiceWayFromString(String c) {
        if (c.compareTo("IN")==0 || c.compareTo("OTHER")==0 || c.compareTo("A")==0 || c.compareTo("C")==0 || c.compareTo("E")==0 || c.compareTo("S0 IN")==0 || c.compareTo("S2 IN")==0 || c.compareTo("S4 IN")==0  || c.compareTo("S6 IN")==0  || c.compareTo("S8 IN")==0  || c.compareTo("I")==0 || c.compareTo("N")==0  || c.compareTo("0")==0 || c.compareTo("2")==0 || c.compareTo("4")==0 || c.compareTo("6")==0 || c.compareTo("8")==0) {
            return PracticeWay.IN;
        }
        else if (c.compareTo("OUT")==0 || c.compareTo("B")==0 || c.compareTo("D")==0 || c.compareTo("F")==0 || c.compareTo("S1 OUT")==0 || c.compareTo("S3 OUT")==0 || c.compareTo("S5 OUT")==0 || c.compareTo("S7 OUT")==0 || c.compareTo("S9 OUT")==0  || c.compareTo("O")==0 || c.compareTo("1")==0 || c.compareTo("3")==0 || c.compareTo("5")==0 || c.compareTo("7")==0 || c.compareTo("9")==0) {
            return PracticeWay.OUT;
        }
        else {
            return PracticeWay.UNDEFINED;
        }
    }

    /**
     * c must be non-null; UNDEFINED becomes "NONDEFINI".
     */
    public static String stringFromPracticeWay(PracticeWay c) {
        String ret;
        switch (c) {
            case IN:
                ret = "IN";
                break;

            case OUT:
                ret = "OUT";
                break;

            case IN_OUT:
                ret = "IN + OUT";
                break;

            default:
                ret = "NONDEFINI";
                break;
        }
        return ret;
    }

    /**
     * Prints enum constant names, such as BICYCLE, rather than the text codes.
     */
    @Override
    public String toString() {
        return "Practices(\n\tindexCount: " + mIndexCount + "\n\tlinkedSensor: " + mLinkedSensor +
                "\n\tname: " + mName + "\n\tway: " + mWay + "\n\tcount: " + mCount + "\n)";
    }
    /**
     * i is the section number supplied by the caller and is independent of mIndexCount. For
     * example, i=2 opens with "\t[Comptage 2]". The name and way use the text codes, and the count
     * is not written.
     */
    public String toStatementFileString(int i) {
        return "\t[Comptage " + i + "]\n\t\tIDX= " + mIndexCount +
                "\n\t\tCapteur_idx= " + mLinkedSensor + "\n\t\tPRATIQUE= " + stringFromPracticeName(mName) +
                "\n\t\tSENS= " + stringFromPracticeWay(mWay) + "\n";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Practice(Parcel): int, int, name ordinal, way ordinal, long.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIndexCount);
        dest.writeInt(mLinkedSensor);
        dest.writeInt(mName.ordinal());
        dest.writeInt(mWay.ordinal());
        dest.writeLong(mCount);
    }
    /**
     * Android uses this field to rebuild instances from a Parcel; it delegates to the private
     * Parcel constructor.
     */
    public final static Parcelable.Creator<Practice> CREATOR = new Parcelable.Creator<Practice>(){
        @Override
        public Practice createFromParcel(Parcel source) {
            return new Practice(source);
        }

        @Override
        public Practice[] newArray(int size) {
            return new Practice[size];
        }
    };

    public int getMbuf_end() {
        return mbuf_end;
    }

    public void setMbuf_end(int mbuf_end) {
        this.mbuf_end = mbuf_end;
    }

    public int getMbuf_begin() {
        return mbuf_begin;
    }

    public void setMbuf_begin(int mbuf_begin) {
        this.mbuf_begin = mbuf_begin;
    }
}

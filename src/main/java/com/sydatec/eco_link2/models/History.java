/*
 * Models one history record: an index, a timestamp held to the minute, pointer and page offsets,
 * and used and current flags. Dates go to and from text through one shared yyyyMMddHHmm formatter,
 * in the constructors, in setDate, in both statement renderers and in the Parcelable round trip.
 * The two renderers produce two text layouts that differ in index numbering and in whether the
 * page offset appears. compareTo orders records by date, with null dates first.
 */
package com.sydatec.eco_link2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class History implements Parcelable, Comparable<History> {
    private static final String TAG = "Counter";
    private static final String sDatePattern = "yyyyMMddHHmm";
    /**
     * One SimpleDateFormat instance is shared by every History; it keeps internal state while
     * parsing and formatting, so calls from several threads at once are not supported by the
     * class.
     */
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat(sDatePattern);

    // Members
    private int mIndex;
    private Date mDate;
    private int mPointerOffset;
    private int mPageOffset;
    private boolean mUsed;
    private boolean mCurrent;

    /**
     * Constructor
     * @param index Index of history
     * @param date Date of history
     * @param pointerOffset Offset
     * @param used Is history used
     */
    public History(int index, Date date, int pointerOffset, int pageOffset, boolean used, boolean current) {
        this.mIndex = index;
        this.mDate = date;
        this.mPointerOffset = pointerOffset;
        this.mUsed = used;
        this.mCurrent = current;
        this.mPageOffset = pageOffset;
    }

    /**
     * Constructor
     * @param index Index of history
     * @param date Date of history
     * @param pointerOffset Offset
     * @param used Is history used
     */
    public History(int index, String date, int pointerOffset, int pageOffset, boolean used, boolean current) {
        this.mIndex = index;
        try {
            // An unparseable string only prints a stack trace and leaves mDate null, after which
            // both renderers and writeToParcel fail when they format it.
            this.mDate = sDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.mPointerOffset = pointerOffset;
        this.mUsed = used;
        this.mCurrent = current;
        this.mPageOffset = pageOffset;

    }

    public int getIndex() {
        return this.mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public Date getDate() {
        return this.mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public void setDate(String date) {
        try {
            // On a parse failure the previous date is kept unchanged.
            this.mDate = sDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public int getPointerOffset() {
        return mPointerOffset;
    }

    public void setPointerOffset(int pointerOffset) {
        this.mPointerOffset = pointerOffset;
    }

    public int getPageOffset() {
        return mPageOffset;
    }

    public void setPageOffset(int pageOffset) {
        this.mPageOffset = pageOffset;
    }

    public boolean isUsed() {
        return mUsed;
    }

    public void setUsed(boolean used) {
        this.mUsed = used;
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    public void setCurrent(boolean current) {
        this.mCurrent = current;
    }

    @Override
    public String toString() {
        return "History(" +
                "\n\tindex: " + mIndex +
                "\n\tdate: " + mDate +
                "\n\tpointerOffset: " + mPointerOffset +
                "\n\tpageOffset: " + mPageOffset +
                "\n\tused: " + mUsed +
                "\n\tcurrent: " + mCurrent +
                "\n)";
    }

    /**
     * Layout that includes the page offset; count above zero gives a "[Histo count]" header, zero
     * or less gives "[Histo_base]", and the index is written as stored.
     */
    public String toStatementFileStringC2(int count) {
        StringBuilder s = new StringBuilder();
        if (count > 0) {
            s.append("\t[Histo " + count + "]\n");
        } else {
            s.append("\t[Histo_base]\n");
        }

        s.append("\t\tIDX= " + this.mIndex + "\n" +
                "\t\tdate_heure= " + History.sDateFormat.format(this.mDate) + "\n" +
                "\t\toff_set_ptr= " + this.mPointerOffset + "\n" +
                "\t\toff_set_page= " + this.mPageOffset + "\n" +
                "\t\tinit= " + (this.mUsed ? 1 : 0) + "\n"
        );

        return s.toString();
    }

    public String toStatementFileStringC1(int count) {
        StringBuilder s = new StringBuilder();
        if (count > 0) {
            // Numbered entries print mIndex - 1 while the base entry prints mIndex as is; count 3
            // with index 5 gives "[Histo 3]" and IDX= 4. This layout has no page offset.
            s.append("\t[Histo " + count + "]\n" +
                    "\t\tIDX= " + (this.mIndex-1) + "\n");
        } else {
            s.append("\t[Histo_base]\n" +
                    "\t\tIDX= " + this.mIndex + "\n");
        }

        s.append("\t\tdate_heure= " + History.sDateFormat.format(this.mDate) + "\n" +
                "\t\toff_set_ptr= " + this.mPointerOffset + "\n" +
                "\t\tinit= " + (this.mUsed ? 1 : 0) + "\n"
        );

        return s.toString();
    }

    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        public History[] newArray(int size) {
            return new History[size];
        }
    };

    private History(Parcel in) {
        this.mIndex = in.readInt();
        try {
            // The date crosses the parcel as yyyyMMddHHmm text, so seconds and milliseconds are
            // lost in the round trip.
            this.mDate = sDateFormat.parse(in.readString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.mPointerOffset = in.readInt();
        this.mPageOffset = in.readInt();
        this.mUsed = in.readInt() != 0;
        // Field order must match writeToParcel exactly: index, date string, pointer offset, page
        // offset, used, current.
        this.mCurrent = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mIndex);
        dest.writeString(History.sDateFormat.format(this.mDate));
        dest.writeInt(this.mPointerOffset);
        dest.writeInt(this.mPageOffset);
        dest.writeInt(this.mUsed ? 1 : 0);
        dest.writeInt(this.mCurrent ? 1 : 0);
    }

    public int compareTo(History it) {

        // Null dates sort before every real date and two nulls compare equal; a null this date
        // against a set one gives -1.
        if (it.getDate() == null && this.mDate == null) {
            return 0;
        } else if (it.getDate() == null) {
            return 1;
        } else if(this.mDate == null) {
            return -1;
        }

        return this.mDate.compareTo(it.getDate());
    }
}

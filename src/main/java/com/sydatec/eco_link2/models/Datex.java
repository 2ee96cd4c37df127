/*
 * Models a data_ex configuration: an active flag, a count of entries in use and an array of
 * DatexPractice entries, each made of a practice letter, a way letter and an integer flag. Both
 * classes are Parcelable so they can cross Android component boundaries, each writing and reading
 * its fields in one fixed order. toStatementFileString renders the block as indented key=value
 * text and asks each entry in use to render its own numbered lines. DatexPractice keeps raw
 * letters and converts them through Practice helpers only when asked.
 */
package com.sydatec.eco_link2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Datex implements Parcelable {
    private static final String TAG = "Datex";

    // Members
    private boolean mActive;
    /**
     * Number of leading mDatex entries that toStatementFileString writes; it must not exceed the
     * array length.
     */
    private int mNbUseful;
    /**
     * Stays null when the two-argument constructor is used, until setDatex is called.
     */
    private DatexPractice[] mDatex;


    /**
     * Constructor
     * @param active Is Datex is configured
     * @param nbUseful Number of datex config
     * @param datex Practices list
     */
    public Datex(boolean active, int nbUseful, DatexPractice[] datex) {
        this.mActive = active;
        this.mNbUseful = nbUseful;
        this.mDatex = datex;
    }

    /**
     * Constructor
     * @param active Is Datex is configured
     * @param nbUseful Number of datex config
     */
    public Datex(boolean active, int nbUseful) {
        // mDatex is left null here, so toStatementFileString throws NullPointerException when
        // nbUseful is above zero until setDatex supplies the array.
        this.mActive = active;
        this.mNbUseful = nbUseful;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public int getNbUseful() {
        return mNbUseful;
    }

    public void setNbUseful(int nbUseful) {
        mNbUseful = nbUseful;
    }

    public DatexPractice[] getDatex() {
        return mDatex;
    }

    public void setDatex(DatexPractice[] datex) {
        mDatex = datex;
    }

    /**
     * DatexPractice
     */
    public static class DatexPractice implements Parcelable {
        private static final String TAG = "DatexPractice";

        private String mPractice;
        private String mWay;
        private int mFlag;

        public DatexPractice(String practice, String way, int flag) {
            this.mPractice = practice;
            this.mWay = way;
            this.mFlag = flag;
        }

        public Practice.PracticeName getPractice() {
            // Converts the stored letter on every call through Practice.practiceNameFromString;
            // getPracticeLetter gives the raw value.
            return Practice.practiceNameFromString(mPractice);
        }

        public String getPracticeLetter() {
            return mPractice;
        }

        public void setPracticeLetter(String practice) {
            mPractice = practice;
        }

        public Practice.PracticeWay getWay() {
            return Practice.practiceWayFromString(mWay);
        }

        public String getWayLetter() {
            return mWay;
        }

        public void setWayLetter(String way) {
            mWay = way;
        }

        public int getFlag() {
            return mFlag;
        }

        public void setFlag(int flag) {
            mFlag = flag;
        }

        @Override
        public String toString() {
            return "DatexPractice(" +
                    "\n\tpractice: " + mPractice +
                    "\n\tway: " + mWay +
                    "\n\tflag: " + mFlag +
                    "\n)";
        }

        public String toStatementFileString(int num) {
            // Entry lines are numbered by the caller; num 2 with practice A, way B and flag 3
            // gives "\tPS2=AB\n\tflag2=3\n".
            return "\tPS" + num + "=" + mPractice + mWay + "\n" +
                    "\tflag" + num + "=" + mFlag + "\n";
        }

        // Parcelable implementation

        public static final Parcelable.Creator<DatexPractice> CREATOR = new Parcelable.Creator<DatexPractice>() {
            public DatexPractice createFromParcel(Parcel in) {
                return new DatexPractice(in);
            }

            public DatexPractice[] newArray(int size) {
                return new DatexPractice[size];
            }
        };

        private DatexPractice(Parcel in) {
            // Read order must match writeToParcel: practice string, way string, then flag int.
            mPractice = in.readString();
            mWay = in.readString();
            mFlag = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPractice);
            dest.writeString(mWay);
            dest.writeInt(mFlag);
        }
    }






    @Override
    public String toString() {
        // A null mDatex prints as an empty pair of brackets instead of failing.
        String datex = "[\n";
        if (mDatex != null)
        for (DatexPractice datexPractice : mDatex) {
          datex += datexPractice.toString() + "\n";
        }
        datex += "]";

        return "Datex(" +
                "\n\tactive: " + mActive +
                "\n\tnbUseful: " + mNbUseful +
                "\n\tdatex: " + datex +
                "\n)";
    }

    public String toStatementFileString() {

        // The header carries the active flag as 1 or 0 and the count; active true with nbUseful 2
        // gives DatexActif=1 and nb_utile=2, followed by entries numbered 1 and 2.
        StringBuilder s = new StringBuilder("\n[data_ex]\n" +
                "\tDatexActif=" + (mActive ? 1 : 0) + "\n" +
                "\tnb_utile=" + mNbUseful + "\n");

        // Loops over mNbUseful, not the array length, so extra entries are left out and a count
        // larger than the array throws ArrayIndexOutOfBoundsException.
        for(int i=0; i < this.mNbUseful; ++i) {
            s.append(mDatex[i].toStatementFileString(i+1));
        }

        return s.toString();
    }

    /**
     * Parcelable implementation
     */

    public static final Parcelable.Creator<Datex> CREATOR = new Parcelable.Creator<Datex>() {
        public Datex createFromParcel(Parcel in) {
            return new Datex(in);
        }

        public Datex[] newArray(int size) {
            return new Datex[size];
        }
    };

    private Datex(Parcel in) {
        // Read order must match writeToParcel: active as an int, the count, then the array.
        this.mActive = in.readInt() != 0;
        this.mNbUseful = in.readInt();
        // readArray returns an Object[], so copy it into a typed array
        Object[] items = in.readArray(DatexPractice.class.getClassLoader());
        this.mDatex = items == null ? null : Arrays.copyOf(items, items.length, DatexPractice[].class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mActive ? 1 : 0);
        dest.writeInt(this.mNbUseful);
        // writeArray records each element's class, which is why the reading side passes
        // DatexPractice's class loader to readArray.
        dest.writeArray(this.mDatex);
    }
}

/*
 * Holds three ints given at construction, mPtr_start, mPtr_stop and mNb_data, each with a getter
 * and setter; nothing checks how the three relate.
 */
package com.sydatec.eco_link2.models;

public class InfoReleve {

    private int mPtr_start;
    private int mPtr_stop;
    private int mNb_data;

    public InfoReleve(int ptr_strat, int ptr_stop, int nb_data) {
        this.mPtr_start = ptr_strat;
        this.mPtr_stop = ptr_stop;
        this.mNb_data = nb_data;
    }


    public int getmPtr_start() {
        return mPtr_start;
    }

    public void setmPtr_start(int mPtr_start) {
        this.mPtr_start = mPtr_start;
    }

    public int getmPtr_stop() {
        return mPtr_stop;
    }

    public void setmPtr_stop(int mPtr_stop) {
        this.mPtr_stop = mPtr_stop;
    }

    public int getmNb_data() {
        return mNb_data;
    }

    public void setmNb_data(int mNb_data) {
        this.mNb_data = mNb_data;
    }
}

package com.sydatec.eco_link2.models;

import java.util.ArrayList;

/**
 * Counts of one counter grouped by time: each entry of listeData is [Date, count of channel 1,
 * count of channel 2, ...]; channel, practice and way describe the channels in order.
 */
public class DataCounts {
    private ArrayList<ArrayList<Object>> listeData = new ArrayList<>();
    private ArrayList<Integer> channel = new ArrayList<>();
    private ArrayList<Integer> practice = new ArrayList<>();
    private ArrayList<Integer> way = new ArrayList<>();
    private int nbChannel;

    public ArrayList<ArrayList<Object>> getListeData() {
        return listeData;
    }

    public ArrayList<Integer> getChannel() {
        return channel;
    }

    public ArrayList<Integer> getPractice() {
        return practice;
    }

    public ArrayList<Integer> getWay() {
        return way;
    }

    public void setNbChannel(int nbChannel) {
        this.nbChannel = nbChannel;
    }
}

/*
 * Writes per-channel count records to the DataCount table and reads them back for one serial
 * number. Rows that share a timestamp are folded into one row of values per instant. Every method
 * uses the mDB handle inherited from DAOHelper, so open() or setDB() must run first. getListSerial
 * reports which serials have data, getDataCounts builds the count table for one serial, and delete
 * removes a serial's rows and then vacuums the database file.
 */
package com.sydatec.eco_link2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sydatec.eco_link2.models.DataCount;
import com.sydatec.eco_link2.models.DataCounts;

import java.util.ArrayList;
import java.util.Date;

public class DataCountDAO extends DAOHelper {

    /**
     * Same name as DBHandler.DATA_TABLE_NAME, and the queries in this class use this copy.
     */
    public static final String DATA_TABLE_NAME = "DataCount";

    //Constructor
    public DataCountDAO(Context context)
    {
        super(context);
    }

    /**
     * Maps one record onto the data columns, while SQLite's AUTOINCREMENT fills the id.
     */
    public void addData(DataCount data)
    {
        Log.d("DATA_DAO", "addData("+data.getSerial()+")");

        ContentValues values = new ContentValues();
        values.put(DBHandler.DATA_SERIAL, data.getSerial());
        values.put(DBHandler.DATA_CHANNEL, data.getChannel());
        values.put(DBHandler.DATA_PRACTICE, data.getPractice());
        values.put(DBHandler.DATA_WAY, data.getWay());
        values.put(DBHandler.DATA_TIMESTAMP, data.getTimeStamp());
        values.put(DBHandler.DATA_COUNT, data.getCount());

        mDB.insert(DATA_TABLE_NAME, null, values);
    }

    /**
     * Return the distinct serial numbers having data
     * @return list of serial numbers
     */
    public ArrayList<String> getListSerial()
    {
        ArrayList<String> listeSerial = new ArrayList<>();

        Log.i("DataCount_DAO","getListSerial()");

        // COUNTER_SERIAL and DATA_SERIAL are both "serial", so this column name is valid for the
        // data table.
        Cursor c = mDB.rawQuery("SELECT DISTINCT(" + DBHandler.COUNTER_SERIAL + ") FROM " + DATA_TABLE_NAME, new String[]{});
        while (c.moveToNext())
        {
            listeSerial.add(c.getString(0));
        }
        c.close();

        return listeSerial;
    }

    /**
     * get all data count by serial number
     * @param serialNumber - Serial number
     * @return data counts grouped by timestamp
     */
    public DataCounts getDataCounts(String serialNumber)
    {

        DataCounts data = new DataCounts();
        ArrayList<ArrayList<Object>> listeData = data.getListeData();

        Log.i("DataCount_DAO","getDataCounts("+serialNumber+")");

        // Sorting by timestamp and then channel keeps all channels of one instant next to each
        // other, and the grouping below relies on that. The column indexes follow the create
        // order: 2 channel, 3 user_type, 4 way, 5 timestamp, 6 count.
        Cursor c = mDB.rawQuery("SELECT * FROM " + DATA_TABLE_NAME+" WHERE "+DBHandler.DATA_SERIAL+"=? ORDER BY timestamp ASC, channel ASC", new String[]{serialNumber});
        while (c.moveToNext())
        {
            //timestamp equal, channel are added for the same time
            if(listeData.size()>0 && c.getLong(5) == ((Date)listeData.get(listeData.size()-1).get(0)).getTime()){
                listeData.get(listeData.size()-1).add(c.getInt(6));

                // Channel settings are added only while the list is shorter than the channel
                // number. For example, channels 1 and 2 at the first timestamp fill the list to
                // size 2. At later timestamps the check 2 < 2 fails, so each channel's settings
                // are recorded once.
                if(data.getChannel().size() < c.getInt(2)){
                    data.getPractice().add(c.getInt(3));
                    data.getWay().add(c.getInt(4));
                    data.getChannel().add(c.getInt(2));
                    data.setNbChannel(data.getChannel().size());
                }
            }else{
                // Only the very first row supplies the first channel's settings; the
                // same-timestamp branch adds the rest.
                if(listeData.size()==0){
                    data.getPractice().add(c.getInt(3));
                    data.getWay().add(c.getInt(4));
                    data.getChannel().add(c.getInt(2));
                    data.setNbChannel(data.getChannel().size());
                }
                // Each new instant starts a row holding the Date and the first channel's count.
                // Later channels with the same timestamp append their counts to this row.
                ArrayList<Object> tabObjOneData = new ArrayList<>();
                tabObjOneData.add(new Date(c.getLong(5)));
                tabObjOneData.add(c.getInt(6));
                listeData.add(tabObjOneData);
            }

        }
        c.close();

        return data;
    }

    public void delete(String serial)
    {
        mDB.delete(DATA_TABLE_NAME, DBHandler.COUNTER_SERIAL + " = ?", new String[]{serial});
        Log.i("DATA_DAO", "delete() :"+serial);

        // Vacuum freespace in DB (like Defrag)
        mDB.execSQL("VACUUM");

    }

}

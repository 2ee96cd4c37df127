package com.sydatec.eco_link2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sydatec.eco_link2.models.Counter;

import java.util.ArrayList;

/**
 * DAO for the Counter table. mDB is null until open() or setDB() is called, so call one of them
 * before any method here.
 */
public class CounterDAO extends DAOHelper
{

    //Constructor
    public CounterDAO(Context context)
    {
        super(context);
    }


    /*****************************************************************************************
     * PUBLIC FUNCTIONS
     ******************************************************************************************/

    /**
     * Return all the counters in the database
     * @return ArrayList<Counter> - List of counters
     */
    public ArrayList<Counter> getCounters()
    {
        Log.i("COUNTER_DAO","getCounters()");

        ArrayList<Counter> listCompteurs = new ArrayList<>();

        // Columns are read by position, so this order must match COUNTER_TABLE_CREATE: id, name,
        // serial, comment, gps, gps_sync.
        Cursor c = mDB.rawQuery("SELECT * FROM " + DBHandler.COUNTER_TABLE_NAME, new String[]{});
        while (c.moveToNext())
        {
            final Counter counter = new Counter();
            counter.setId_DAO(c.getLong(0));
            counter.setName(c.getString(1));
            counter.setSerialNumber(c.getString(2));
            counter.setComment(c.getString(3));
            counter.setmGPSCoordinateISO6709(c.getString(4));
            // gps_sync is stored as 0/1. Any value other than 1 reads as false.
            counter.setmSynchroGPS((c.getInt(5) == 1));

            listCompteurs.add(counter);
        }
        c.close();
        return listCompteurs;
    }

    /**
     * Returning the counter in the database from the counter serial number
     * @param serial - Serial number
     * @return Counter - Counter
     */
    public Counter getCounter(String serial)
    {
        Log.i("COUNTER_DAO","getCounter("+serial+")");

        // Stays null when no row has this serial. The serial column is not unique, so if several
        // rows match, the last one read is returned.
        Counter compteur = null;
        Cursor c = mDB.rawQuery("SELECT * FROM " + DBHandler.COUNTER_TABLE_NAME + " WHERE " + DBHandler.COUNTER_SERIAL + " = ?", new String[]{serial});
        while (c.moveToNext())
        {
            compteur = new Counter();
            compteur.setId_DAO(c.getLong(0));
            compteur.setName(c.getString(1));
            compteur.setSerialNumber(c.getString(2));
            compteur.setComment(c.getString(3));
            compteur.setmGPSCoordinateISO6709(c.getString(4));
            compteur.setmSynchroGPS((c.getInt(5) == 1));
        }
        c.close();
        return compteur;
    }

    /**
     * Adding a counter to the database
     * @param compteur - Counter to add
     * @return long - Id of the counter in the database
     */
    public long addCounter(Counter compteur)
    {
        Log.i("COUNTER_DAO","addCounter("+compteur.getSerialNumber()+")");

        ContentValues values = new ContentValues();
        values.put(DBHandler.COUNTER_SERIAL, compteur.getSerialNumber());
        values.put(DBHandler.COUNTER_NAME, compteur.getName());
        values.put(DBHandler.COUNTER_COMMENT, compteur.getComment());
        // gps_sync is not written here, so a new row gets the column default 0.
        // SQLiteDatabase.insert returns -1 on failure.
        values.put(DBHandler.COUNTER_GPS_POSITION, compteur.getmGPSCoordinate());

        return mDB.insert(DBHandler.COUNTER_TABLE_NAME, null, values);
    }

    /**
     * Modifies the counter in parameter (identified by the serial number)
     * @param compteur - Counter with the modifications to be carried out
     * @param synchroGps - GPS synchronization flag, left unchanged when null
     */
    public void updateCounter(Counter compteur, Boolean synchroGps)
    {
        Log.i("COUNTER_DAO","updateCounter("+compteur.getSerialNumber()+")");

        ContentValues values = new ContentValues();
        values.put(DBHandler.COUNTER_NAME, compteur.getName());
        values.put(DBHandler.COUNTER_GPS_POSITION, compteur.getmGPSCoordinate());
        // A null flag leaves the stored gps_sync untouched. Only true or false write 1 or 0.
        if(synchroGps != null) {
            values.put(DBHandler.COUNTER_GPS_SYNCHRO, (synchroGps)?1:0);
        }
        values.put(DBHandler.COUNTER_COMMENT, compteur.getComment());

        // Rows are matched by serial, so every row with that serial is updated, and the serial
        // itself is never changed here.
        mDB.update(DBHandler.COUNTER_TABLE_NAME, values, DBHandler.COUNTER_SERIAL + " = ?", new String[]{compteur.getSerialNumber()});
    }

    /**
     * Delete all the counters
     */
    public void truncate(){
        Log.i("COUNTER_DAO","truncate()");

        // VACUUM cannot run inside an open transaction, so truncate must not be called from within
        // one.
        mDB.execSQL("DELETE FROM " + DBHandler.COUNTER_TABLE_NAME);

        // Vacuum freespace in DB (like Defrag)
        mDB.execSQL("VACUUM");

    }

}

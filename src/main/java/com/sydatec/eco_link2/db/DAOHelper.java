package com.sydatec.eco_link2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DAOHelper {

    protected SQLiteDatabase mDB = null;
    protected DBHandler mHandler = null;

    //DB Version
    protected static final int VERSION = 7;
    //Database name
    protected static final String NAME = "Counter.db";

    //Constructor
    public DAOHelper(Context context){
        // VERSION goes to SQLiteOpenHelper. Raising it runs DBHandler.onUpgrade and lowering it
        // runs onDowngrade. No database is opened until open().
        mHandler = new DBHandler(context, NAME, null, VERSION);
    }

    //Open the database
    public SQLiteDatabase open() {
        //Open with Read & Write
        mDB = mHandler.getWritableDatabase();

        return mDB;
    }

    //Close the database
    public void close() {
        // mDB starts null, so calling close() before open() or setDB() throws
        // NullPointerException.
        mDB.close();
    }

    //Return an instance of database instance
    public SQLiteDatabase getDB(){
        return mDB;
    }

    //Set de instance of database
    public void setDB(SQLiteDatabase bd){ this.mDB = bd; }

}

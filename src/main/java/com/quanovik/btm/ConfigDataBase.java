/*
 * Keeps one SQLite table of device addresses and names chosen by the user, with an autoincrement
 * id. The table is created when the database file is first opened, and a version change drops it
 * and creates it again, so every stored name is lost.
 */
package com.quanovik.btm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class ConfigDataBase extends SQLiteOpenHelper implements BaseColumns 
{
    private static final String DATABASE_NAME = "btm_database.db";
    
    /**
     * Raising this makes the next open call onUpgrade, which deletes all rows.
     */
    private static final int DATABASE_VERSION = 2;
    
    public static final String TABLE_NAME = "config_device_table";
    
    /**
     * Same name as BaseColumns._ID; Btm_Scan builds its "_id=" where clauses on this column.
     */
    public static final String UID = "_id";
    
    public static final String DEVICENAME = "device_name";
    public static final String DEVICEADDRESS = "device_address";
    
    /**
     * The address has no UNIQUE constraint, so one address can have more than one row.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " ("
                                                        + UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                        + DEVICENAME + " VARCHAR(255)," 
                                                        + DEVICEADDRESS + " VARCHAR(255)"  
                                                        + ");";
    
  private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + 
                                                        TABLE_NAME;

    public ConfigDataBase(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }   
    
    /**
     * Called only when the database file does not exist yet, and again from onUpgrade after the
     * drop.
     */
    public void onCreate(SQLiteDatabase db) 
    {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {

       Log.w("LOG_TAG", "Обновление базы данных с версии " + oldVersion
              + " до версии " + newVersion + ", которое удалит все старые данные");
      
       db.execSQL(SQL_DELETE_ENTRIES);
      
       onCreate(db);
    }
}

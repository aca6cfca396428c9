/*
 * Keeps a history of search keywords in a SQLite table named search, where each row holds an
 * autoincrement _id and a search_info text column. The constructor only builds the helper at
 * schema version 1. open() must run before any add, remove, clear or query call, because db stays
 * null until then. close() releases the handle.
 */
package com.elmetia.reply;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.model.HistoryModel;

public class SearchHistoryStore {

    protected static String DB_NAME = "seach.db";

    private SearchDbHelper  helper;

    /**
     * Null until open() runs; every data method uses it without a check.
     */
    private SQLiteDatabase  db;

    public class SearchDbHelper extends SQLiteOpenHelper {

        public SearchDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);

        }

        private void createTable(SQLiteDatabase db) {
            String sqlString = "CREATE TABLE IF NOT EXISTS " + "search" + " (" + "_id "
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "search_info" + " TEXT);";
            db.execSQL(sqlString);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db); 
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         
            // Only a target version of 1 runs createTable, which is harmless on an existing table
            // thanks to IF NOT EXISTS; any other target leaves the schema unchanged.
            switch (newVersion) {
                case 1:
                    createTable(db);
                    break;
            }
        }
    }
    
    public SearchHistoryStore(Context context) {
        helper = new SearchDbHelper(context, DB_NAME, null, 1);       
    }
    
    
    public void open(){
        // Closing any open handle first means a repeated open() does not leave one behind.
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = helper.getWritableDatabase();
    }
    
    public void addHistory(HistoryModel m) {
        db.beginTransaction();
        try {
            // Passing null for _id lets AUTOINCREMENT assign the key, and the keyword is bound as
            // a parameter.
            db.execSQL("INSERT INTO " + "search" + " VALUES(null, ?)", new Object[] { m.keyword });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    public void removeHistory(int key){
        
        db.delete("search", "_id = ?", new String[] {  String.valueOf(key) });
    }
    
    public void clearHistory(){
        // AUTOINCREMENT ids start at 1, so _id >= 0 matches every row.
        db.delete("search", "_id >= ?", new String[] { String.valueOf(0) });
    }
    
    public Cursor getHistory(){
        // The caller owns the returned cursor and must close it.
        Cursor cursor = this.db.rawQuery("SELECT * FROM " + "search", null);
        return cursor;
    }
    
    
    public void close(){
        db.close();
    }

}

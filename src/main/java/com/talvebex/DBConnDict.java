/*
 * Keeps one open SQLiteDatabase per file path, using the DictionaryManager map as the cache.
 * getConnection opens the file through createNewInstance only when the path has no entry.
 * closeConnection closes the database and drops the entry, so the next getConnection call reopens
 * it.
 */
package com.talvebex;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBConnDict extends DictionaryManager {

    private SQLiteDatabase.CursorFactory mFactory;
    public String lastSql;
    public void closeConnection(String dbName){
        SQLiteDatabase db1 = (SQLiteDatabase) getFromDict(dbName);
        if (db1 !=null)
        {
            db1.releaseReference();
            db1.close();
        }

        removeFromDict(dbName);
    }

    //The open connection to the file, opened on first use
    public SQLiteDatabase getConnection(String dbName){
        addToDict(dbName, null);
        return (SQLiteDatabase) getFromDict(dbName);
    }

    public DBConnDict()
    {
        lastSql = "";
    }

    public Object createNewInstance(String thisKey,Object thisInstance)
    {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(thisKey,mFactory ,
                    SQLiteDatabase.OPEN_READWRITE );
            runPragma(db, "PRAGMA temp_store=1");
            runPragma(db, "PRAGMA journal_mode=MEMORY ");

            runPragma(db, "PRAGMA synchronous = 0 ");
            runPragma(db, "PRAGMA shrink_memory");
        return db;

    }

    //A PRAGMA runs when its cursor is first moved
    private static void runPragma(SQLiteDatabase db, String sql){
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        cursor.close();
    }

}

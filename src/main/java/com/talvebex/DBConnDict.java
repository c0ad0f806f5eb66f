package com.talvebex;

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
            Object retValue = null;

            SQLiteDatabase db = SQLiteDatabase.openDatabase(thisKey,mFactory ,
                    0 );
            db.rawQuery("PRAGMA temp_store=1", null);
            db.rawQuery("PRAGMA journal_mode=MEMORY ", null);

            db.rawQuery("PRAGMA synchronous = 0 ", null);
            db.rawQuery("PRAGMA shrink_memory", null);
            retValue =db;
        return retValue;

    }

}

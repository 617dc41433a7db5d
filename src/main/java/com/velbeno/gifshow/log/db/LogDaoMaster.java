/*
 * Sets up the greenDAO schema for the single LOG_RECORD table at schema version 2. A database
 * opened through LogDevOpenHelper gets the table created when the file is new. On any version
 * change the table is dropped and recreated, so every stored row is discarded. A LogDaoMaster
 * wraps an open database and registers LogRecordDao, and newSession hands out sessions that each
 * get their own identity scope.
 */
package com.velbeno.gifshow.log.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class LogDaoMaster extends AbstractDaoMaster{
   public static void createAllTables(Database db,boolean ifNotExists)
   {
      LogRecordDao.createTable(db,ifNotExists);
   }
   public static void dropAllTables(Database db,boolean ifExists)
   {
      LogRecordDao.dropTable(db,ifExists);
   }
   public static abstract class LogOpenHelper extends DatabaseOpenHelper
   {

      public LogOpenHelper(Context context,String name,SQLiteDatabase.CursorFactory factory)
      {
         // Android compares this version with the one stored in the file to decide between
         // onCreate and onUpgrade; the LogDaoMaster constructor passes the same 2.
         super(context,name,factory,2);
      }
      @Override
      public void onCreate(Database db)
      {
         Log.i("greenDAO","Creating tables for schema version 2");
         createAllTables(db,false);
      }
   }
   public static class LogDevOpenHelper extends LogOpenHelper
   {
      public LogDevOpenHelper(Context context,String name,SQLiteDatabase.CursorFactory factory)
      {
         super(context,name,factory);
      }
      @Override
      public void onUpgrade(Database db,int oldVersion,int newVersion)
      {
         Log.i("greenDAO","Upgrading schema from version "+oldVersion+" to "+newVersion+" by dropping all tables");
         // IF EXISTS keeps the drop from failing when the table is absent; rows are not migrated,
         // only thrown away.
         dropAllTables(db,true);
         onCreate(db);
      }
   }
   public LogDaoMaster(SQLiteDatabase db)
   {
      this(new StandardDatabase(db));
   }
   public LogDaoMaster(Database db)
   {
      super(db,2);
      registerDaoClass(LogRecordDao.class);
   }
   public LogDaoSession newSession()
   {
      return new LogDaoSession(db,IdentityScopeType.Session,daoConfigMap);
   }
}

/*
 * Maps LogRecord objects to the LOG_RECORD SQLite table for greenDAO. The static createTable and
 * dropTable are called from LogDaoMaster and its open helpers. The instance methods are hooks
 * greenDAO calls on insert, update and read: bindValues fills statement parameters 1 to 4, and
 * readEntity and readKey decode cursor columns from an offset. updateKeyAfterInsert writes the new
 * row id back into the entity. Column positions in Properties, the CREATE statement, the bind
 * indexes and the cursor offsets all have to agree.
 */
package com.velbeno.gifshow.log.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class LogRecordDao extends AbstractDao<LogRecord,Long>{
   public static class Properties{
       /**
        * Arguments are ordinal, Java type, property name, primary-key flag and column name; the
        * ordinal matches the cursor offset used in readEntity.
        */
       public static final Property id=new Property( 0,Long.class,"id",true,"_id" );
       public static final Property logContent=new Property( 1, byte[].class,"logContent",false,"LOG_CONTENT" );
       public static final Property firstFailTimestamp=new Property( 2,Long.class,"firstFailTimestamp",false,"FIRST_FAIL_TIMESTAMP");
       public static final Property failedCount=new Property( 3,Integer.class,"failedCount",false,"FAILED_COUNT");
   };
   public LogRecordDao(DaoConfig config,LogDaoSession daoSession)
   {
       super(config,daoSession);
   }
   public static void createTable(Database db, boolean ifNotExists)
   {
       // With ifNotExists true the statement does nothing on an existing table;
       // LogOpenHelper.onCreate passes false because it runs on a fresh database.
       String constraint=ifNotExists ? "IF NOT EXISTS ":"";
       db.execSQL("CREATE TABLE "+constraint+"\"LOG_RECORD\""+
                 " (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+
                 "\"LOG_CONTENT\" BLOB NOT NULL ,"+
                 "\"FIRST_FAIL_TIMESTAMP\" INTEGER,"+
                 "\"FAILED_COUNT\" INTEGER);");
   }
   public static void dropTable(Database db,boolean ifExists)
   {
       String sql="DROP TABLE "+(ifExists?"IF EXISTS ":"")+"\"LOG_RECORD\"";
       db.execSQL(sql);
   }
   @Override
   protected final void bindValues(DatabaseStatement stmt,LogRecord entity)
   {
       // Clearing first drops values left from an earlier use of the statement; a null field then
       // leaves its parameter unbound, which SQLite reads as NULL, so a null id lets AUTOINCREMENT
       // choose the key.
       stmt.clearBindings();
       Long id=entity.getId();
       if(id!=null)
       {
           stmt.bindLong(1,id);
       }
       // LOG_CONTENT is declared NOT NULL, so content has to be set before an insert or update.
       stmt.bindBlob(2,entity.getLogContent());
       Long firstFailTimestamp=entity.getFirstFailTimestamp();
       if(firstFailTimestamp!=null)
       {
           stmt.bindLong(3,firstFailTimestamp);
       }
       Integer failedCount =entity.getFailedCount();
       if(failedCount !=null)
       {
           stmt.bindLong(4,failedCount);
       }
   }
   @Override
   protected final void bindValues(SQLiteStatement stmt,LogRecord entity)
   {
       stmt.clearBindings();
       Long id=entity.getId();
       if(id!=null)
       {
           stmt.bindLong(1,id);
       }
       stmt.bindBlob(2,entity.getLogContent());
       Long firstFailTimestamp=entity.getFirstFailTimestamp();
       if(firstFailTimestamp!=null)
       {
           stmt.bindLong(3,firstFailTimestamp);
       }
       Integer failedCount =entity.getFailedCount();
       if(failedCount !=null)
       {
           stmt.bindLong(4,failedCount);
       }

   }
   @Override
   public Long readKey(Cursor cursor,int offset)
   {
       // The key is column offset+0; a NULL column gives a null key.
       return cursor.isNull(offset+0)?null:cursor.getLong(offset+0);
   }
   @Override
   public LogRecord readEntity(Cursor cursor,int offset)
   {
       // Offsets 0 to 3 follow the column order, and the blob is read without a null check because
       // its column is NOT NULL.
       LogRecord entity=new LogRecord(
               cursor.isNull(offset+0)?null:cursor.getLong(offset+0),
               cursor.getBlob(offset+1),
               cursor.isNull(offset+2)?null:cursor.getLong(offset+2),
               cursor.isNull(offset+3)?null:cursor.getInt(offset+3)
               );
       return entity;
   }
   @Override
   protected final Long updateKeyAfterInsert(LogRecord entity,long rowId)
   {
       // Writes the generated id onto the caller's object, which DbLogStorage.save reads right
       // after insert.
       entity.setId(rowId);
       return rowId;
   }
   @Override
   public Long getKey(LogRecord entity)
   {
       if(entity!=null)
       {
           return entity.getId();
       }
       else
       {
           return null;
       }
   }
}

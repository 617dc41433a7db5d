/*
 * Keeps log entries as serialized protobuf blobs in a SQLite table through greenDAO. If the
 * constructor cannot open the database, recordDao stays null and isReady turns every method into a
 * no-op that returns null, 0 or nothing. save gives each entry an increasing id, persists that
 * counter in shared preferences and keeps it equal to the row key. Ids read back by loadAll or
 * loadAfter can therefore be passed to markFailed, getFailedCount, getFirstFailTimestamp, remove
 * and delete. Failure bookkeeping lives in the row's own columns rather than inside the blob.
 */
package com.velbeno.gifshow.log.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.logsdk.client.event.nano.proto.LogProto;
import com.google.protobuf.nano.MessageNano;
import com.velbeno.utility.AppContext;
import com.velbeno.utility.prefs.SharedPrefs;
import com.velbeno.gifshow.log.db.LogDaoMaster;
import com.velbeno.gifshow.log.db.LogDaoSession;
import com.velbeno.gifshow.log.db.LogRecord;
import com.velbeno.gifshow.log.db.LogRecordDao;

import java.util.List;

public class DbLogStorage implements LogStorage{
    private final Context context;
    private LogRecordDao recordDao;
    private final String storageName;
    /**
     * Last id handed out by save; the constructor replaces the -1 with the stored value, which
     * defaults to 0.
     */
    private long lastLogId=-1L;
    private SharedPrefs prefs;


    public DbLogStorage(Context context,String storageName) {
        this.context=context;
        // The dev helper drops and recreates the table on a schema version change, so stored logs
        // do not survive such an upgrade.
        LogDaoMaster.LogOpenHelper helper=new LogDaoMaster.LogDevOpenHelper(this.context,storageName,null);

        try {
            SQLiteDatabase db=helper.getWritableDatabase();
            LogDaoMaster daoMaster=new LogDaoMaster(db);
            LogDaoSession daoSession=daoMaster.newSession();
            this.recordDao=daoSession.getLogRecordDao();
        } catch (Exception e){
            // storage stays unavailable when the database cannot be opened
        }


        // The prefix keeps the preferences file apart from the database file, and each storage
        // name has its own counter.
        this.storageName="log_"+storageName;
        this.prefs=SharedPrefs.get(context,this.storageName);
        this.lastLogId=prefs.getLong("lastLogId",0L);
    }

    @Override
    public LogProto.LogEntry[] loadAll()
    {
        if(!isReady()) return null;
        // Ascending key order returns the oldest entries first.
        List<LogRecord> records=recordDao.queryBuilder().orderAsc(LogRecordDao.Properties.id).list();
        if(records==null||records.isEmpty())
        {
            return null;
        }
        LogProto.LogEntry[] entries=new LogProto.LogEntry[records.size()];
        for (int i=0;i<records.size();i++)
        {
            try
            {
                // A blob that fails to parse is skipped and leaves a null slot in the array, so
                // callers must expect null elements.
                LogProto.LogEntry entry= MessageNano.mergeFrom(new LogProto.LogEntry(),records.get(i).getLogContent());
                // The row key overrides whatever id is stored inside the blob.
                entry.id= records.get( i ).getId(  );
                entries[i]=entry;
            }
            catch (Exception e)
            {
            }
        }
        return entries;
    }

    @Override
    public int getFailedCount(long id){
        if(!isReady()) return 0;
        LogRecord record=findRecord(id);

        // A missing row and a row that never failed both report 0.
        if(record==null||record.getFailedCount()==null) return 0;
        else return record.getFailedCount();
    }

    public LogProto.LogEntry loadEntry(long id)
    {
        if(!isReady()) return null;
        LogRecord record=findRecord(id);
        if(record==null) return null;
        try
        {
            LogProto.LogEntry entry=MessageNano.mergeFrom(new LogProto.LogEntry(),record.getLogContent());
            return entry;
        }
        catch (Exception e)
        {
            // An unparseable blob is deleted so later lookups stop finding it.
            recordDao.delete(record);
        }
        return null;
    }
    private LogRecord findRecord(long id)
    {
        // Matches on the primary key, so at most one row comes back.
        List<LogRecord> records=recordDao.queryBuilder().where(LogRecordDao.Properties.id.eq(id)).list();
        if(records==null||records.isEmpty())
        {
            return null;
        }
        else
        {
            return records.get(0);
        }
    }
    @Override
    public void delete(LogProto.LogEntry[] entries)
    {
        if(!isReady()) return ;
        if((entries==null)||(entries.length==0))
        {
            return ;
        }
        // The keys are boxed because deleteByKeyInTx takes Long keys.
        Long[] ids=new Long[entries.length];

        for(int i=0;i<entries.length;i++)
        {
            ids[i]=entries[i].id;
        }
        try
        {
            recordDao.deleteByKeyInTx(ids);
        }
        catch (Exception e)
        {
            // Debug builds rethrow; otherwise the rows are removed one key at a time.
            if(AppContext.debug) throw e;
            for(LogProto.LogEntry e1:entries)
            {
                remove(e1.id);
            }
        }
        // rows still present after the batch delete are removed with a raw statement
        if(loadEntry(entries[0].id)!=null)
        {
            // Runs only when the first entry's row is still present; for ids 5, 6 and 7 it
            // executes delete from LOG_RECORD where _id in (5,6,7).
            String deleteSql="delete from LOG_RECORD where "+LogRecordDao.Properties.id.columnName+" in (" + TextUtils.join(",", ids)+")";
            this.recordDao.getDatabase().execSQL(deleteSql);
        }
    }
    @Override
    public void clear()
    {
        if(!isReady()) return ;
        this.recordDao.deleteAll();
    }
    @Override
    public void markFailed(long id)
    {
        if(!isReady()) return ;
        LogRecord record=findRecord(id);
        if(record==null) return ;
        // Both null and 0 count as never failed, so the timestamp records only the first failure.
        if((record.getFirstFailTimestamp()==null)||(record.getFirstFailTimestamp()==0L))
        {
            record.setFirstFailTimestamp(Long.valueOf(System.currentTimeMillis()));
        }
        // A null count becomes 1, a count of 2 becomes 3.
        int c=record.getFailedCount()==null?0:record.getFailedCount();
        record.setFailedCount(c+1);
        this.recordDao.update(record);
    }
    @Override
    public void remove(long id)
    {
        if(!isReady()) return ;
        this.recordDao.deleteByKey(Long.valueOf(id));
    }
    @Override
    public long getFirstFailTimestamp(long id)
    {
        if(!isReady()) return 0L;
        LogRecord record=findRecord(id);
        long result=0L;
        if((record!=null)&&(record.getFirstFailTimestamp()!=null))
        {
            result=record.getFirstFailTimestamp().longValue();
        }
        return result;
    }
    @Override
    public void save(LogProto.LogEntry entry)
    {
        if(!isReady()) return ;
        try
        {
            LogRecord record=new LogRecord();
            // The caller's entry is changed in place: its timestamp is set to now and its id to
            // the next counter value before serialization.
            entry.timestamp= System.currentTimeMillis();
            this.lastLogId+=1L;
            entry.id=this.lastLogId;
            record.setLogContent(MessageNano.toByteArray(entry));
            this.recordDao.insert(record);
            if(this.lastLogId!=record.getId()) // keep the entry id in step with the row id assigned by the database
            {
                // Example: with the counter at 10 but the database assigning row 12, the counter
                // jumps to 12 and the row is rewritten with a blob carrying id 12.
                this.lastLogId=record.getId();
                entry.id=this.lastLogId;
                record.setLogContent(MessageNano.toByteArray(entry));
                this.recordDao.update(record);
            }
            // The counter is saved only after the insert succeeds, and apply writes it
            // asynchronously.
            prefs.editor().putLong("lastLogId",lastLogId).apply();
        }
        catch (Exception e)
        {
            // Outside debug a failed save drops the entry, while the in-memory counter may already
            // have advanced.
            if(AppContext.debug) throw e;
        }
    }
    @Override
    public LogProto.LogEntry[] loadAfter(long id)
    {
        if(!isReady()) return null;
        // Only keys strictly greater than id match, so passing the last id seen returns newer
        // entries; no ordering is requested.
        List<LogRecord> records=recordDao.queryBuilder().where(LogRecordDao.Properties.id.gt(id)).list();
        if(records==null||records.isEmpty())
        {
            return null;
        }
        LogProto.LogEntry[] entries=new LogProto.LogEntry[records.size()];
        for(int i=0;i<records.size();i++)
        {
            try
            {
                // Parsed as in loadAll: an unreadable blob leaves a null slot, and the row key
                // replaces the stored id.
                LogProto.LogEntry entry=MessageNano.mergeFrom(new LogProto.LogEntry(),records.get(i).getLogContent());
                entry.id=records.get(i).getId();
                entries[i]=entry;
            }
            catch (Exception e)
            {
            }

        }
        return entries;
    }
    private boolean isReady()
    {
        return this.recordDao!=null;
    }

}

/*
 * Builds the session-level LogRecordDao from the master's registered config. The config is cloned
 * so the identity scope set up here belongs to this session alone. The DAO is then registered
 * under LogRecord so the session's generic entity calls reach it.
 */
package com.velbeno.gifshow.log.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class LogDaoSession extends AbstractDaoSession{

   private final DaoConfig identityScope;
   private final LogRecordDao logRecordDao;
   public LogDaoSession(Database db,IdentityScopeType identityScopeType,Map<Class<? extends AbstractDao<?,?>>,DaoConfig> daoConfigMap)
   {
      super(db);
      // The master registers LogRecordDao in its constructor, so this lookup finds an entry to
      // clone.
      identityScope=daoConfigMap.get(LogRecordDao.class).clone();
      identityScope.initIdentityScope(identityScopeType);
      logRecordDao=new LogRecordDao(identityScope,this);
      registerDao(LogRecord.class,logRecordDao);
   }
   public LogRecordDao getLogRecordDao(){return logRecordDao;}
}

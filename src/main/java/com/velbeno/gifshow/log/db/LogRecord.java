/*
 * Entity that LogRecordDao maps to one LOG_RECORD row. id is the autoincrement key and stays null
 * until an insert assigns it. logContent holds the serialized entry bytes, and the two nullable
 * failure fields are filled by DbLogStorage.markFailed.
 */
package com.velbeno.gifshow.log.db;

public class LogRecord {
    private Long id;
    private byte[] logContent;
    private Long firstFailTimestamp;
    private Integer failedCount;

    public LogRecord(){}

    /**
     * Used by LogRecordDao.readEntity to rebuild a row; the arguments follow the table's column
     * order.
     */
    public LogRecord(Long id,byte[] logContent,Long firstFailTimestamp,Integer failedCount)
    {
        this.id=id;
        this.logContent=logContent;
        this.firstFailTimestamp=firstFailTimestamp;
        this.failedCount=failedCount;
    }
    public Long getId(){return id;}
    public void setId(Long id){this.id=id; }
    public byte[] getLogContent(){return logContent; }
    public void setLogContent(byte[] logContent){this.logContent=logContent; }
    public Long getFirstFailTimestamp(){return firstFailTimestamp; }
    public void setFirstFailTimestamp(Long firstFailTimestamp){this.firstFailTimestamp=firstFailTimestamp; }
    public Integer getFailedCount(){return failedCount; }
    public void setFailedCount(Integer failedCount){this.failedCount=failedCount; }

}

/*
 * Contract for persisting log entries: save and load them, remove them singly, in batches or all
 * at once, and track per-entry failures.
 */
package com.velbeno.gifshow.log.store;

import com.logsdk.client.event.nano.proto.LogProto.LogEntry;

public interface LogStorage
{
    LogEntry[] loadAll();
    void save(LogEntry entry);
    void delete(LogEntry[] entries);
    void clear();
    int getFailedCount(long id);
    void remove(long id);
    void markFailed(long id);
    long getFirstFailTimestamp(long id);

    LogEntry[] loadAfter(long id);
}

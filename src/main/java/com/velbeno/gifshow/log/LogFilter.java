/*
 * Decides whether a report item with its string parameters is accepted.
 */
package com.velbeno.gifshow.log;

import com.client.log.proto.stat.nano.Reports.ReportItem;

import java.util.Map;

public interface LogFilter {
        boolean accept(ReportItem item, Map<String, String> params);
}

/*
 * Collects timing and failure data for one routed request and converts it into a NetStats.Report,
 * turning each RouteAttempt into a NetStats.Record. toReport uses the static helpers to map the
 * route type to an integer code and to encode host and error text through StringEncoder.
 */
package com.velbeno.router.config;

import android.util.Log;

import com.client.log.stat.proto.nano.packages.NetStats;
import com.velbeno.utility.StringEncoder;
import com.velbeno.router.RouteType;
import com.velbeno.router.model.RouteAttempt;

import java.util.ArrayList;
import java.util.List;

public class RouteStats {

    public List<RouteAttempt> attempts;
    public RouteType routeType;
    public Throwable error;
    public long startTime;
    public long connectCost;
    public long totalCost;

    public NetStats.Report toReport() {
        NetStats.Report report = new NetStats.Report();
        report.routeType = toRecord(routeType);
        report.startTime = startTime;
        report.error = error != null ? Log.getStackTraceString(error) : "";
        report.connectCost = connectCost;
        report.totalCost = totalCost;

        List<NetStats.Record> records = new ArrayList<>();
        // attempts must be non-null. Records keep list order and only index 0 is flagged first, so
        // three attempts give records flagged true, false, false.
        for (int j = 0; j < attempts.size(); j++) {
            NetStats.Record attemptRecord = toAttemptRecord(attempts.get(j));
            attemptRecord.first = j == 0;
            records.add(attemptRecord);
        }
        report.records = records.toArray(new NetStats.Record[records.size()]);
        if (!attempts.isEmpty()) {
            // A separate record is built for the first attempt instead of sharing records[0]. An
            // empty list leaves firstRecord unset and records empty.
            report.firstRecord = toAttemptRecord(attempts.get(0));
            report.firstRecord.first = true;
        }
        return report;
    }

    /**
     * Maps the six listed route types to codes 1 to 6 and any other value to 0. A null routeType
     * throws NullPointerException from the switch.
     */
    static int toRecord(RouteType routeType) {
        switch (routeType) {
            case API:
                return 1;
            case UPLOAD:
                return 2;
            case ULOG:
                return 3;
            case HTTPS:
                return 4;
            case PAY:
                return 5;
            case PAY_CHECK:
                return 6;
            default:
                return 0;
        }
    }

    static NetStats.Record toAttemptRecord(RouteAttempt routeAttempt) {
        NetStats.Record record = new NetStats.Record();
        record.host = StringEncoder.encode(routeAttempt.host);
        record.startTime = routeAttempt.startTime;
        record.error = StringEncoder.encode(Log.getStackTraceString(routeAttempt.error));
        record.connectCost = routeAttempt.connectCost;
        record.elapsed = routeAttempt.elapsed;
        return record;
    }
}

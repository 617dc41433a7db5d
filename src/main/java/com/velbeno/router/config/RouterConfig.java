/*
 * Top-level router settings bound from JSON by Gson: the host lists per route, the SSL host list,
 * a flag, the speed-test order and two millisecond limits. Its equals compares every field.
 */
package com.velbeno.router.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RouterConfig implements Serializable {
    @SerializedName("idc_list")
    public HostList idcList;

    @SerializedName("ssl_list")
    public SslHostList sslList;

    @SerializedName("serverIdcOnly")
    public boolean serverIdcOnly;

    @SerializedName("speedTestTypeAndOrder")
    public List<String> speedTestTypeAndOrder;

    @SerializedName("goodIdcThresholdMs")
    public long goodIdcThresholdMs;

    @SerializedName("testSpeedTimeoutMs")
    public long testSpeedTimeoutMs;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof RouterConfig))
            return false;

        RouterConfig that = (RouterConfig) o;

        // Object fields match when both are null or equal, so this result depends on the equals of
        // HostList and SslHostList. The boolean and both longs must match exactly.
        return !(idcList != null ? !idcList.equals(that.idcList) : that.idcList != null)
                && !(sslList != null ? !sslList.equals(that.sslList)
                : that.sslList != null)
                && serverIdcOnly == that.serverIdcOnly
                && !(speedTestTypeAndOrder != null ? !speedTestTypeAndOrder.equals(that.speedTestTypeAndOrder)
                : that.speedTestTypeAndOrder != null)
                && !(goodIdcThresholdMs != that.goodIdcThresholdMs)
                && !(testSpeedTimeoutMs != that.testSpeedTimeoutMs);
    }
}

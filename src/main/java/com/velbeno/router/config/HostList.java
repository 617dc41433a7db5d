/*
 * Holds the per-route host lists bound from JSON through Gson's SerializedName keys: one list of
 * host strings per route kind, plus an optional live list. RouterConfig nests it under idc_list
 * and compares configurations through its equals, where two lists match when both are null or both
 * are equal element by element in order. The six route lists start empty, while live starts null.
 */
package com.velbeno.router.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostList implements Serializable {

    @SerializedName("api")
    public List<String> api = new ArrayList<>();

    @SerializedName("upload")
    public List<String> upload = new ArrayList<>();

    @SerializedName("ulog")
    public List<String> ulog = new ArrayList<>();

    @SerializedName("https")
    public List<String> https = new ArrayList<>();

    @SerializedName("pay")
    public List<String> pay = new ArrayList<>();

    @SerializedName("pay_check")
    public List<String> payCheck = new ArrayList<>();

    // live list
    @SerializedName("live")
    public List<String> live;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof HostList))
            return false;

        HostList hostList = (HostList) o;

        // Checks live first, then the other six lists. A null field matches only a null field, so
        // an instance whose api is null differs from one holding an empty list.
        return !(this.live != null ? !this.live.equals(hostList.live)
                : hostList.live != null) && !(this.api != null ? !this.api.equals(hostList.api)
                : hostList.api != null) && !(this.upload != null ? !this.upload.equals(hostList.upload)
                : hostList.upload != null) && !(this.ulog != null ? !this.ulog.equals(hostList.ulog)
                : hostList.ulog != null) && !(this.https != null ? !this.https.equals(hostList.https)
                : hostList.https != null) && !(this.pay != null ? !this.pay.equals(hostList.pay)
                : hostList.pay != null) && !(this.payCheck != null ? !this.payCheck.equals(hostList.payCheck)
                : hostList.payCheck != null);
    }
}

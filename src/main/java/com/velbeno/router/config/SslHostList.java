/*
 * Wraps the https host list stored under RouterConfig's ssl_list key. Its equals treats the lists
 * as matching when both are null or they are equal in order.
 */
package com.velbeno.router.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SslHostList implements Serializable {

    @SerializedName("https")
    public List<String> https = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SslHostList))
            return false;

        SslHostList that = (SslHostList) o;

        return !(https != null ? !https.equals(that.https)
                : that.https != null);
    }
}

/*
 * Carries one string read from the tsp_code JSON key.
 */
package com.velbeno.router.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TspConfig implements Serializable {

    @SerializedName("tsp_code")
    public String tspCode;

}

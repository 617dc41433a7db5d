/*
 * Holds the strings and coordinates describing one logged event in public mutable fields.
 */
package com.velbeno.gifshow.log.model;

public class LogEvent{
    public String category;
    public String action;
    public String target;
    public String page;
    public String params;
    public double longitude, latitude;

}

package com.dravilix.yflinkkit.bean;

/**
 * A frame kept for resending: its type byte and message JSON.
 */
public class LinkerInfo {
    private int type;
    private String message;

    public LinkerInfo(int type , String message){
        this.type = type;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }
}

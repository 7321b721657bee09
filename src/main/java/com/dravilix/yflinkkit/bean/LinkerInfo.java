package com.dravilix.yflinkkit.bean;

/**
 * Plain holder of a link mode and address, set only in the constructor.
 */
public class LinkerInfo {
    private int mode;
    private String address;

    public LinkerInfo(int mode , String address){
        this.mode = mode;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public int getMode() {
        return mode;
    }
}

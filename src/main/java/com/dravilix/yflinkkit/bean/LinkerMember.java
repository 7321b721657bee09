package com.dravilix.yflinkkit.bean;

/**
 * One member of a host's link room, as the query answer lists it: the member's stream URL.
 */
public class LinkerMember {
    private String streamUrl;

    public LinkerMember(String streamUrl){
        this.streamUrl = streamUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}

/*
 * Builders for the JSON text messages exchanged with the linking server. Each method fills a fresh
 * JSONObject with fixed short keys: suid and tuid for the sender and target uid, srtmp and trtmp
 * for their rtmp values, and gid for roomId. Some methods add message-specific fields. Each
 * returns the object's toString. A JSONException is printed, and the object built so far is still
 * returned, so callers get a string either way.
 */
package com.dravilix.yflinkkit.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * build the json message, included the message in linking server
 * 消息json格式转换 用json包建立ditioary into json
 * 构建与服务器通信的消息
 *
 */
public class MessageJson {

    /**
     * Sender-only message with just suid and srtmp; for example, ("a", "r") gives
     * {"suid":"a","srtmp":"r"}.
     */
    public static String buildSuidSrtmp(String senderUid , String senderRtmp){
        JSONObject jsonObject = new JSONObject();
        try{
            // With org.json, putting a null value removes the key, so a null argument leaves that
            // field out instead of writing null.
            jsonObject.put("suid" , senderUid);
            jsonObject.put("srtmp" , senderRtmp);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Acknowledgement without the target's rtmp: it carries ack, both uids, the sender's rtmp and
     * gid.
     */
    public static String buildAckMessage(int ack ,String senderUid , String targetUid , String senderRtmp , String roomId){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("ack" , ack);
            jsonMessage.put("suid" , senderUid);
            jsonMessage.put("tuid" , targetUid);
            jsonMessage.put("srtmp" , senderRtmp);
            jsonMessage.put("gid" , roomId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * Addressed message that carries the target's rtmp rather than the sender's.
     */
    public static String buildTargetMessage(String senderUid , String targetUid , String targetRtmp , String roomId){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("suid" , senderUid);
            jsonMessage.put("tuid" , targetUid);
            jsonMessage.put("trtmp" , targetRtmp);
            jsonMessage.put("gid" , roomId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * All five routing fields, with no flags.
     */
    public static String buildFullMessage(String senderUid , String senderRtmp , String targetUid,String targetRtmp ,String roomId){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("suid" , senderUid);
            jsonMessage.put("srtmp" , senderRtmp);
            jsonMessage.put("tuid" , targetUid);
            jsonMessage.put("trtmp" , targetRtmp);
            jsonMessage.put("gid" , roomId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * 当ack为true时附带 ack＝1
     */
    public static String buildStopMessage(String senderUid , String senderRtmp , String targetUid , String targetRtmp , String roomId ,int stop,  boolean ack){
        // Example: ack false and stop 1 give the five routing keys plus stop:1 and no ack key; ack
        // true also adds ack:1.
        JSONObject jsonMessage = new JSONObject();
        try{
            if(ack){
                jsonMessage.put("ack", 1);
            }

            jsonMessage.put("suid" , senderUid);
            jsonMessage.put("srtmp" , senderRtmp);
            jsonMessage.put("tuid" , targetUid);
            jsonMessage.put("trtmp" , targetRtmp);
            jsonMessage.put("gid" , roomId);
            jsonMessage.put("stop",stop);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * Same fields as buildFullMessage plus a caller-chosen ack integer, unlike buildStopMessage,
     * where ack can only be 1.
     */
    public static String buildAckFullMessage(int ack  ,String senderUid , String senderRtmp , String targetUid , String targetRtmp , String roomId){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("ack" , ack);
            jsonMessage.put("suid" , senderUid);
            jsonMessage.put("srtmp", senderRtmp);
            jsonMessage.put("tuid" , targetUid);
            jsonMessage.put("trtmp" , targetRtmp);
            jsonMessage.put("gid" , roomId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * Exit notice: the routing fields plus is_zb taken from isHost and the exit value, both passed
     * through unchanged as ints.
     */
    public static String buildExitMessage(String senderUid , String senderRtmp , String targetUid , String targetRtmp , String roomId, int isHost, int exit){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("suid" , senderUid);
            jsonMessage.put("srtmp" , senderRtmp);
            jsonMessage.put("tuid" , targetUid);
            jsonMessage.put("trtmp" , targetRtmp);
            jsonMessage.put("gid" , roomId);
            jsonMessage.put("is_zb" , isHost);
            jsonMessage.put("exit" ,exit);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return jsonMessage.toString();
    }
}

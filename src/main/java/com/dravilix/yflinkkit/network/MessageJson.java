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
     * The JSON keys are fixed by the server protocol. A JSONException is only printed, so the
     * caller still gets the keys added so far. With org.json, a null value leaves its key out.
     */
    public static String buildSuidSrtmp(String sui , String srm){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("suid" , sui);
            jsonObject.put("srtmp" , srm);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Like buildTargetMessage, but with a numeric ack and the sender's srtmp in place of trtmp.
     */
    public static String buildAckMessage(int ack ,String sui , String tui , String str , String gui){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("ack" , ack);
            jsonMessage.put("suid" , sui);
            jsonMessage.put("tuid" , tui);
            jsonMessage.put("srtmp" , str);
            jsonMessage.put("gid" , gui);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    public static String buildTargetMessage(String sui , String tui , String ttm , String gui){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("suid" , sui);
            jsonMessage.put("tuid" , tui);
            jsonMessage.put("trtmp" , ttm);
            jsonMessage.put("gid" , gui);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * Carries both stream addresses and never an ack field.
     */
    public static String buildFullMessage(String sui , String str , String tui,String ttm ,String gui){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("suid" , sui);
            jsonMessage.put("srtmp" , str);
            jsonMessage.put("tuid" , tui);
            jsonMessage.put("trtmp" , ttm);
            jsonMessage.put("gid" , gui);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * 当ack为true时附带 ack＝1
     */
    public static String buildStopMessage(String sui , String str , String tui , String ttm , String gui ,int stop,  boolean ack){
        JSONObject jsonMessage = new JSONObject();
        try{
            // The ack key is added only when ack is true, as ack=1. With false the key is absent
            // rather than 0.
            if(ack){
                jsonMessage.put("ack", 1);
            }

            jsonMessage.put("suid" , sui);
            jsonMessage.put("srtmp" , str);
            jsonMessage.put("tuid" , tui);
            jsonMessage.put("trtmp" , ttm);
            jsonMessage.put("gid" , gui);
            // stop is always present as an int.
            jsonMessage.put("stop",stop);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    public static String buildAckFullMessage(int ack  ,String sui , String str , String tui , String ttm , String gui){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("ack" , ack);
            jsonMessage.put("suid" , sui);
            jsonMessage.put("srtmp", str);
            jsonMessage.put("tuid" , tui);
            jsonMessage.put("trtmp" , ttm);
            jsonMessage.put("gid" , gui);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonMessage.toString();
    }

    /**
     * is_zb and exit are sent as ints, not booleans.
     */
    public static String buildExitMessage(String sui , String str , String tui , String ttm , String gui, int isZb, int exit){
        JSONObject jsonMessage = new JSONObject();
        try{
            jsonMessage.put("suid" , sui);
            jsonMessage.put("srtmp" , str);
            jsonMessage.put("tuid" , tui);
            jsonMessage.put("trtmp" , ttm);
            jsonMessage.put("gid" , gui);
            jsonMessage.put("is_zb" , isZb);
            jsonMessage.put("exit" ,exit);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return jsonMessage.toString();
    }
}

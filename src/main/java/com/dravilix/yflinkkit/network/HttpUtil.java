/*
 * Performs a blocking GET and routes the outcome to a callback chosen by a type constant.
 * TYPE_GET_TOKEN expects a StringCallback and passes it the uid field. TYPE_QUERY_LINK expects a
 * QueryLinkCallback; it first hands the raw body to the listener, then reports the is_open flag
 * and a member list built from members. readStream turns the response body into a string. Non-200
 * codes go to onFailed, and any exception thrown along the way, including a bad cast or a JSON
 * parse error, goes to onError.
 */
package com.dravilix.yflinkkit.network;

import com.dravilix.yflinkkit.bean.LinkerMember;
import com.dravilix.yflinkkit.callback.FailureCallback;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;
import com.dravilix.yflinkkit.callback.StringCallback;
import com.dravilix.yflinkkit.linker.LinkerServerController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * http网络请求 分发
 * 解析由 http请求回来的字符串
 *
 */
public class HttpUtil {

    /**
     * Blocks the calling thread for the whole request; cb must match type, because it is cast
     * without a check and a mismatch surfaces as onError.
     */
    public static void requestAndDispatch(int type, String url, FailureCallback cb, LinkerServerController controller, LinkerServerController.LinkerListener listener){
        Logger.log("Yf_HttpUtil" , "http path:" + url);
        try {
            URL httpUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setRequestMethod("GET");
            // Both limits are 3000 ms, so a stalled connect or read ends in a timeout exception
            // and reaches onError.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            int responseCode = conn.getResponseCode();
            Logger.log("Yf_HttpUtil" , "ResponseCode:" + responseCode);
            // Only 200 counts as success; for example, 204 or 404 reaches onFailed with that code,
            // and the body is not read.
            if(responseCode == HttpURLConnection.HTTP_OK){
                InputStream inputStream = conn.getInputStream();
                String response = readStream(inputStream);
                JSONObject jsonObject = new JSONObject(response);
                // Only these two codes are handled; any other type on a 200 response calls no
                // callback.
                switch (type){
                    case TYPE_GET_TOKEN:
                        ((StringCallback)cb).onSuccess(jsonObject.getString("uid"));
                        break;
                    case TYPE_QUERY_LINK:
                        // The raw body goes to the listener before parsing, so the listener sees
                        // it even when is_open or members is missing.
                        listener.onGetStreamerInfo(response);
                        int status = 0;
                        QueryLinkCallback callback = (QueryLinkCallback)cb;
                        // A missing or non-integer is_open reports not open, with a null list.
                        try{
                            status = jsonObject.getInt("is_open");
                            try{
                                // If members is absent or any entry lacks rtmp, the partial list
                                // is dropped and onSuccess gets the is_open result with null
                                // members.
                                JSONArray jsonArray = jsonObject.getJSONArray("members");
                                List<LinkerMember> linkerMemberList = new ArrayList<>();
                                for(int i = 0 ; i<jsonArray.length(); i++){
                                    JSONObject member = jsonArray.getJSONObject(i);
                                    String streamUrl = member.getString("rtmp");
                                    linkerMemberList.add(new LinkerMember(streamUrl));
                                }
                                // Example: {"is_open":1,"members":[{"rtmp":"x"}]} gives
                                // onSuccess(true, one member with stream url x); is_open 0 would
                                // give false instead.
                                callback.onSuccess(status == 1 , linkerMemberList);
                            }catch (JSONException e){
                                e.printStackTrace();
                                callback.onSuccess(status == 1 , null);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            callback.onSuccess(false , null);
                        }
                        break;
                }
            }else{
                cb.onFailed(responseCode);
            }
        } catch (Exception e) {
            cb.onError(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns null if reading fails. The stream is closed either way.
     */
    public static String readStream(InputStream inStream) {
        // Reads the body in 1 KB chunks, so the whole body is buffered in memory before it is
        // decoded.
        String result = null;
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            inStream.close();
            // The bytes are first decoded with the platform default charset only to look for a
            // gb2312 declaration; they are then decoded again with gb2312 or, otherwise, UTF-8.
            String tempString = new String(outStream.toByteArray());
            Logger.log("Yf_HttpUtil" , "temptext: " + tempString);
            if(tempString.contains("charset=gb2312")){
                result = new String(outStream.toByteArray() , "gb2312");
            }else{
                result = new String(outStream.toByteArray() , "utf-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inStream.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Type codes that select the parse branch in requestAndDispatch.
     */
    public static final int TYPE_GET_TOKEN = 0;
    public static final int TYPE_QUERY_LINK = 2;
}

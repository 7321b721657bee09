/*
 * Polls a remote configuration service for encoder settings tied to one stream and one device, and
 * reports the results to a ConfigListener. setStream builds a query URL from the stream path, its
 * host and a device id made of IMEI and Wi-Fi MAC, then starts queryTask on mainHandler. Each run
 * reschedules itself and sends the HTTP GET on the executor. parseResponse fills the shared
 * EncoderConfig and stores the server's interval and timestamp for the next poll, and every
 * listener call goes through postEvent and ConfigHandler on the thread that built this object.
 * stopQuery cancels pending runs and messages and resets the counters, so a later setStream starts
 * again from timestamp 0.
 */
package com.dravilix.encoder.config;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.encoder.entity.EncoderConfig;
import com.dravilix.encoder.utils.Log;
import com.dravilix.encoder.utils.HttpClient;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigQuery {

    private final String tag = "Yfe_Config";

    private final Context context;

    private final String baseUrl = "http://cfg.push.example:8500/";

    private final String queryBaseUrl = baseUrl + "query?";
    /**
     * Built by setStream; from the second run of queryTask on, only its trailing timestamp value
     * is rewritten.
     */
    private String queryUrl;

    private final String prefName = "YfConfig";

    /**
     * Computed once in the constructor as the IMEI and the MAC address joined by an underscore.
     */
    private final String deviceId;

    private ConfigListener listener;

    /**
     * Delay between polls in seconds; starts at 30 and is replaced by each response's next_tm, so
     * a next_tm of 15 gives a 15000 ms postDelayed.
     */
    private int queryIntervalSec = 30;

    /**
     * Server timestamp from the last parsed response, sent back in the next query; zero until the
     * first response and again after stopQuery.
     */
    private long timestamp;

    /**
     * Created with the no-argument Handler constructor, so queryTask runs on the Looper of the
     * thread that built this object, and that thread needs a Looper.
     */
    private Handler mainHandler;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The URL passed to setStream with any query string removed; sent as the stream parameter.
     */
    private String stream = "";

    /**
     * Host part of the stream URL, or empty when extractHost finds none.
     */
    String clientId;

    /**
     * Counts runs of queryTask since the last stopQuery; the first run sends queryUrl as built,
     * and later runs refresh its timestamp.
     */
    private int queryCount = 0;

    private String streamUrl;

    private final int timeoutMs = 2 * 1000;

    /**
     * The next run is posted before any work is done, so polling continues at the current interval
     * even when a request fails or never returns. The interval used is the one known at that
     * moment, so a new next_tm takes effect one poll later: with 30 pending and a response saying
     * 10, the next run still fires after 30 s and only schedules its successor after 10 s.
     */
    private Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            querying = true;
            mainHandler.postDelayed(queryTask, queryIntervalSec * 1000);
            queryCount++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (queryCount > 1) {
                        // Replaces everything after the last '=' (the timestamp parameter, which
                        // setStream puts last) with the latest server timestamp, so
                        // ...&timestamp=0 becomes ...&timestamp=42 once a response carried 42.
                        queryUrl = queryUrl.substring(0, queryUrl.lastIndexOf("=") + 1) + timestamp;
                    }
                    HttpClient.get(queryUrl, queryCallback);
                }
            });
        }
    };
    /**
     * True from the first queryTask run until stopQuery; only successful responses check it, so a
     * body that arrives after stopQuery is not parsed.
     */
    private boolean querying;

    /**
     * Called on the thread that owns ConfigHandler. onSuccess gets the same EncoderConfig instance
     * every time, plus the next poll interval in seconds. onFailed gets (HTTP status, -1) for a
     * non-success reply, (-1, -1) for a transport error, (-1, 0) for unreadable JSON or a missing
     * body, and (2, interval) when the server answers result 2.
     */
    public interface ConfigListener {

        void onLocal(EncoderConfig config);

        void onSuccess(EncoderConfig config, int nextQuerySec);

        void onFailed(int reason, int extra);
    }


    /**
     * Runs on whatever thread HttpClient calls back on; results reach the listener only through
     * postEvent.
     */
    private HttpClient.HttpCallback queryCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(String json) {
            Log.d(tag, "onSuccess: " + json);
            if(querying) {
                parseResponse(json);
            }
        }

        @Override
        public void onFailed(int status) {
            Log.d(tag, "onFailed: " + status);
            postEvent(ConfigHandler.ON_FAILED, status, -1, null);
        }

        @Override
        public void onError(Exception e) {
            Log.d(tag, "onError");
            postEvent(ConfigHandler.ON_FAILED, -1, -1, null);
        }
    };

    EncoderConfig config = new EncoderConfig();

    /**
     * The field initializer also builds this Handler on the constructing thread, so listener calls
     * arrive on that thread.
     */
    private ConfigHandler handler = new ConfigHandler();

    private class ConfigHandler extends Handler {

        public static final int ON_SUCCESS = 0;

        public static final int ON_FAILED = 1;

        public static final int ON_LOCAL = 2;

        @Override
        public void handleMessage(Message msg) {
            // With a null listener the message is dropped, and nothing is kept for later.
            if (listener != null) {
                switch (msg.what) {
                    case ON_SUCCESS:
                        // arg2 carries queryIntervalSec as posted by parseResponse.
                        listener.onSuccess(config, msg.arg2);
                        break;
                    case ON_FAILED:
                        listener.onFailed(msg.arg1, msg.arg2);
                        break;
                    case ON_LOCAL:
                        listener.onLocal(config);
                        break;
                }
            }
        }
    }

    /**
     * Queues an event for ConfigHandler instead of calling the listener directly, which moves
     * delivery off the network thread.
     */
    private void postEvent(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }
    }

    //config key
    private final String keyStreamName = "KEY_STREAM_NAME";


    //response key
    private final String keyHardwareEncode = "HARDWARE_ENCODE";

    private final String keyEnableUdp = "ENABLE_UDP";

    private final String keyEnableHttpDns = "ENABLE_HTTPDNS";

    private final String keyCodeRate = "CODE_RATE";

    private final String keyFrameRate = "FRAME_RATE";

    private final String keyApply = "APPLY";

    //缓冲区设置

    private final String keyStableCachePercent = "STABLE_CACHE_PERCENT";

    private final String keyUnstableTime = "UNSTABLE_TIME";

    private final String keyIncreaseBitrate = "INCREASE_BITRATE";

    private final String keyDecreaseBitratePercent = "DECREASE_BITRATE_PERCENT";

    /**
     * Must run on a thread with a Looper, because both handlers bind to it; the device id is read
     * here, once.
     */
    public ConfigQuery(Context context, ConfigListener listener) {
        this.context = context;
        deviceId = buildDeviceId(context);
        this.listener = listener;
        mainHandler = new Handler();
    }


    /**
     * Removing first keeps a repeated setStream from running two polling chains side by side; the
     * new chain's first run is immediate.
     */
    private void startQuery() {
        mainHandler.removeCallbacks(queryTask);
        mainHandler.postDelayed(queryTask, 0);
    }

    private void stopQueryTasks() {
        mainHandler.removeCallbacks(queryTask);
        // Also drops listener events that are queued but not yet delivered.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * A failed IMEI lookup, for example when the platform refuses access, leaves imei empty; a
     * null from getDeviceId or getMacAddress ends up as the text "null" in the formatted id.
     */
    private String buildDeviceId(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        Log.d(tag, "imei : " + imei);
        // Kept when no interface named wlan0 reports a hardware address.
        String macAddr = "02:00:00:00:00:00";
        // On Android M and later the MAC is read from the network interfaces instead of from
        // WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    byte[] mac = networkInterface.getHardwareAddress();
                    if (mac == null || mac.length == 0) {
                        continue;
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // %02X on a byte prints its unsigned value, so -1 becomes FF; the trailing
                        // colon is cut after the loop, giving the form AA:BB:CC:DD:EE:FF.
                        buf.append(String.format("%02X:", aMac));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    // Every interface is formatted, but only wlan0's address is kept.
                    if (networkInterface.getName().equals("wlan0")) {
                        macAddr = buf.toString();
                        Log.d("---mac", "interfaceName=" + networkInterface.getName() + ", mac=" + macAddr);
                    }

                }
            } catch (SocketException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            try {
                WifiManager wifiManager = (WifiManager)
                        context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macAddr = wifiInfo.getMacAddress();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        Log.d(tag, "macAddress : " + macAddr);
        return String.format("%s_%s", imei, macAddr);
    }


    public void setStream(String streamUrl) {
        // Null or empty input is ignored and does not start polling.
        if (TextUtils.isEmpty(streamUrl)) return;

        this.streamUrl = streamUrl;
        stream = streamUrl;
        if (stream.contains("?")) {
            int index = stream.indexOf("?");
            stream = stream.substring(0, index);
        }
        Log.d(tag, "mStream:" + stream);
        clientId = extractHost(streamUrl);
        Log.d(tag, "mClient:" + clientId);
        // The timestamp parameter must stay last, because queryTask rewrites whatever follows the
        // final '='.
        queryUrl = String.format("%sstream=%s&client=%s&id=%s&timestamp=%s", queryBaseUrl, stream, clientId, deviceId, timestamp);
        startQuery();
    }

    private String extractHost(String streamUrl) {
        String host = "";
        if (streamUrl != null && !streamUrl.trim().equals("")) {
            String regex = "(?<=://)[a-zA-Z\\.\\-0-9]+(?=/)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(streamUrl);
            if (matcher.find()) {
                host = matcher.group();
            }
        }
        return host;
    }

    /**
     * Resetting timestamp and queryCount makes the next setStream send timestamp 0 and treat its
     * first run as the first again.
     */
    public void stopQuery() {
        Log.d(tag, "stopQueryConfig");
        querying = false;
        stopQueryTasks();
        timestamp = 0;
        queryCount = 0;
        Log.d(tag, "mQueryCount-->" + queryCount);
    }

    /**
     * Runs on the executor thread. If the top level cannot be read, result stays 0 and only
     * ON_FAILED is posted.
     */
    private void parseResponse(String json) {
        int result = 0;
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
            result = jo.getInt("result");
            // Affects the run after the one queryTask has already scheduled.
            queryIntervalSec = jo.getInt("next_tm");
            timestamp = jo.getLong("timestamp");
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            postEvent(ConfigHandler.ON_FAILED, -1, 0, null);
        }
        // Result 1 carries a body, and values other than 1, 2 and 304 post no event at all. Keys
        // missing from the body leave the matching fields of config as earlier responses set them,
        // because the same object is reused.
        if (result == 1) {
            JSONObject joBody = null;
            try {
                joBody = jo.getJSONObject("body");
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                postEvent(ConfigHandler.ON_FAILED, -1, 0, null);
                return;
            }
            try {
                // Each flag is true only for the value 1; any other number sets it false.
                config.setHardwareEncode(joBody.getInt("code") == 1);
            } catch (JSONException e) {
                Log.w(tag, "no value of code");
            }
            try {
                config.setUdpEnabled(joBody.getInt("udp") == 1);
            } catch (JSONException e) {
                Log.w(tag, "no value of udp");

            }
            try {
                config.setHttpDnsEnabled(joBody.getInt("httpdns") == 1);
            } catch (JSONException e) {
                Log.w(tag, "no value of httpdns");

            }
            try {
                config.setBitrate(joBody.getInt("code_rate"));
            } catch (JSONException e) {
                Log.w(tag, "no value of code_rate");

            }
            try {
                config.setFps(joBody.getInt("frame_rate"));
            } catch (JSONException e) {
                Log.w(tag, "no value of frame_rate");

            }
            try {
                config.setForceStop(joBody.getInt("apply") == 1);
            } catch (JSONException e) {
                Log.w(tag, "no value of apply");

            }
            // adaptive_bitrate is optional; without it config keeps its previous window.
            JSONObject joWindow = null;
            try {
                joWindow = joBody.getJSONObject("adaptive_bitrate");
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
            if (joWindow != null) {
                // A fresh Range is made for each response, so a range key missing here is not
                // carried over from the last window.
                EncoderConfig.Range window = config.new Range();
                try {
                    window.setStableCachePercent(joWindow.getInt("stable_cache_percent"));
                } catch (JSONException e) {
                    Log.w(tag, "no value of stable_cache_percent");

                }
                try {
                    window.setUnstableTimeSec(joWindow.getInt("unstable_time"));
                } catch (JSONException e) {
                    Log.w(tag, "no value of unstable_time");

                }
                try {
                    window.setIncreaseBitrate(joWindow.getInt("increase_bitrate"));
                } catch (JSONException e) {
                    Log.w(tag, "no value of increase_bitrate");

                }
                try {
                    window.setDecreasePercent(joWindow.getInt("decrease_bitrate_percent"));
                } catch (JSONException e) {
                    Log.w(tag, "no value of decrease_bitrate_percent");

                }
                config.setWindow(window);
            }
            if (listener != null) {
                Log.d(tag, "mQueryCount--->" + queryCount);
                Log.d(tag, "postEvent ON_SUCCESS");
                // arg1 is 1 in this branch, and arg2 is the interval the listener receives as
                // nextQuerySec.
                postEvent(ConfigHandler.ON_SUCCESS, result, queryIntervalSec, null);
            }
        } else if (result == 2) {
            Log.d(tag, "query config: " + result);
            // Result 2 is reported as a failure that carries the server's interval.
            postEvent(ConfigHandler.ON_FAILED, result, queryIntervalSec, null);
        } else if (result == 304) {
            //数据不更新，表示相对上次请求结果配置参数不变更
            Log.d(tag, "Config is not updated!");
        }
    }

}

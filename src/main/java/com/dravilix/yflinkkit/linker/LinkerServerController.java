/*
 * Keeps one TCP connection to the link server for the linking side and exchanges typed JSON frames
 * over it. Public methods queue work on a write thread, whose handler first makes sure the socket
 * is connected and then writes one frame, while a read thread loops over incoming frames and hands
 * them to the LinkerListener. Each frame is a type byte followed by a length-prefixed modified
 * UTF-8 string, and a heartbeat is a type byte with an empty string. Both threads share the
 * connection flags and stream fields, and a failure on either thread is handled on the write
 * thread, which releases the socket, reconnects and resends the unsent frame. destroy queues the
 * final teardown so it runs after writes already queued.
 */
package com.dravilix.yflinkkit.linker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.yflinkkit.YfLinkerKit.LinkerCallBack;
import com.dravilix.yflinkkit.bean.LinkerInfo;
import com.dravilix.yflinkkit.bean.LinkerMember;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;
import com.dravilix.yflinkkit.network.HttpUtil;
import com.dravilix.yflinkkit.network.Logger;
import com.dravilix.yflinkkit.thread.PriorityThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class LinkerServerController {
    /**
     * Receives decoded frames on the read thread, and startQuery also hands it to HttpUtil.
     */
    private LinkerListener listener;
    /**
     * Request type and URL of the last startQuery call; queryLink repeats that request after a
     * heartbeat fails.
     */
    private int queryType;
    private String queryUrl;
    private QueryLinkCallback queryCallback;
    /**
     * Set only by startQuery; queryLink calls its onStreamerQuit when the HTTP check reports no
     * link.
     */
    private LinkerCallBack linkerCallback;
    /**
     * Reads and writes run on separate looper threads, so a read that blocks waiting for the next
     * frame never holds up sends, heartbeats or reconnects.
     */
    private final HandlerThread readThread;
    private final Handler readHandler;
    private final HandlerThread writeThread;
    private final Handler writeHandler;
    /**
     * Replaced by a fresh Socket after each failed connect and at the start of each reconnect, and
     * set to null by release.
     */
    private Socket socket;
    /**
     * Type bytes written ahead of each payload; the read loop dispatches incoming frames by the
     * same values.
     */
    private final int msgRequestLink = 3;
    private final int msgNotifyLink = 4;
    private final int msgHeartBeat = 5;
    private final int msgStopLink = 4;
    private final int msgCommon = 6;
    private InputStream inputStream;
    private OutputStream outputStream = null;
    private DataOutputStream dataOutput;
    private DataInputStream dataInput;
    private final String logTag = "Yf_LinkerServerController";
    private String notifyJson;
    /**
     * The last frame given to sendMessage that was not yet flushed; a partial release keeps it so
     * a successful reconnect writes it again, while release(true) drops it.
     */
    private LinkerInfo pendingMessage;
    /**
     * Set by release and destroy; it ends the read loop and makes connectSocket skip connecting,
     * and only reconnect sets it back to false.
     */
    private boolean stopped;
    /**
     * True while the read loop runs, so a second start message does not start another loop.
     */
    private boolean readStarted;
    private boolean reconnecting;
    /**
     * Seconds between heartbeats; heartBeatTask multiplies it by 1000, so 30 gives a 30000 ms
     * delay.
     */
    public int heartBeatInterval = 30;
    /**
     * Set after a connect and cleared on failure or release; the read loop runs only while it is
     * true and reconnect only while it is false.
     */
    private boolean connected;
    /**
     * Takes the argument of each release call, so true marks the final teardown that blocks
     * reconnects, and a later release(false) would set it back to false.
     */
    private boolean released;
    /**
     * Called on the read thread, once per received frame: type 3 goes to onRequestLinkResponse and
     * type 4 to onReceiveType4Msg.
     */
    public interface LinkerListener{
        void onRequestLinkResponse(String responseJson);
        void onReceiveType4Msg(String responseJson);
        void onGetStreamerInfo(String responseJson);
    }

    /**
     * Starts both handler threads and creates an unconnected socket; nothing connects until the
     * first message reaches the write thread.
     */
    public LinkerServerController(LinkerListener listener) {
        this.listener = listener;

        readThread = new PriorityThread("LinkerServerController:ReadHandler", Process.THREAD_PRIORITY_AUDIO);
        readThread.start();
        readHandler = new Handler(readThread.getLooper(), readCallback);

        writeThread = new PriorityThread("LinkerServerController:WriteHandler", Process.THREAD_PRIORITY_AUDIO);
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper(), writeCallback);
        socket = new Socket();
    }

    /**
     * Only queues the JSON; the write thread connects if needed and sends it as a type 3 frame.
     */
    public void requestLink(String requestLinkJson){
        writeHandler.obtainMessage(msgRequestLink,requestLinkJson).sendToTarget();
    }


    /**
     * Every message, heartbeats included, first goes through connectSocket, so the socket is
     * connected and the read loop started before the switch writes. When stopped is set,
     * connectSocket returns at once, and sendMessage then only records the frame as pending if no
     * stream is open.
     */
    private Handler.Callback writeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            connectSocket();
            switch (msg.what) {
                case msgRequestLink:
                    sendMessage(msgRequestLink, (String) msg.obj);
                    break;
                case msgNotifyLink:
                    sendMessage(msgNotifyLink, (String) msg.obj);
                    break;
                case msgHeartBeat:
                    sendHeartBeat(msgHeartBeat);
                    break;
                case msgCommon:
                    sendMessage(msgCommon,(String)msg.obj);
                    break;
                // final release request
                case 333:
                    release(true);
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    /**
     * Connects only when not stopped and the socket is unconnected or has a shut-down side, then
     * asks the read thread to start its loop. On any exception it waits a second and tries again
     * with a new socket, each attempt bounded by a 5000 ms timeout, until one succeeds or stopped
     * is found set; meanwhile the write thread handles nothing else.
     */
    private void connectSocket() {
        while (true) {
            try {
                if (!stopped) {
                    if (!socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()){
                        Logger.debug(logTag, "connect");
                        socket.connect(new InetSocketAddress("linkserver.example", 8301), 5000);
                        Logger.debug(logTag, "connected");
                        connected = true;
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        dataInput = new DataInputStream(inputStream);
                        dataOutput = new DataOutputStream(outputStream);
                        Logger.debug(logTag, "---socket :" + socket.hashCode());
                        Logger.debug(logTag, "---mDataOutputStream :" + dataOutput.hashCode());
                    }
                    if (!readStarted) {
                            // 10086 starts the read loop
                            readHandler.sendEmptyMessage(10086);
                    }
                }
                break;
            } catch (Exception e) {
                connected = false;
                // A failed connect closes the socket and a connected one can't connect again, so
                // the retry takes a new one.
                socket = new Socket();
                SystemClock.sleep(1000);
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Writes the type byte and a zero length, which the reader decodes as an empty string, so a
     * heartbeat is three bytes. On failure, including a null stream, it drops everything queued on
     * both threads and asks the server over HTTP before deciding whether to reconnect.
     */
    private void sendHeartBeat(int dataType) {
        Logger.debug(logTag, "sendHeartBeat start " + dataOutput);
        try {
            dataOutput.writeByte(dataType);
            dataOutput.writeShort(0);
            dataOutput.flush();
            Logger.debug(logTag, "sendHeartBeat end");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Logger.error(logTag, "sendHeartBeat fail! " );
            connected = false;
            writeHandler.removeCallbacksAndMessages(null);
            readHandler.removeCallbacksAndMessages(null);
            queryLink();
        }
    }
    /**
     * Asks over HTTP whether the link is alive. If it is not linked, everything stops and the
     * callback is told the streamer quit. If it is still linked, the socket is torn down and
     * rebuilt. It uses the request type and URL stored by the last startQuery call.
     */
    private void queryLink(){
        startQuery(this.queryType, this.queryUrl, new QueryLinkCallback() {
            @Override
            public void onSuccess(boolean linked, List<LinkerMember> members) {
                // stopped keeps connectSocket from connecting again and ends the read loop.
                if (!linked) {
                    Logger.debug(logTag, "zb disconnect!");
                    stopped = true;
                    linkerCallback.onStreamerQuit();
                } else {
                    // Nothing is rebuilt after destroy; release(false) closes the old streams and
                    // clears connected, which reconnect's guard requires.
                    if (!released) {
                        release(false);
                        Logger.debug(logTag, "send heartbeat fail! try reconnect!");
                        reconnect(true);
                    }
                }
            }

            // A failed query can't tell that the link ended, so the connection is rebuilt as for a
            // live link.
            @Override
            public void onFailed(int responseCode) {
                onSuccess(true, null);
            }

            @Override
            public void onError(Exception e) {
                onSuccess(true, null);
            }
        }, this, linkerCallback);
    }
    /**
     * Runs only while disconnected, not already reconnecting and not finally released. A failed
     * attempt sleeps a second and clears the reconnecting flag so the guard admits the retry. The
     * retry is queued at the front of the write thread's queue, so failures add no stack frames.
     */
    private void reconnect(boolean forceSendHeartBeat) {
        Logger.debug(logTag, "mFinalRelease: " +released);
        if (!connected && !reconnecting &&!released) {
            reconnecting = true;
            Logger.debug(logTag, "linker disconnect! retry!sendHeartBeat:"+forceSendHeartBeat);
            try {
                socket = new Socket();
                // Clears the stop set by release so the read loop and later connectSocket calls
                // run again.
                stopped = false;
                Logger.debug(logTag, "tryToReconnect");
                if (!connected || !socket.isConnected()){
                    Logger.debug(logTag, "connect start " + "isConnected: "+socket.isConnected());
                    socket.connect(new InetSocketAddress("linkserver.example", 8301), 5000);
                    Logger.debug(logTag, "connect end " + "isConnected: "+ socket.isConnected());
                    connected = true;
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    dataInput = new DataInputStream(inputStream);
                    dataOutput = new DataOutputStream(outputStream);
                    Logger.debug(logTag, "---socket :" + socket.hashCode());
                    Logger.debug(logTag, "---mDataOutputStream :" + dataOutput.hashCode());
                }
                // An old read loop still blocked on the closed stream keeps readStarted true; when
                // its read fails it finds the new stream and only restarts reading.
                if (!readStarted) {
                    readHandler.sendEmptyMessage(10086);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                SystemClock.sleep(1000);
                reconnecting = false;
                writeHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        reconnect(forceSendHeartBeat);
                    }
                });
                return;
            }
            // Cleared before the heartbeat restart and resend, because a failing resend calls
            // reconnect again and the guard would otherwise reject it.
            reconnecting = false;
            if (forceSendHeartBeat){
                startHeartBeat(heartBeatInterval);
            }
            if (pendingMessage != null) {
                sendMessage(pendingMessage.getType(), pendingMessage.getMessage());
            }
        }
    }

    /**
     * Records the frame as pending before writing and clears it only after the flush, so a frame
     * that fails, or finds no open stream, is written again by the next successful reconnect.
     * writeUTF writes a two-byte length and then the modified UTF-8 bytes, so "{}" sent as type 6
     * becomes five bytes: 06, 00 02 and the two characters; the encoded string may not exceed
     * 65535 bytes.
     */
    private void sendMessage(int dataType, String messageJson) {
        Logger.debug(logTag, "sendCommonMessage start");
        pendingMessage = new LinkerInfo(dataType, messageJson);
        try {
            Logger.debug(logTag, "mDataOutputStream " + dataOutput + " json: "+messageJson);
            if (dataOutput != null) {
                dataOutput.writeByte(dataType);
                dataOutput.writeUTF(messageJson);
                dataOutput.flush();
                Logger.debug(logTag, "sendCommonMessage end");
                pendingMessage = null;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // Skipped after destroy so the final release is not undone; release(false) clears
            // connected, which reconnect's guard requires.
            if (!released) {
                release(false);
                Logger.debug(logTag, "sendCommonMessage fail! try reconnect!");
                reconnect(true);
            }
        }
    }

    /**
     * The whole read loop runs inside one message, so the read thread handles nothing else until
     * the loop ends.
     */
    Handler.Callback readCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 10086:
                    if (!readStarted){
                        readServerResponse();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Blocks for each frame, passes types 3 and 4 to the listener and ignores others, then sleeps
     * a second, so at most one frame per second is handled. It ends when stopped is set, connected
     * clears, or a read throws, for example when release closes the stream under it.
     */
    private void readServerResponse(){
        readStarted = true;
        while (!stopped &&connected){
            // The stream this frame is read from; the write thread may replace it meanwhile.
            final DataInputStream readInput = dataInput;
            try {
                Logger.debug(logTag, "startReadServerResponse start");
                byte dataType = readInput.readByte();
                Logger.debug(logTag, "DATA_TYPE: "+dataType);
                String responseJson = readInput.readUTF();
                Logger.debug(logTag, "json: "+responseJson);
                switch (dataType) {
                    case msgRequestLink:
                        listener.onRequestLinkResponse(responseJson);
                        break;
                    case msgNotifyLink:
                        listener.onReceiveType4Msg(responseJson);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                readStarted = false;
                // The teardown and reconnect run on the write thread, after any send or reconnect
                // there. If that already replaced the failed stream, only a read of the new one
                // starts.
                writeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dataInput != readInput) {
                            if (connected) {
                                readHandler.sendEmptyMessage(10086);
                            }
                        } else if (!released) {
                            connected = false;
                            release(false);
                            Logger.debug(logTag,"startReadServerResponse fail! try reconnect!");
                            reconnect(true);
                        }
                    }
                });
                break;
            }
                Logger.debug(logTag, "startReadServerResponse end");
                SystemClock.sleep(1000);
        }
        // Also when a release ended the loop, so the next connect starts a read again.
        readStarted = false;
    }

    /**
     * Sets both flags at once so queued messages skip connecting and no reconnect starts, then
     * queues release(true) behind the messages already on the write thread.
     */
    public void destroy() {
        stopped = true;
        released = true;
        writeHandler.obtainMessage(333,"").sendToTarget();
    }

    /**
     * Clearing both queues also cancels the heartbeat chain and any queued sends; the streams and
     * socket are then closed and set to null even if a close throws. With false, pendingMessage
     * survives for reconnect to resend.
     */
    public void release(boolean resetWhole) {
        Logger.debug(logTag, "release");
        released = resetWhole;
        stopped = true;
        connected = false;
        writeHandler.removeCallbacks(heartBeatTask);
        writeHandler.removeCallbacksAndMessages(null);
        readHandler.removeCallbacksAndMessages(null);
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (dataOutput != null) {
                dataOutput.close();
            }
            if (dataInput != null) {
                dataInput.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        outputStream = null;
        inputStream = null;
        dataOutput = null;
        dataInput = null;
        socket = null;
        if (resetWhole){
            pendingMessage = null;
        }
    }
    /**
     * Queues the JSON as a type 4 frame.
     */
    public void notifyLinkToStreamer(String json){
        Logger.debug(logTag, "notifyLinkToStreamer json: "+json);
        notifyJson = json;
        writeHandler.obtainMessage(msgNotifyLink,json).sendToTarget();
    }

    /**
     * Runs on the write thread, queues one heartbeat and reposts itself, so heartbeats repeat
     * until release clears the write queue; each one still goes through connectSocket.
     */
    private Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug(logTag, "sendHeartBeatMessage");
            writeHandler.obtainMessage(msgHeartBeat,"").sendToTarget();
            writeHandler.postDelayed(heartBeatTask,heartBeatInterval*1000);
        }
    };

    /**
     * Removing the task first keeps a single chain; the first heartbeat goes out at once and the
     * rest every interval seconds.
     */
    public void startHeartBeat(int interval) {
        Logger.debug(logTag, "sendHeartBeat " + interval);
        heartBeatInterval = interval;
        writeHandler.removeCallbacks(heartBeatTask);
        writeHandler.post(heartBeatTask);
    }
    /**
     * Stores the type, URL and callbacks so queryLink can repeat the request, then hands the
     * request and this controller's listener to HttpUtil.
     */
    public void startQuery(int requestType, String url,QueryLinkCallback callback ,LinkerServerController linkController, LinkerCallBack linkerCallBack) {
        this.queryType = requestType;
        this.queryUrl = url;
        this.queryCallback = callback;
        this.linkerCallback = linkerCallBack;
        HttpUtil.requestAndDispatch(requestType,url,callback,linkController,listener);
    }

    /**
     * Uses the same type byte as notifyLinkToStreamer, so the server receives a type 4 frame.
     */
    public void sendStopLinkMsg(String json) {
        Logger.debug(logTag, "sendStopLinkMsgToHost: "+json);
        writeHandler.obtainMessage(msgNotifyLink,json).sendToTarget();
    }


}

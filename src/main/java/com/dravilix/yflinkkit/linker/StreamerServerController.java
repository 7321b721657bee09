/*
 * Keeps the streaming side's TCP connection to the link server and exchanges frames made of a type
 * byte and a length-prefixed modified UTF-8 string. Public methods queue typed messages on a write
 * thread that connects on demand before each write, while a read thread loops over incoming frames
 * and passes types 1, 3 and 4 to the StreamerListener. A failure on either thread is handled on
 * the write thread, which releases the socket, reconnects, restarts heartbeats and resends the
 * unsent frame. requestRelease queues a final release that also drops both handlers, after which
 * heartbeats, sendStopLinkMsg and requestRelease do nothing.
 */
package com.dravilix.yflinkkit.linker;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dravilix.yflinkkit.bean.LinkerInfo;
import com.dravilix.yflinkkit.network.Logger;
import com.dravilix.yflinkkit.thread.PriorityThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class StreamerServerController {
    private StreamerListener listener;
    private final HandlerThread readThread;
    /**
     * Not final because release(true) sets both handlers to null; code that can run after the
     * final release checks them first.
     */
    private Handler readHandler;
    private final HandlerThread writeThread;
    private Handler writeHandler;
    private Socket socket;
    /**
     * Seconds between heartbeats, zero until startHeartBeat is called; reconnect reuses the last
     * value.
     */
    private int heartBeatInterval;
    private final String logTag = "Yf_StreamerServerController";
    private final int msgCommon = 6;
    /**
     * The last frame given to sendMessage that was not yet flushed; a partial release keeps it for
     * reconnect to resend, release(true) drops it.
     */
    private LinkerInfo pendingMessage;
    private boolean stopped;
    private boolean connected;
    /**
     * True while the read loop runs; release also clears it.
     */
    private boolean reading;
    private boolean reconnecting;
    private boolean released;
    /**
     * Checked each time heartBeatTask runs; clearing it ends the chain after that run, and
     * startHeartBeat, which reconnect calls, sets it again.
     */
    boolean heartBeatEnabled;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private DataOutputStream dataOutput = null;
    private DataInputStream dataInput = null;
    /**
     * Starts both handler threads and creates an unconnected socket; connecting waits for the
     * first message on the write thread.
     */
    public StreamerServerController(StreamerListener listener) {
        this.listener = listener;
        readThread = new PriorityThread("StreamerServerController:ReadHandler", Process.THREAD_PRIORITY_AUDIO);
        readThread.start();
        readHandler = new Handler(readThread.getLooper(), readCallback);
        writeThread = new PriorityThread("StreamerServerController:WriteHandler", Process.THREAD_PRIORITY_AUDIO);
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper(), writeCallback);
        socket = new Socket();
    }

    /**
     * Called on the read thread, once per received frame of type 1, 3 or 4.
     */
    public interface StreamerListener{
        void onEnableLinkResponse(String responseJson);
        void onReceiveLinkRequest(String requestJson);
        void onReceiveType4Msg(String responseJson);

    }
    /**
     * enableLink, requestLink, sendNewRtmp and sendCommonMessage only queue their JSON as frames
     * of type 1, 3, 4 and 6.
     */
    public void enableLink(String enableJson){
        writeHandler.obtainMessage(1,enableJson).sendToTarget();
    }

    public void requestLink(String requestLink) {
        writeHandler.obtainMessage(3,requestLink).sendToTarget();
    }

    public void sendNewRtmp(String newRtmpJson) {
        Logger.debug(logTag, "sendNewRtmpToLinker: "+newRtmpJson);
        writeHandler.obtainMessage(4,newRtmpJson).sendToTarget();
    }

    public void sendCommonMessage(String messageJson) {
        writeHandler.obtainMessage(msgCommon,messageJson).sendToTarget();
    }


    /**
     * Every message first goes through connectSocket, so the socket is connected and the read loop
     * started before the switch writes; type 5 sends a heartbeat.
     */
    private Handler.Callback writeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            connectSocket();
            switch (msg.what) {
                case 0:
                    sendMessage(0, (String) msg.obj);
                    break;
                case 1:
                    sendMessage(1, (String) msg.obj);
                    break;
                case 3:
                    sendMessage(3, (String) msg.obj);
                    break;
                case 4:
                    sendMessage(4, (String) msg.obj);
                    break;
                case 5:
                    sendHeartBeat(5);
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
     * Connects only when not stopped and the socket is unconnected or has a shut-down side, with a
     * 10 second timeout, then asks the read thread to start its loop. After a failure it takes a
     * new socket, waits a second and retries, giving up once released is set or stopped is found
     * set.
     */
    private void connectSocket() {
        while (true) {
            try {
                if (!stopped) {
                    Logger.debug(logTag, "initSocket");
                    if (!socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown()){
                        socket.connect(new InetSocketAddress("linkserver.example", 8301), 10 * 1000);
                        Logger.debug(logTag, "socket isClosed: " + socket.isClosed());
                        connected = true;
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                        dataOutput = new DataOutputStream(outputStream);
                        dataInput = new DataInputStream(inputStream);
                    }
                    if (!reading) {
                        // 10086 starts the read loop
                        readHandler.sendEmptyMessage(10086);
                    }
                }
                break;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                connected = false;
                // A failed connect closes the socket and a connected one can't connect again, so
                // the retry takes a new one.
                socket = new Socket();
                SystemClock.sleep(1000);
                if (!released) {
                    continue;
                }
                break;
            }
        }
    }



    /**
     * Records the frame as pending before writing and clears it only after the flush, so a frame
     * that fails, or finds no open stream, is resent by the next successful reconnect; the encoded
     * string may not exceed 65535 bytes.
     */
    private void sendMessage(int dataType, String messageJson) {
        Logger.debug(logTag, "sendCommonMessage start");
        pendingMessage = new LinkerInfo(dataType, messageJson);
        try {
            Logger.debug(logTag, String.format("%s %s %s", dataType, messageJson.length(), messageJson));
            if (dataOutput != null) {
                dataOutput.writeByte(dataType);
                dataOutput.writeUTF(messageJson);
                dataOutput.flush();
                pendingMessage = null;
                Logger.debug(logTag, "sendCommonMessage end");
            }
        } catch (Exception e) {
            connected = false;
            ThrowableExtension.printStackTrace(e);
            // Skipped after the final release so it is not undone and no reconnect starts.
            if (!released) {
                release(false);
                Logger.debug(logTag, "sendCommonMessage fail! try reconnect!");
                reconnect(true);
            }
        }
    }
    /**
     * The whole read loop runs inside one message, so the read thread handles nothing else until
     * it ends.
     */
    private Handler.Callback readCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 10086:
                    if (!reading) {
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
     * Blocks for each frame, dispatches types 1, 3 and 4 and ignores others, then sleeps a second.
     * A loop that ends because stopped or connected changed leaves reading as it is; release is
     * what clears it then.
     */
    private void readServerResponse(){
        reading = true;
        while (!stopped &&connected){
            // The stream this frame is read from; the write thread may replace it meanwhile.
            final DataInputStream readInput = dataInput;
            try {
                Logger.debug(logTag, "startReadServerResponse start");
                byte dataType = readInput.readByte();
                Logger.debug(logTag, "DATA_TYPE: "+ dataType);
                String responseJson = readInput.readUTF();
                Logger.debug(logTag, "json: "+responseJson);
                switch (dataType) {
                    case 1:
                        listener.onEnableLinkResponse(responseJson);
                        break;
                    case 3:
                        listener.onReceiveLinkRequest(responseJson);
                        break;
                    case 4:
                        listener.onReceiveType4Msg(responseJson);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                reading = false;
                ThrowableExtension.printStackTrace(e);
                // The teardown and reconnect run on the write thread, after any send or reconnect
                // there. If that already replaced the failed stream, only a read of the new one
                // starts.
                final Handler handler = writeHandler;
                // After the final release the handlers may be null, so the recovery is skipped.
                if (!released && handler != null) {
                    handler.post(new Runnable() {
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
                }
                break;
            }
            Logger.debug(logTag, "startReadServerResponse end");
            SystemClock.sleep(1000);
        }
    }

    /**
     * Runs only when disconnected, not already reconnecting and not finally released. Each failure
     * sleeps a second, clears reconnecting so the guard admits the retry, and queues the retry at
     * the front of the write thread's queue. On success it restarts heartbeats if asked and resends
     * pendingMessage.
     */
    private void reconnect(boolean sendHeartBeat) {
        Logger.debug(logTag, "mFinalRelease: " +released);
        if (!connected && !reconnecting &&!released) {
            reconnecting = true;
            Logger.debug(logTag, "zb disconnect! retry!sendHeartBeat:"+sendHeartBeat);
            try {
                socket = new Socket();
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
                // An old read loop still blocked on the closed stream keeps reading true; when it
                // fails it finds the new stream and only restarts reading.
                if (!reading) {
                    readHandler.sendEmptyMessage(10086);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                SystemClock.sleep(1000);
                reconnecting = false;
                writeHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        reconnect(sendHeartBeat);
                    }
                });
                return;
            }
            // Cleared before the heartbeat restart and resend, because a failing resend calls
            // reconnect again and the guard would otherwise reject it.
            reconnecting = false;
            if (sendHeartBeat) {
                startHeartBeat(heartBeatInterval);
            }
            if (pendingMessage != null) {
                sendMessage(pendingMessage.getType(), pendingMessage.getMessage());
            }
        }
    }
    /**
     * Three bytes: type 5 and a zero length, which the peer reads as an empty string. On failure,
     * including a null stream, it releases and reconnects at once, with no HTTP check.
     */
    private void sendHeartBeat(int dataType) {
        Logger.debug(logTag, "sendHeartBeatMessage start");
        try {
            dataOutput.writeByte(dataType);
            dataOutput.writeShort(0);
            dataOutput.flush();
            Logger.debug(logTag, "sendHeartBeatMessage end");
        }catch (Exception e){
            connected = false;
            ThrowableExtension.printStackTrace(e);
            if (!released) {
                release(false);
                Logger.debug(logTag, "sendHeartBeatMessage fail");
                reconnect(true);
            }
        }
    }

    /**
     * Clearing both queues also cancels queued heartbeats and sends. With true it is the final
     * release: the handlers become null and pendingMessage is dropped; with false both survive for
     * reconnect.
     */
    public void release(boolean resetWhole) {
        released = resetWhole;
        stopped = true;
        connected = false;
        reading = false;
        writeHandler.removeCallbacksAndMessages(null);
        readHandler.removeCallbacksAndMessages(null);
        // handlers are still needed for reconnecting unless this is the final release
        if (resetWhole) {
            writeHandler = null;
            readHandler = null;
        }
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
            outputStream = null;
            inputStream = null;
            dataOutput = null;
            dataInput = null;
            socket = null;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (resetWhole){
            pendingMessage = null;
        }
    }

    /**
     * Removing the task first keeps a single chain; the first heartbeat goes out at once and later
     * ones every interval seconds.
     */
    public void startHeartBeat(int interval) {
        Logger.debug(logTag, "sendHeartBeat " + interval);
        heartBeatInterval = interval;
        heartBeatEnabled = true;
        if (writeHandler != null) {
            writeHandler.removeCallbacks(heartBeatTask);
            writeHandler.post(heartBeatTask);
        }
    }
    /**
     * Only clears the flag; the next run of heartBeatTask does not repost, and a later reconnect
     * turns heartbeats back on.
     */
    public void stopHeartBeat() {
        heartBeatEnabled = false;
    }

    /**
     * Queues one heartbeat and reposts itself every heartBeatInterval seconds, for example 30000
     * ms for 30, while enabled and a handler exists.
     */
    private Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            Logger.debug(logTag, "sendHeartBeatMessage");
            if (heartBeatEnabled && writeHandler != null) {
                writeHandler.obtainMessage(5,"").sendToTarget();
                writeHandler.postDelayed(heartBeatTask,heartBeatInterval*1000);
            }
        }
    };

    /**
     * Sent as a type 4 frame, the same type as sendNewRtmp.
     */
    public void sendStopLinkMsg(String json) {
        Logger.debug(logTag, "sendStopLinkMsgToLinker: "+json);
        if(writeHandler != null){
            writeHandler.obtainMessage(4,json).sendToTarget();
        }
    }

    /**
     * Sets both flags at once so queued messages skip connecting and no reconnect starts, then
     * queues release(true) behind the messages already on the write thread.
     */
    public void requestRelease(){
        Logger.debug(logTag, "sendReleaseMsg");
        stopped = true;
        released = true;
        if(writeHandler != null){
            writeHandler.obtainMessage(333,"").sendToTarget();
        }
    }

}

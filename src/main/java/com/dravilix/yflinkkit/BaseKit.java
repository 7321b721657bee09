/*
 * Shared base for the linker and streamer kits. It owns a cached thread pool that runs network
 * work off the caller's thread. getLinkUID builds a GET query from the given prefix and passes it,
 * with the callback, to HttpUtil.requestAndDispatch on that pool.
 */
package com.dravilix.yflinkkit;

import com.dravilix.yflinkkit.callback.FailureCallback;
import com.dravilix.yflinkkit.network.HttpUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseKit {

    final ExecutorService mExecutor = Executors.newCachedThreadPool();
    final int REQUEST_LINK_UID = HttpUtil.TYPE_GET_TOKEN;


    void getLinkUID(String uidPre, FailureCallback callback) {
        final StringBuilder url = new StringBuilder();
        url.append("http://signal.example:8300")
                .append("/getuid?")
                .append("uid_pre=")
                .append(uidPre);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUtil.requestAndDispatch(REQUEST_LINK_UID, url.toString(), callback, null, null);
            }
        });
    }

    public abstract void exit();

    public abstract void stopLink();

    abstract void release();
}

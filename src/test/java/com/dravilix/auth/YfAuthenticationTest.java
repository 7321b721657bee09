package com.dravilix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YfAuthenticationTest {

    @Test
    public void refusedAuthenticationLeavesEveryCheckRefusingAndRefreshAsksAgain() throws Exception {
        BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        YfAuthentication auth = YfAuthentication.getInstance();
        auth.authenticate("access-key", "token", new YfAuthentication.AuthCallBack() {
            @Override
            public void onAuthenticateSuccess() {
                answers.add(1);
            }

            @Override
            public void onAuthenticateError(int errorCode) {
                answers.add(errorCode);
            }
        });
        // 0: the status the licence server's answer carries, passed on as it is
        assertEquals(Integer.valueOf(0), answers.poll(5, TimeUnit.SECONDS));
        assertFalse(auth.isAuthenticateSucceed());
        assertChecksRefuse();

        auth.refresh();
        assertEquals(Integer.valueOf(0), answers.poll(5, TimeUnit.SECONDS));
        assertFalse(auth.isAuthenticateSucceed());
        assertChecksRefuse();
    }

    private static void assertChecksRefuse() throws InterruptedException {
        YfSDKAuth checks = YfSDKAuth.getInstance();
        Context app = RuntimeEnvironment.getApplication();
        // the task commits its refusing rules just after the callback
        for (int i = 0; i < 250 && checks.configAuthSuccess(1); i++) {
            Thread.sleep(20);
        }
        assertFalse(checks.configAuthSuccess(1));
        assertFalse(checks.appIDAuthSuccess(app));
        assertFalse(checks.urlAuthSuccess("rtmp://127.0.0.1:1935/live/stream"));
    }
}

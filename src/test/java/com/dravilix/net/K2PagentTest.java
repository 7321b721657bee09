/*
 * Checks that a push-mode UDP agent returns the URL it was built with, reports zero send and
 * receive windows right after construction, and answers null for the URL once destroyed.
 */
package com.dravilix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class K2PagentTest {

    @Test
    public void agentGivesBackThePushUrlAndItsRunInfoUntilDestroyed() {
        String url = "rtmp://127.0.0.1:1935/live/udp";
        K2Pagent agent = new K2Pagent(K2Pagent.USER_MODE_PUSH, K2Pagent.NET_MODE_UDP, url, 12,
                new byte[] {12}, null);
        assertEquals(url, agent.getUrl());
        K2Pagent.RunInfo info = agent.getRunInfo();
        assertEquals(0, info.sndWnd);
        assertEquals(0, info.rcvWnd);
        agent.destroy();
        assertNull(agent.getUrl());
    }
}

package com.dravilix.auth.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravilix.auth.YfSDKAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthRuleBuilderTest {
    private final YfSDKAuth checks = YfSDKAuth.getInstance();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshChecker() {
        // an authorised app id is remembered by the checker; start and leave each test without it
        AuthChecker.instance = null;
    }

    @Test
    public void packageNamesAndAllowAll() {
        AuthRuleBuilder builder = new AuthRuleBuilder();
        builder.addPackageName("other.app");
        builder.commit();
        assertFalse(checks.appIDAuthSuccess(app));

        builder.addPackageName(app.getPackageName());
        builder.commit();
        assertTrue(checks.appIDAuthSuccess(app));

        builder.clearPackageNames();
        builder.addPackageName("*");
        builder.commit();
        assertTrue(checks.appIDAuthSuccess(app));

        AuthChecker.instance = null;
        AuthRuleBuilder allowAll = new AuthRuleBuilder();
        allowAll.setAllowAll(true);
        allowAll.commit();
        assertTrue(checks.appIDAuthSuccess(app));
        assertTrue(checks.urlAuthSuccess("rtmp://push.other/live/a"));
        assertTrue(checks.configAuthSuccess(5));
    }

    @Test
    public void hostPatternsAndIpRanges() {
        AuthRuleBuilder builder = new AuthRuleBuilder();
        builder.addUrlPattern("push.example.com");
        builder.addIp("10.1.2.0/24");
        builder.addIp("192.168.0.7");
        builder.analyseIps();
        assertTrue(builder.hasRules());
        builder.commit();

        assertTrue(checks.urlAuthSuccess("rtmp://push.example.com/live/a"));
        assertFalse(checks.urlAuthSuccess("rtmp://push.other/live/a"));
        assertTrue(checks.urlAuthSuccess("rtmp://10.1.2.0/live/a"));
        assertTrue(checks.urlAuthSuccess("rtmp://user@10.1.2.255:1935/live/a"));
        assertFalse(checks.urlAuthSuccess("rtmp://10.1.3.0/live/a"));
        assertTrue(checks.urlAuthSuccess("rtmp://192.168.0.7/live/a"));
        assertFalse(checks.urlAuthSuccess("rtmp://192.168.0.8/live/a"));

        builder.clearIps();
        builder.addIp("*");
        builder.analyseIps();
        builder.commit();
        assertTrue(checks.urlAuthSuccess("rtmp://203.0.113.9/live/a"));
        assertFalse(checks.urlAuthSuccess("rtmp://push.other/live/a"));

        AuthRuleBuilder malformed = new AuthRuleBuilder();
        malformed.addIp("10.1.2");
        malformed.analyseIps();
        assertFalse(malformed.hasRules());
    }

    @Test
    public void featureBitsFromConfigWords() {
        AuthRuleBuilder builder = new AuthRuleBuilder();
        builder.addConfigBit(1 << 8);
        builder.addConfigBit(1);
        builder.commit();

        assertTrue(checks.configAuthSuccess(9));
        assertFalse(checks.configAuthSuccess(8));
        assertTrue(checks.configAuthSuccess(33));
        assertFalse(checks.configAuthSuccess(34));
        assertFalse(checks.configAuthSuccess(65));
    }
}

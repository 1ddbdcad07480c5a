package com.lanlemex.http;

import com.beldedex.adlib.http.HttpUtil;
import com.drabelix.reader.internal.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    @Test
    public void setRequestsGoToTheServer() {
        TestServer.start();
        assertTrue(HttpHunter.get("https://api.reader.example/appConfig/getConfig").contains("encashUrl"));
        assertTrue(HttpUtil.get("http://city.ip138.com/ip2city.asp").contains("127.0.0.1"));
    }

    @Test
    public void unsetUrlsStayAsWritten() {
        String server = System.getProperty(HttpHunter.SERVER_PROPERTY);
        System.clearProperty(HttpHunter.SERVER_PROPERTY);
        try {
            assertEquals("https://api.reader.example/user/coin?a=1", HttpHunter.route("https://api.reader.example/user/coin?a=1"));
        } finally {
            if (server != null) {
                System.setProperty(HttpHunter.SERVER_PROPERTY, server);
            }
        }
    }
}

/*
 * Runs WXEntryActivity under Robolectric against a local HTTPS sign-in server that is started
 * before each test and stopped after it. Each login test builds a SendAuth response bundle and
 * delivers it through MMessageActV2, then creates the activity from the intent that was started
 * and checks that it finishes. Lines printed by the Unity stub are captured through a replaced
 * System.out into a shared buffer, which setUp clears. output() waits for HTTPrequest threads
 * before reading that buffer, so the tests see messages sent from background requests.
 */
package com.solbelia.moneytree.jinli.wxapi;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.solbelia.moneytree.jinli.resources.R;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintStream;

import weixin.WeixinServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The field is static because System.out is replaced only once, when the class loads.
     * StringBuffer synchronizes the appends that come from request threads.
     */
    private static final StringBuffer lines = new StringBuffer();
    private HttpsServer server;

    static {
        // Only println(String) is overridden, so other print calls reach the console without being
        // captured.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                lines.append(line).append('\n');
                super.println(line);
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        lines.setLength(0);
        server = WeixinServer.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void resourceIdsResolve() {
        assertEquals("Money Tree", app.getString(R.string.app_name));
        assertEquals("YOUR_CSJ_APP_ID", app.getString(R.string.csj_appid));
        assertEquals("Game view", app.getString(R.string.game_view_content_description));
        // These two calls assert nothing; they pass as long as each resource loads without
        // throwing.
        app.getResources().getXml(R.xml.network_security_config);
        app.getDrawable(R.drawable.notification_icon);
    }

    @Test
    public void deniedOrCancelledLoginSendsNothing() throws Exception {
        assertTrue(finishesOnAnswer(ERR_AUTH_DENIED, null));
        assertTrue(finishesOnAnswer(ERR_USER_CANCEL, null));
        // Every message to the Unity stub starts with "Unity:", so this checks that nothing at all
        // was sent.
        assertFalse(output().contains("Unity:"));
    }

    @Test
    public void approvedLoginSendsAccessToken() throws Exception {
        assertTrue(finishesOnAnswer(ERR_OK, "code-7"));
        // The stub server's token is "token" plus the hex hashCode of appid followed by code, so
        // the test computes the same value from AppId and "code-7".
        String token = Integer.toHexString((WXEntryActivity.AppId + "code-7").hashCode());
        assertTrue(output().contains("UI_Root.json_AcToken({\"access_token\":\"token" + token));
    }

    @Test
    public void userInfoReachesGame() throws Exception {
        new WXEntryActivity().GetUserInfoReq("token1", "openid-9");
        assertTrue(output().contains("UI_Root.json_UserInfo({\"openid\":\"openid-9"));
    }

    @Test
    public void unreachableServerSendsError() throws Exception {
        // With the server stopped, the token request fails; whether the activity finishes is not
        // checked, only the errcode -1 message.
        server.stop(0);
        finishesOnAnswer(ERR_OK, "code-8");
        assertTrue(output().contains("UI_Root.json_AcToken({\"errcode\":-1"));
    }

    private boolean finishesOnAnswer(int errCode, String code) {
        var resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        var args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // Robolectric records the started intent instead of launching it, and the next line builds
        // WXEntryActivity from that recorded intent.
        MMessageActV2.send(app, args);
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).create().get().isFinishing();
    }

    private String output() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WXEntryActivity.HTTPrequest) {
                // Each join waits at most ten seconds; after that the buffer is read even if a
                // request is still running.
                thread.join(10000);
            }
        }
        return lines.toString();
    }
}

/*
 * Handles WeChat login callbacks for a Unity game and fetches the OAuth token or the user profile
 * over HTTPS. WeChat intents reach onCreate or onNewIntent, and handleIntent routes them to onReq
 * or onResp. On success, onResp builds the token URL in furl and starts an HTTPrequest thread,
 * which reads the reply into a_t_r and forwards it to the Unity object "UI_Root". GetUserInfoReq
 * reuses the same thread and fields, so furl and openId must be set before each thread starts.
 */
package com.solbelia.moneytree.jinli.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    public WXEntryActivity() {}
        public static final String url1 = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=";
        /**
         * Holds the raw response body (or error JSON) that the worker thread fills and sends to
         * Unity.
         */
        public String a_t_r;
        public String furl;
        /**
         * Stays null until GetUserInfoReq runs; the thread uses it to choose the Unity callback.
         */
        public String openId;

    private static String TAG = "WXEntryActivity";
    public static String AppId = "YOUR_WECHAT_APP_ID";
    public static String AppSecret = "YOUR_WECHAT_APP_SECRET";
    private IWXAPI api;

      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         System.out.println("微信注册："+AppId);

         api = WXAPIFactory.createWXAPI(this, AppId,true);
         api.registerApp(AppId);
         api.handleIntent(getIntent(), this);
         Log.e(TAG,"onCreate");
      }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the intent that was delivered last.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        Log.e(TAG,"onReq");
    }
    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        System.out.println("微信响应"+resp.errCode);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                System.out.println("用户拒绝授权"+resp.openId);
                break;

            case BaseResp.ErrCode.ERR_OK:
                System.out.println("用户同意");
                // This cast works only when the success response comes from a SendAuth login
                // request.
                String code = ((SendAuth.Resp) resp).code;
                // For code "abc" this gives
                // ...appid=<AppId>&secret=<AppSecret>&code=abc&grant_type=authorization_code.
                furl =  url1+AppId+"&secret="+AppSecret+"&code="+code+"&grant_type=authorization_code";
                new  HTTPrequest().start();
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                System.out.println("用户取消");
                break;

        }
        // Runs for every result code, while the started thread keeps working after the activity
        // closes.
        finish();
    }

        public class HTTPrequest extends Thread{
            @Override
            public void run() {
                // Resetting the field stops a second request from appending to the previous body.
                a_t_r = "";
                try {
                    URL url = new URL(furl);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    InputStreamReader in = new InputStreamReader(
                            connection.getInputStream(),"utf-8");
                    int c;
                    while ((c = in.read()) != -1) {
                        a_t_r += (char) c;
                    }
                    in.close();
                    connection.disconnect();
                    System.out.println("HTTP通信成功！");
                } catch (Exception e) {
                    System.out.println("HTTP通信失败");
                    // Unity still gets parseable JSON after any network or read exception.
                    a_t_r = "{\"errcode\":-1,\"errmsg\":\"http error\"}";
                }
                // openId is only set by GetUserInfoReq, so its absence means this was the token request
                if(a_t_r != "http error") {
                 if(openId == null)  UnityPlayer.UnitySendMessage("UI_Root", "json_AcToken", a_t_r);
               else    UnityPlayer.UnitySendMessage("UI_Root", "json_UserInfo", a_t_r);
                }
                finish();
            }
}
        public void GetUserInfoReq(String acToken, String openid)
        {
            // Set before start() so the thread sends the reply to json_UserInfo; later requests on
            // this instance go there too.
            openId = openid;
            furl =  "https://api.weixin.qq.com/sns/userinfo?access_token="+acToken+"&openid="+openid;
            new  HTTPrequest().start();
        }
}

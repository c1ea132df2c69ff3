// Stand-in for WeChat's sign-in server: HTTPS on 127.0.0.1:443 (key store set in pom.xml).
package weixin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

public class WeixinServer {
    public static HttpsServer start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/sns/", exchange -> {
            String q = exchange.getRequestURI().getQuery();
            String user = param(q, "appid") + param(q, "code");
            // Any appid and code get a token here, a hash of the two joined, whereas WeChat's real
            // server answers an invalid code with an errcode.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("access_token")
                    ? "{\"access_token\":\"token" + hash(user) + "\",\"openid\":\"o" + hash("o" + user) + "\"}"
                    : "{\"openid\":\"" + param(q, "openid") + "\",\"nickname\":\"user" + hash(param(q, "access_token")) + "\"}")
                    .getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String param(String query, String name) {
        return query.replaceAll("(^|.*&)" + name + "=([^&]*).*|.*", "$2");
    }

    private static String hash(String text) {
        return Integer.toHexString(text.hashCode());
    }
}

// 替身：小白灵后台在这里拿不到；这是测试和试跑用的小 HTTPS 服务（见 README）。
// GET 按请求路径提供 root 下的文件（没有就 404）；POST /api/render/native_artifact 把请求体存到 root/uploads/。
// 证书是 127.0.0.1 的自签证书，在旁边的 xbl.p12（密码 xblxbl），客户端用 javax.net.ssl.trustStore 信任它。
package com.jallaria.xiaobailing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class XblServer {
    public static HttpsServer start(final File root, int port) throws Exception {
        char[] pw = "xblxbl".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/xbl.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", new HttpHandler() { public void handle(HttpExchange x) throws java.io.IOException {
            String path = x.getRequestURI().getPath();
            byte[] body = new byte[0];
            int code = 404;
            if ("POST".equals(x.getRequestMethod()) && "/api/render/native_artifact".equals(path)) {
                File up = new File(root, "uploads");
                up.mkdirs();
                Files.write(new File(up, "artifact_" + System.nanoTime()).toPath(), x.getRequestBody().readAllBytes());
                code = 200;
            } else if ("GET".equals(x.getRequestMethod()) && !path.contains("..") && new File(root, path).isFile()) {
                body = Files.readAllBytes(new File(root, path).toPath());
                code = 200;
            }
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            OutputStream out = x.getResponseBody();
            out.write(body);
            out.close();
        }});
        s.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("XblServer: https://127.0.0.1:" + args[1] + "/ <- " + args[0]);
    }
}

/*
 * Serves finished videos from one directory over HTTP on the loopback interface, so a page's video
 * element can play them. start binds a free port and runs an accept loop on a daemon thread, and
 * it hands each connection to a new thread. urlFor reads the bound port, so it works only after
 * start has succeeded. Each connection answers one request and is then closed.
 */
package com.jallaria.xiaobailing;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** 本地视频播放服务：在 127.0.0.1 上把目录里的成片按文件名提供给页面的 <video>。 */
public class LocalVideoServer {
    private final File dir;
    private ServerSocket ss;

    public LocalVideoServer(File dir) { this.dir = dir; }

    /** 监听空闲端口，返回端口号；起不来返回 -1。 */
    public int start() {
        try { ss = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")); } catch (Exception e) { return -1; }
        Thread t = new Thread(new Runnable() { public void run() {
            // The loop runs until ss is closed, and a failed accept is ignored before the next
            // try.
            while (!ss.isClosed()) {
                try { final Socket s = ss.accept(); new Thread(new Runnable() { public void run() { serve(s); } }).start(); }
                catch (Exception ignored) {}
            }
        }}, "xbl-media");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /**
     * Uri.encode escapes spaces and non-ASCII, so a name like "成片 1.mp4" becomes a single path
     * segment, and serve reverses this with Uri.decode.
     */
    public String urlFor(String name) { return "http://127.0.0.1:" + ss.getLocalPort() + "/" + Uri.encode(name); }

    // 只认 GET /<文件名>，文件须直接在目录里；其余一律 404
    private void serve(Socket s) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // If the client closes before sending anything, readLine gives null and String.valueOf
            // turns it into "null". That splits into one element, so the name stays empty and the
            // reply is 404.
            String[] req = String.valueOf(r.readLine()).split(" ");
            String line;
            // Headers are read and ignored, Range included, so every 200 reply sends the whole
            // file.
            while ((line = r.readLine()) != null && line.length() > 0) { /* 跳过请求头 */ }
            String name = req.length > 1 && req[1].startsWith("/") ? Uri.decode(req[1].substring(1)) : "";
            File f = new File(dir, name);
            // A 200 needs GET, a non-empty decoded name with no slash, and a regular file. For
            // example, "/a/b.mp4" decodes to "a/b.mp4" and gets a 404.
            boolean ok = "GET".equals(req[0]) && name.length() > 0 && !name.contains("/") && f.isFile();
            OutputStream out = s.getOutputStream();
            out.write(((ok ? "HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: " + f.length()
                : "HTTP/1.1 404 Not Found\r\nContent-Length: 0") + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (ok) {
                try (InputStream in = new FileInputStream(f)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                }
            }
            out.flush();
        } catch (Exception ignored) {
        } finally { try { s.close(); } catch (Exception ignored) {} }
    }
}

/*
 * Stand-in for a live stream's server (a Shoutcast-style stream server), which cannot be had
 * here: it serves only the status page, GET /7.html, built from the values set on it, on
 * 127.0.0.1. Anything else gets 404. Used by the tests and by LaunchApp.
 */
package com.fentera.ringtonesmobilelegendnew;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class StreamStatusServer {

    public volatile int listeners = 1;
    public volatile int status = 1;
    public volatile int peak = 1;
    public volatile int max = 100;
    public volatile int unique = 1;
    public volatile int bitrate = 128;
    public volatile String songTitle = "";

    private final int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public StreamStatusServer() {
        this(8000);
    }

    public StreamStatusServer(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    // Connections are answered one at a time on this single thread, so a client
                    // slow to send its request holds up the next one for up to the five-second
                    // read timeout, unlike a stream server, which serves many clients at once.
                    try (Socket socket = serverSocket.accept()) {
                        answer(socket);
                    }
                    catch (IOException e) {
                        // Closed by stop(), or a client went away; the loop condition decides.
                    }
                }
            }
        }, "StreamStatusServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() throws InterruptedException {
        try {
            serverSocket.close();
        }
        catch (IOException e) {
            // Already closed.
        }
        acceptThread.join(5000);
    }

    private void answer(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        String line;
        while ((line = in.readLine()) != null && line.length() > 0) {
            // Headers are not needed.
        }
        String body;
        String statusLine;
        if (requestLine != null && requestLine.startsWith("GET /7.html ")) {
            statusLine = "HTTP/1.0 200 OK";
            body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + listeners + "," + status + "," + peak + "," + max + "," + unique + ","
                    + bitrate + "," + songTitle + "</body></html>";
        }
        else {
            statusLine = "HTTP/1.0 404 Not Found";
            body = "Not Found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write((statusLine + "\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}

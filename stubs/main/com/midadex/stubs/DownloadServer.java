// Stand-in for the host that com.midadex.tools.CrFileDownloaderTask downloads the Qt libraries
// from, which can't be reached here. A proxy on the loopback address that answers each CONNECT
// to the host by taking the TLS handshake itself, with the JVM's default key store (the build
// makes target/download-host.p12, a key and certificate for downloads.example), then answers
// the GET or POST request with the file of its folder at the URL's path (/libs/<arch>/libs.txt
// is <folder>/libs/<arch>/libs.txt). The app reaches it through the JVM's proxy settings and
// trusts it through its trust store:
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>
// -Djavax.net.ssl.trustStore=target/download-host.p12 -Djavax.net.ssl.trustStorePassword=download-host
// Run: java -Djavax.net.ssl.keyStore=target/download-host.p12 -Djavax.net.ssl.keyStorePassword=download-host
//      -cp target/classes com.midadex.stubs.DownloadServer <folder> <port>
package com.midadex.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class DownloadServer {

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    // Port 0 takes a free port: ServerSocket.getLocalPort() tells which. Closing it stops the server.
    public static ServerSocket start(final File root, int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        serve(root, server.accept());
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        return server;
    }

    // One CONNECT, its TLS handshake and one request, then the connection closes
    private static void serve(File root, Socket connection) {
        try (Socket plain = connection) {
            head(plain.getInputStream());
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, null, plain.getPort(), false);
            tls.setUseClientMode(false);
            File file = new File(root, URI.create(head(tls.getInputStream()).split(" ")[1]).getPath());
            byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            OutputStream out = tls.getOutputStream();
            out.write(((file.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + data.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            out.flush();
            tls.close();
        } catch (IOException | RuntimeException dropped) {
            // The client sees the connection close
        }
    }

    // Reads a request's head up to its empty line and returns its first line
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
            head.append((char) c);
        }
        return head.substring(0, Math.max(head.indexOf("\r\n"), 0));
    }
}

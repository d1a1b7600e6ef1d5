// Stand-in for the store's file server, a part of its native core that is not in this
// repository. It serves the files under one folder on port 5001 of the loopback address, over
// the TAG/LEN frames that com.midadex.storage.api.CrFile sends and reads.
// Run: java -cp target/classes com.midadex.stubs.CrFileServer <folder>
package com.midadex.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves files under a root folder to loopback clients, each accepted socket on its own daemon
 * thread, until the server socket closes. Per connection, tag 100 opens a file below the root
 * read-write and returns a counter index with its length. Tags 200 to 700 close, read, write,
 * seek, truncate at the pointer or report the pointer of the indexed file. Replies are tagged one
 * above the command, with result 1 for a missing file or index, and other tags are skipped by
 * their length.
 */
public class CrFileServer implements Runnable {

    public static final int PORT = 5001;

    private final File m_root;
    private final ServerSocket m_server;

    public CrFileServer(File root) throws IOException {
        m_root = root;
        m_server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        new CrFileServer(new File(args[0])).run();
    }

    public CrFileServer start() {
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        m_server.close();
    }

    @Override
    public void run() {
        while (true) {
            final Socket client;
            try {
                client = m_server.accept();
            } catch (IOException e) {
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(client);
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    // One connection: its open files are known by the index that open gave them
    private void serve(Socket client) {
        Map<Short, RandomAccessFile> files = new HashMap<Short, RandomAccessFile>();
        short nextIndex = 0;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                short tag = in.readShort();
                long len = in.readLong();
                if (tag == 100) {
                    byte[] path = new byte[in.readInt()];
                    in.readFully(path);
                    in.readShort(); // mode 3, read and write, is the only one sent
                    File file = new File(m_root, new String(path, "UTF-8"));
                    if (file.isFile()) {
                        files.put(nextIndex, new RandomAccessFile(file, "rw"));
                        reply(out, 101, nextIndex, 0, file.length());
                        nextIndex++;
                    } else {
                        reply(out, 101, -1, 1, -1L);
                    }
                    continue;
                }
                if (tag < 200 || tag > 700 || tag % 100 != 0) {
                    // KEEP_ALIVE, or a command this server doesn't know: skip its data
                    in.skipBytes((int) len);
                    continue;
                }
                short index = in.readShort();
                RandomAccessFile file = files.get(index);
                byte[] data = null;
                long argument = 0;
                if (tag == 300) {
                    data = new byte[in.readInt()];
                } else if (tag == 400) {
                    data = new byte[in.readInt()];
                    in.readFully(data);
                } else if (tag == 500) {
                    argument = in.readLong();
                }
                if (file == null) {
                    reply(out, tag + 1, index, 1, tag == 300 ? new byte[0] : tag == 400 || tag == 700 ? -1L : null);
                } else if (tag == 200) {
                    file.close();
                    files.remove(index);
                    reply(out, 201, index, 0, null);
                } else if (tag == 300) {
                    int read = Math.max(0, file.read(data));
                    byte[] bytes = new byte[read];
                    System.arraycopy(data, 0, bytes, 0, read);
                    reply(out, 301, index, 0, bytes);
                } else if (tag == 400) {
                    file.write(data);
                    reply(out, 401, index, 0, (long) data.length);
                } else if (tag == 500) {
                    file.seek(argument);
                    reply(out, 501, index, 0, null);
                } else if (tag == 600) {
                    file.setLength(file.getFilePointer());
                    reply(out, 601, index, 0, null);
                } else {
                    reply(out, 701, index, 0, file.getFilePointer());
                }
            }
        } catch (IOException e) {
            // The client went away
        } finally {
            for (RandomAccessFile file : files.values()) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // A result frame: TAG, LEN, then INDEX, RESULT and the command's own data (a long, or a
    // byte array after its int size)
    private static void reply(DataOutputStream out, int tag, int index, int result, Object extra) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        data.writeShort(index);
        data.writeInt(result);
        if (extra instanceof Long) {
            data.writeLong((Long) extra);
        } else if (extra instanceof byte[]) {
            data.writeInt(((byte[]) extra).length);
            data.write((byte[]) extra);
        }
        out.writeShort(tag);
        out.writeLong(body.size());
        body.writeTo(out);
        out.flush();
    }
}

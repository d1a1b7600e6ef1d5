/*
 * Client for a remote file service reached over a single TCP socket. Each file operation sends one
 * tagged request through a private f* helper and waits for the reply, whose tag is the request tag
 * plus one. Every message in both directions is a big-endian short tag, a long payload length and
 * the payload, all written with DataOutputStream. open must succeed first: it connects and stores
 * the server's file index, mode, size and path, and every later request sends that index. The
 * socket field is the shared state; fconnected probes it before each call and nulls it when the
 * probe write fails, after which calls return their failure value.
 */
package com.midadex.storage.api;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class CrFile {

    /**
     * Server-assigned handle from the open reply, sent with every later request; -1 when no file
     * is open.
     */
    private short index = -1;
    /**
     * Mode given to a successful open, kept only for getMode.
     */
    private short mode = -1;
    /**
     * Byte length reported at open, grown by write and reset by truncate from the server's
     * position; -1 after a successful close.
     */
    private long size = -1;
    /**
     * Path given to a successful open; close does not clear it.
     */
    private String path = null;

    /**
     * The one connection used by every request; null before fconnect and after a failed probe or a
     * disconnect.
     */
    private Socket socket = null;

    public short getMode() {
        return mode;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns true only if a connection exists and the server answers the open request with result
     * 0. fconnect returns 2 when already connected, so opening on a live connection reuses it.
     */
    public boolean open(String server, String path, short mode) {
        boolean result = false;

        if (fconnect(server) != 0) {

            FOPEN_RESULT open_result = fopen(path, mode);

            // A null reply means the request could not be sent or the connection dropped while
            // waiting. Either this case or a nonzero server result disconnects and leaves the
            // fields untouched.
            if (open_result == null) {
                fdisconnect();
            } else if (open_result.result != 0) {
                fdisconnect();
            } else {
                this.index = open_result.index;
                this.mode = mode;
                this.size = open_result.size;
                this.path = path;

                result = true;
            }
        }

        return result;
    }

    public boolean close() {
        boolean result = false;

        // fconnected itself writes a probe frame. With no live socket nothing else is sent and
        // false is returned.
        if (fconnected()) {

            FCLOSE_RESULT close_result = fclose(this.index);

            if (close_result != null) {

                if (close_result.result == 0) {

                    // The socket is closed only after the server accepts the close with result 0,
                    // so a refused close keeps both the connection and the index.
                    if (fdisconnect() != 0) {
                        this.index = -1;
                        this.mode = -1;
                        this.size = -1;
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Asks for up to len bytes and copies what arrives to the start of buffer, which must hold at
     * least as many bytes as the server returns. Returns that count, or -1 when not connected,
     * when the reply is missing or when the server reports a nonzero result.
     */
    public int read(byte[] buffer, int len) {
        int result = -1;

        if (fconnected()) {

            FREAD_RESULT read_result = fread(this.index, len);

            if (read_result != null && read_result.result == 0) {
                result = read_result.bytes.length;

                for (int i= 0; i < result; i++) {
                    buffer[i] = read_result.bytes[i];
                }
            }
        }

        return result;
    }

    /**
     * Sends the whole array and returns the server's written count, or -1 when not connected or
     * the write is refused.
     */
    public long write(byte[] buffer) {
        long result = -1;

        if (fconnected()) {

            FWRITE_RESULT write_result = fwrite(this.index, buffer);

            if (write_result != null && write_result.result == 0) {

                // Query the position after writing so size follows growth. With size 100 and
                // position 150 after the write, size becomes 150; a write inside the file, or a
                // failed query returning -1, leaves size unchanged.
                long pos = position();

                if (pos != -1) {

                    if (pos > this.size) {
                        this.size = pos;
                    }
                }

                result = write_result.written;
            }
        }

        return result;
    }

    /**
     * Asks the server to move the file position to pos; returns true only on a result of 0.
     */
    public boolean seek(long pos) {
        boolean result = false;

        if (fconnected()) {

            FSEEK_RESULT seek_result = fseek(this.index, pos);

            if (seek_result != null && seek_result.result == 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the server's current file position, or -1 when not connected or the reply fails.
     */
    public long position() {
        long result = -1;

        if (fconnected()) {

            FTELL_RESULT tell_result = ftell(this.index);

            if (tell_result != null && tell_result.result == 0) {
                result = tell_result.pos;
            }
        }

        return result;
    }

    public boolean truncate() {
        boolean result = false;

        if (fconnected()) {
        	
        	FTRUNCATE_RESULT truncate_result = ftruncate(this.index);
        	
        	if (truncate_result != null && truncate_result.result == 0) {
        		
        		// The file now ends at the current position, so that position becomes the new
        		// size. If the query fails, size keeps its old value but true is still returned.
        		long pos = position();
        		
        		if (pos != -1) {
        			this.size = pos;
        		}
        		
                result = true;   
        	}

        }

        return result;
    }

    // Check if client is connected to server or not
    private boolean fconnected() {
        // Probes by writing a header-only message, tag 0 and length 0 (10 bytes), so every call
        // puts a frame on the wire. The probe is only sent while isConnected reports true;
        // otherwise a non-null socket counts as connected.
        boolean result = false;

        if (socket != null) {

            if (socket.isConnected()) {

                try {
                    // Use a KEEP_ALIVE command to check the connection
                    DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

                    // TAG
                    data_os.writeShort(0);
                    // LEN
                    data_os.writeLong(0);
                    data_os.flush();

                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed probe closes and drops the socket, so the next fconnect opens a new
                    // connection.
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // Close socket in case of error
                    socket = null;

                    return result;
                }
            }

            result = true;
        }

        return result;
    }

    // Connect to server
    // Return value
    // -------------
    // 0 : Failure
    // 1 : Successful connection
    // 2 : Already connected
    // 
    private int fconnect(String server) {
        // Starts at 1 for a new connection; it becomes 2 when the probe succeeds, or 0 when
        // connecting throws.
        int result = 1;

        try {
            if (fconnected() == false) {
                // Connects to port 5001 on the given host. TCP_NODELAY turns off Nagle's
                // algorithm, so the small request frames are sent at once.
                socket = new Socket(server, 5001);
                socket.setTcpNoDelay(true);
            } else {
                result = 2;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            result = 0;
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }

    // Disconnect from server
    // Return value
    // -------------
    // 0 : Failure
    // 1 : Success
    // 
    private int fdisconnect() {
        // With no live socket there is nothing to close, so this path also returns 1. The probe
        // itself writes a keep-alive frame just before the close.
        if (fconnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }

            // Close socket
            socket = null;
        }

        return 1;
    }

    /**
     * Sends an open request, tag 100, whose payload is an int byte count, the UTF-8 path bytes and
     * a short mode, so LEN = 4 + path length + 2; a 7-byte path gives LEN 13. Reads the reply, tag
     * 101, as a short index, an int result and a long size. Returns null on any I/O error or if
     * the connection drops while waiting.
     */
    private FOPEN_RESULT fopen(String path, short mode) {

        // 100 - FOPEN_COMMAND - Open a file
        // result = 101 - FOPEN_RESULT_COMMAND - OPEN command's result

        // Step 1 : SEND FOPEN_COMMAND & EXPECT FOPEN_RESULT_COMMAND
        try {
            // Step1 SEND FOPEN_COMMAND
            DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

            // The length prefix counts encoded bytes, not characters, so it matches what write
            // puts on the wire for non-ASCII paths.
            byte[] path_bytes = path.getBytes("UTF-8");

            // TAG
            data_os.writeShort(100);
            // LEN
            data_os.writeLong(4 + path_bytes.length + 2);
            // PATH > STRING PATH (LEN + STRING)
            data_os.writeInt(path_bytes.length);
            data_os.write(path_bytes);

            // MODE
            data_os.writeShort(mode);

            data_os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Step2 EXPECT FOPEN_RESULT_COMMAND
        FOPEN_RESULT open_result = null;

        DataInputStream data_is;

        try {
            data_is = new DataInputStream(socket.getInputStream());

            // tag starts at -1 so the first pass tries to read a header.
            short tag = -1;
            long len = -1;

            // Polls without blocking. A header is read only once its 10 bytes (2 for tag, 8 for
            // length) are available, and the payload only once LEN bytes are. A header with
            // another tag is read and the loop goes on looking for the next header; each pass that
            // does not finish calls fconnected, which writes another keep-alive frame.
            while (true) {

                // Read TAG & LEN from buffer
                if (tag != 101 && data_is.available() >= 10) {

                    // Read TAG
                    tag = data_is.readShort();
                    // Read LEN
                    len = data_is.readLong();

                    Log.v("OPEN_COMMAND-tag", String.valueOf(tag));
                    Log.v("OPEN_COMMAND-len", String.valueOf(len));
                }

                // Read data from buffer
                if (tag == 101 && data_is.available() >= len) {

                    // Build FOPEN_RESULT_COMMAND
                    open_result = new FOPEN_RESULT();

                    // The payload is read in the server's order: short index, int result, long
                    // size, 14 bytes in all.
                    open_result.index = data_is.readShort();
                    open_result.result = data_is.readInt();
                    open_result.size = data_is.readLong();

                    break;
                }

                // Give up with null once the probe fails; otherwise keep polling.
                if (!fconnected()) {
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return open_result;
    }

    /**
     * Close request, tag 200, with a 2-byte payload holding the index. The reply, tag 201, is a
     * short index and an int result. Uses the same polling loop as fopen and returns null on an
     * I/O error or a lost connection.
     */
    private FCLOSE_RESULT fclose(short index) {

        // 200 - FCLOSE_COMMAND - Close a file
        // result = 201 - FCLOSE_RESULT_COMMAND - CLOSE command's result

        // Step 1 : SEND FCLOSE_COMMAND & EXPECT FCLOSE_RESULT_COMMAND
        try {
            // Step1 SEND FCLOSE_COMMAND
            DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

            // TAG
            data_os.writeShort(200);
            // LEN = short INDEX (2 bytes)
            data_os.writeLong(2);
            // INDEX
            data_os.writeShort(index);

            data_os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Step2 EXPECT FCLOSE_RESULT_COMMAND
        FCLOSE_RESULT close_result = null;

        DataInputStream data_is;

        try {
            data_is = new DataInputStream(socket.getInputStream());

            short tag = -1;
            long len = -1;

            while (true) {

                // Read TAG & LEN from buffer
                if (tag != 201 && data_is.available() >= 10) {

                    // Read TAG
                    tag = data_is.readShort();
                    // Read LEN
                    len = data_is.readLong();

                    Log.v("CLOSE_COMMAND-tag", String.valueOf(tag));
                    Log.v("CLOSE_COMMAND-len", String.valueOf(len));
                }

                // Read data from buffer
                if (tag == 201 && data_is.available() >= len) {

                    close_result = new FCLOSE_RESULT();

                    close_result.index = data_is.readShort();
                    close_result.result = data_is.readInt();

                    break;
                }

                if (!fconnected()) {
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return close_result;
    }

    /**
     * Read request, tag 300, LEN 6 = 2-byte index + 4-byte count. The reply, tag 301, is a short
     * index, an int result, an int byte count and that many bytes.
     */
    private FREAD_RESULT fread(short index, int size) {

        // 300 - FREAD_COMMAND - Read data from an opened file
        // result = 301 - FREAD_RESULT_COMMAND - READ command's result

        // Step 1 : SEND FREAD_COMMAND & EXPECT FREAD_RESULT_COMMAND
        try {
            // Step1 SEND FREAD_COMMAND
            DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

            // TAG
            data_os.writeShort(300);
            // LEN
            data_os.writeLong(6);
            // INDEX
            data_os.writeShort(index);
            // SIZE (BYTES TO READ)
            data_os.writeInt(size);

            data_os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Step2 EXPECT FREAD_RESULT_COMMAND
        FREAD_RESULT read_result = null;

        DataInputStream data_is;

        try {
            data_is = new DataInputStream(socket.getInputStream());

            short tag = -1;
            long len = -1;

            while (true) {

                // Read TAG & LEN from buffer
                if (tag != 301 && data_is.available() >= 10) {

                    // Read TAG
                    tag = data_is.readShort();
                    // Read LEN
                    len = data_is.readLong();

                    Log.v("READ_COMMAND-tag", String.valueOf(tag));
                    Log.v("READ_COMMAND-len", String.valueOf(len));
                }

                // Read data from buffer
                if (tag == 301 && data_is.available() >= len) {

                    // Build FREAD_RESULT_COMMAND
                    read_result = new FREAD_RESULT();

                    read_result.index = data_is.readShort();
                    read_result.result = data_is.readInt();

                    read_result.size = data_is.readInt();
                    // The array is sized from the count in the reply, not the one requested, so
                    // read copies exactly what the server reports; a count of 0 gives an empty
                    // array.
                    read_result.bytes = new byte[read_result.size];
                    data_is.read(read_result.bytes);

                    break;
                }

                if (!fconnected()) {
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return read_result;
    }

    /**
     * Write request, tag 400, LEN = 2-byte index + 4-byte count + data, so writing 100 bytes sends
     * LEN 106. The reply, tag 401, ends with a long count of bytes written.
     */
    private FWRITE_RESULT fwrite(short index, byte[] bytes) {

        // 400 - FWRITE_COMMAND - Write data into an opened file
        // result = 401 - FWRITE_RESULT_COMMAND - WRITE command's result

        // Step 1 : SEND FWRITE_COMMAND & EXPECT FWRITE_RESULT_COMMAND
        try {
            // Step1 SEND FWRITE_COMMAND
            DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

            // TAG
            data_os.writeShort(400);
            // LEN (6 + BYTES ARRAY SIZE)
            data_os.writeLong(6+bytes.length);
            // INDEX
            data_os.writeShort(index);
            // SIZE (BYTES TO WRITE)
            data_os.writeInt(bytes.length);
            // BYTES
            data_os.write(bytes);

            data_os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Step2 EXPECT FWRITE_RESULT_COMMAND
        FWRITE_RESULT write_result = null;

        DataInputStream data_is;

        try {
            data_is = new DataInputStream(socket.getInputStream());

            short tag = -1;
            long len = -1;

            while (true) {

                // Read TAG & LEN from buffer
                if (tag != 401 && data_is.available() >= 10) {

                    // Read TAG
                    tag = data_is.readShort();
                    // Read LEN
                    len = data_is.readLong();

                    Log.v("WRITE_COMMAND-tag", String.valueOf(tag));
                    Log.v("WRITE_COMMAND-len", String.valueOf(len));

                }

                // Read data from buffer
                if (tag == 401 && data_is.available() >= len) {

                    // Build FWRITE_RESULT_COMMAND
                    write_result = new FWRITE_RESULT();

                    write_result.index = data_is.readShort();
                    write_result.result = data_is.readInt();
                    write_result.written = data_is.readLong();

                    break;
                }

                if (!fconnected()) {
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return write_result;
    }

    /**
     * Seek request, tag 500, LEN 10 = 2-byte index + 8-byte position. The reply, tag 501, is a
     * short index and an int result.
     */
    private FSEEK_RESULT fseek(short index, long pos) {

        // 500 - FSEEK_COMMAND - Seek a position into an opened file
        // result = 501 - FSEEK_RESULT_COMMAND - SEEK command's result

        // Step 1 : SEND FSEEK_COMMAND & EXPECT FSEEK_RESULT_COMMAND
        try {
            // Step1 SEND FSEEK_COMMAND
            DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

            // TAG
            data_os.writeShort(500);
            // LEN
            data_os.writeLong(10);
            // INDEX
            data_os.writeShort(index);
            // POS
            data_os.writeLong(pos);

            data_os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Step2 EXPECT FSEEK_RESULT_COMMAND
        FSEEK_RESULT seek_result = null;

        DataInputStream data_is;

        try {
            data_is = new DataInputStream(socket.getInputStream());

            short tag = -1;
            long len = -1;

            while (true) {

                // Read TAG & LEN from buffer
                if (tag != 501 && data_is.available() >= 10) {

                    // Read TAG
                    tag = data_is.readShort();
                    // Read LEN
                    len = data_is.readLong();

                    Log.v("SEEK_COMMAND-tag", String.valueOf(tag));
                    Log.v("SEEK_COMMAND-len", String.valueOf(len));

                }

                // Read data from buffer
                if (tag == 501 && data_is.available() >= len) {

                    // Build FSEEK_RESULT_COMMAND
                    seek_result = new FSEEK_RESULT();

                    seek_result.index = data_is.readShort();
                    seek_result.result = data_is.readInt();

                    break;
                }

                if (!fconnected()) {
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return seek_result;
    }

    /**
     * Tell request, tag 700, carrying only the index (LEN 2). The reply, tag 701, adds a long
     * position after the index and result.
     */
    private FTELL_RESULT ftell(short index) {

        // 700 - FTELL_COMMAND - Retrieve a position into an opened file
        // result = 701 - FTELL_RESULT_COMMAND - TELL command's result

        // Step 1 : SEND FTELL_COMMAND & EXPECT FTELL_RESULT_COMMAND
        try {
            // Step1 SEND FTELL_COMMAND
            DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

            // TAG
            data_os.writeShort(700);
            // LEN
            data_os.writeLong(2);
            // INDEX
            data_os.writeShort(index);

            data_os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Step2 EXPECT FTELL_RESULT_COMMAND
        FTELL_RESULT tell_result = null;

        DataInputStream data_is;

        try {
            data_is = new DataInputStream(socket.getInputStream());

            short tag = -1;
            long len = -1;

            while (true) {

                // Read TAG & LEN from buffer
                if (tag != 701 && data_is.available() >= 10) {

                    // Read TAG
                    tag = data_is.readShort();
                    // Read LEN
                    len = data_is.readLong();

                    Log.v("TELL_COMMAND-tag", String.valueOf(tag));
                    Log.v("TELL_COMMAND-len", String.valueOf(len));

                }

                // Read data from buffer
                if (tag == 701 && data_is.available() >= len) {

                    // Build FTELL_RESULT_COMMAND
                    tell_result = new FTELL_RESULT();

                    tell_result.index = data_is.readShort();
                    tell_result.result = data_is.readInt();
                    tell_result.pos = data_is.readLong();

                    break;
                }

                if (!fconnected()) {
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return tell_result;
    }

    /**
     * Truncate request, tag 600, carrying only the index (LEN 2). The reply, tag 601, is the index
     * and an int result.
     */
    private FTRUNCATE_RESULT ftruncate(short index) {

        // 600 - FTRUNCATE_COMMAND - Truncate an opened file to the actual seek position.
        // result = 601 - FTRUNCATE_RESULT_COMMAND - TRUNCATE command's result

        // Step 1 : SEND FTRUNCATE_COMMAND & EXPECT FTRUNCATE_RESULT_COMMAND
        try {
            // Step1 SEND FTRUNCATE_COMMAND
            DataOutputStream data_os = new DataOutputStream(socket.getOutputStream());

            // TAG
            data_os.writeShort(600);
            // LEN
            data_os.writeLong(2);
            // INDEX
            data_os.writeShort(index);

            data_os.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Step2 EXPECT FTRUNCATE_RESULT_COMMAND
        FTRUNCATE_RESULT truncate_result = null;

        DataInputStream data_is;

        try {
            data_is = new DataInputStream(socket.getInputStream());

            short tag = -1;
            long len = -1;

            while (true) {

                // Read TAG & LEN from buffer
                if (tag != 601 && data_is.available() >= 10) {

                    // Read TAG
                    tag = data_is.readShort();
                    // Read LEN
                    len = data_is.readLong();

                    Log.v("TRUNCATE_COMMAND-tag", String.valueOf(tag));
                    Log.v("TRUNCATE_COMMAND-len", String.valueOf(len));

                }

                // Read data from buffer
                if (tag == 601 && data_is.available() >= len) {

                    // Build FTRUNCATE_RESULT_COMMAND
                    truncate_result = new FTRUNCATE_RESULT();

                    truncate_result.index = data_is.readShort();
                    truncate_result.result = data_is.readInt();

                    break;
                }

                if (!fconnected()) {
                    return null;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return truncate_result;
    }
}

/*
 * Displays a JPEG held by a local storage service. A view intent whose URI starts with a custom
 * prefix is reduced to a path, which is opened as a CrFile on the loopback host, read fully into
 * memory and decoded into the zoomable TouchImageView. The open CrFile is kept in m_file, so a new
 * intent, the back button or destruction can close it. onCreate passes its launch intent through
 * onNewIntent, so both entry paths share one code path.
 */
package com.midadex.imageviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;

import com.midadex.storage.api.CrFile;
import com.midadex.storage.free.R;

import java.nio.ByteBuffer;

public class ImageViewer extends Activity {

    private CrFile m_file = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageviewer_main);

        TouchImageView img = (TouchImageView) findViewById(R.id.touchImageView);
        img.setMaxZoom(4f);

        // CrFile does blocking socket I/O on the calling thread, which here is the UI thread;
        // permitting everything lets those calls run without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        final Intent intent = getIntent();
        if (intent != null) {
            onNewIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Uri uri = intent.getData();

        if(uri != null) {

            String scheme = uri.toString();
            String search = "cryptiaedit.free.public.jpeg:///";

            // Only URIs with this exact prefix are handled, and the rest of the string becomes the
            // storage path: prefix + "docs/a.jpg" gives "docs/a.jpg". Any other URI sets scheme to
            // null and is ignored.
            if (scheme.startsWith(search)) {
                scheme = scheme.substring(search.length(),scheme.length());
            } else {
                scheme = null;
            }

            if (scheme != null) {

                // Close any file left from an earlier intent so its connection is released before
                // a new one is opened.
                if (m_file != null) {
                    m_file.close();
                }
                m_file = new CrFile();

                // Open file in read-mode
                if (m_file.open("127.0.0.1", scheme, (short) 3)) {

                    String title = m_file.getPath();
                    // Keep the text after the last '/': "docs/a.jpg" gives "a.jpg", and a path
                    // with no slash gives index -1 + 1 = 0, so the whole path is kept.
                    title = title.substring(title.lastIndexOf('/') + 1);
                    setTitle(getString(R.string.ImageViewerTitle) + " : " + title);

                    viewFile(m_file);
                }
                else {
                    // A failed open leaves no file to close later in onBackPressed or onDestroy.
                    m_file = null;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Reset the title and release the connection before leaving, so a later intent starts from
        // an empty state.
        if (m_file != null) {
            setTitle(getString(R.string.ImageViewerTitle));
            m_file.close();
            m_file = null;
        }

        clearViewer();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (m_file != null) {
            m_file.close();
            m_file = null;
        }
        super.onDestroy();
    }

    public void clearViewer() {
        TouchImageView surface = (TouchImageView) findViewById(R.id.touchImageView);
        surface.setImageBitmap(null);
    }

    public void viewFile(CrFile file) {

        if (file != null) {

            // Read file data
            ByteBuffer buffer = ByteBuffer.allocate((int) file.getSize());
            long remain = file.getSize();
            int num = 4096;
            int len;

            byte[] data = new byte[num];

            // Requests 4096 bytes at a time until the expected size is used up or read returns -1.
            // If the server returns what is left each time, a 10000-byte file arrives as 4096 +
            // 4096 + 1808 bytes.
            do {
                len = file.read(data, num);
                if (len == -1) {
                    break;
                }
                remain -= len;
                buffer.put(data, 0, len);
            } while(remain > 0);

            // The whole backing array, sized from getSize, is decoded. BitmapFactory returns null
            // for data it cannot decode, which leaves the view empty.
            data = buffer.array();
            Bitmap bitMap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // Set the image
            TouchImageView img = (TouchImageView) findViewById(R.id.touchImageView);
            img.setImageBitmap(bitMap);
        }
    }
}

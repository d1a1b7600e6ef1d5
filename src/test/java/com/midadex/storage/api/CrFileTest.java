/*
 * Robolectric tests of CrFile against a CrFileServer over a temporary folder. They open a stored
 * file by name, read, seek, write past the end, truncate at the current position, and check the
 * bytes on disk. They also check that open fails for a missing file and with no server running.
 */
package com.midadex.storage.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midadex.stubs.CrFileServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrFileTest {

    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    @Test
    public void readsWritesSeeksAndTruncatesAFileOfTheStore() throws Exception {
        // A non-ASCII name, so opening tests how names with accents travel to the server.
        File stored = store.newFile("café.txt");
        Files.write(stored.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        CrFileServer server = new CrFileServer(store.getRoot()).start();
        try {
            CrFile file = new CrFile();
            assertTrue(file.open("127.0.0.1", "café.txt", (short) 3));
            assertEquals(10, file.getSize());

            byte[] buffer = new byte[4];
            assertEquals(4, file.read(buffer, 4));
            assertArrayEquals("0123".getBytes(), buffer);
            assertEquals(4, file.position());

            assertTrue(file.seek(8));
            // Writing 4 bytes at position 8 extends the 10-byte file to 12.
            assertEquals(4, file.write("abcd".getBytes()));
            assertEquals(12, file.getSize());

            assertTrue(file.seek(6));
            // Truncation cuts at the current position, 6, dropping the bytes just written.
            assertTrue(file.truncate());
            assertEquals(6, file.getSize());
            assertTrue(file.close());

            assertEquals("012345", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
            assertFalse(new CrFile().open("127.0.0.1", "missing.txt", (short) 3));
        } finally {
            server.close();
        }
    }

    @Test
    public void openWithNoServerFails() {
        // No server is started in this test, so open must fail.
        assertFalse(new CrFile().open("127.0.0.1", "café.txt", (short) 3));
    }
}

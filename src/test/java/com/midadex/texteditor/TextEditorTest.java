/*
 * Robolectric tests of TextEditor opening a plain-text URI whose path names a file in a temporary
 * store folder, with CrFileServer started on that folder before each test and closed after it.
 * Each test starts the editor on docs/notes.txt, optionally edits the EditText, then presses back:
 * after an edit a save dialog appears, and its answer decides whether the file on disk changes.
 * Every check on saved text reads the file directly from disk.
 */
package com.midadex.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.midadex.storage.free.R;
import com.midadex.stubs.CrFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

    /**
     * JUnit gives each test a fresh root folder and deletes it afterwards, so each test's file
     * edits never reach the next test.
     */
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private CrFileServer server;
    private File file;

    @Before
    public void startServer() throws Exception {
        // The server binds the fixed port 5001, so it must be closed in stopServer, or the next
        // test's server cannot bind the port.
        server = new CrFileServer(store.getRoot()).start();
        new File(store.getRoot(), "docs").mkdir();
        file = new File(store.getRoot(), "docs/notes.txt");
        // Two lines with no trailing newline; start and noLeavesTheFileAsItWas compare against
        // this exact text.
        Files.write(file.toPath(), "first line\nsecond line".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private TextEditor start() {
        TextEditor editor = Robolectric.buildActivity(TextEditor.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cryptiaedit.free.public.plain-text:///docs/notes.txt"))).setup().get();
        // While a file is open the title carries its name; backWithNoEditClosesWithoutAsking
        // checks that it returns to plain "Text Editor" on close.
        assertEquals("Text Editor : notes.txt", editor.getTitle().toString());
        return editor;
    }

    private static String contents(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // Back after an edit asks to save; the answer's button is pressed
    private static void answer(TextEditor editor, int button) {
        editor.onBackPressed();
        // The dialog that onBackPressed just showed; a null here would mean back asked nothing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Save changes to current file?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs the work queued on the main looper by the click, so the save or discard has
        // finished before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void yesWritesTheEditedTextToTheStore() throws Exception {
        TextEditor editor = start();
        EditText text = editor.findViewById(R.id.editText);
        assertEquals("first line\nsecond line", text.getText().toString());

        text.setText("short");
        answer(editor, DialogInterface.BUTTON_POSITIVE);

        assertEquals("short", contents(file));
        // After a save the editor also empties its text field.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void aCharacterAcrossTheFourKilobyteChunksStaysWhole() throws Exception {
        // 4095 one-byte letters plus a supplementary character, which takes 4 bytes in UTF-8, make
        // 4099 bytes, so the 4096-byte boundary falls after the character's first byte.
        String emoji = "a".repeat(4095) + "\uD83D\uDE00";
        Files.write(file.toPath(), emoji.getBytes(StandardCharsets.UTF_8));
        TextEditor editor = start();
        EditText text = editor.findViewById(R.id.editText);
        assertEquals(emoji, text.getText().toString());

        // Any change, even one character, counts as an edit and makes back ask.
        text.append("!");
        answer(editor, DialogInterface.BUTTON_POSITIVE);

        assertEquals(emoji + "!", contents(file));
    }

    @Test
    public void noLeavesTheFileAsItWas() throws Exception {
        TextEditor editor = start();
        ((EditText) editor.findViewById(R.id.editText)).append(" and more");
        // The negative button still finishes the editor, as answer asserts, but nothing is
        // written.
        answer(editor, DialogInterface.BUTTON_NEGATIVE);

        assertEquals("first line\nsecond line", contents(file));
    }

    @Test
    public void backWithNoEditClosesWithoutAsking() throws Exception {
        TextEditor editor = start();
        editor.onBackPressed();

        // Null means no dialog was shown at all during this test.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(editor.isFinishing());
        assertEquals("Text Editor", editor.getTitle().toString());
    }
}

/*
 * Shows a file received by intent in an EditText and writes the edited text back on request.
 * onCreate sets up a change watcher and passes the launching intent to onNewIntent, which strips a
 * fixed URI prefix to get a path, opens it as a CrFile and loads its bytes through viewFile. The
 * m_fileModified flag, set by the watcher only while a file is open, decides in onBackPressed
 * whether to ask before saving through saveFile. Every exit path closes m_file and clears the
 * editor before the activity goes back.
 */
package com.midadex.texteditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.midadex.storage.api.CrFile;
import com.midadex.storage.free.R;

import java.io.ByteArrayOutputStream;

public class TextEditor extends Activity 
{
	/**
	 * Reset after loading, saving or discarding; onBackPressed reads it to decide whether to
	 * prompt.
	 */
	private boolean m_fileModified = false;
	/**
	 * Null when nothing is open or the open failed; closed before it is replaced or released.
	 */
	private CrFile m_file = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.texteditor_main);
        
        EditText editText = (EditText)findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Without this check, text entered while no file is open would mark the editor as
				// modified.
				if(m_file != null)
				{
					m_fileModified = true;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        // Lifting thread restrictions lets the CrFile calls below do their I/O on the main thread
        // without StrictMode stepping in.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
        StrictMode.setThreadPolicy(policy);
        
		// The launching intent goes through the same path as later intents, so the first file is
		// opened here.
		Intent intent = getIntent();
		if(intent != null)
			onNewIntent(intent);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
		Uri data = intent.getData();
		if(data != null)
		{
	        String fullPath = null;
	        String uri = data.toString();
	        // Only URIs with exactly this prefix are accepted, and the path is whatever follows
	        // it; any other URI leaves fullPath null and nothing is opened.
	        String FileProviderAuthority = "cryptiaedit.free.public.plain-text:///"; 
	        if(uri.startsWith(FileProviderAuthority))
	        {
		        fullPath = uri.substring(FileProviderAuthority.length(), uri.length());
	        }
	        
	        if(fullPath != null)
	        {
	        	// The previous file is closed before its reference is overwritten.
	        	if(m_file != null)
	        		m_file.close();
	        	m_file = new CrFile();
	        	if(m_file.open("127.0.0.1", fullPath, (short) 3))
	        	{
	        		String fileName = m_file.getPath();
	        		// The title shows only the last path segment; with no '/', lastIndexOf gives
	        		// -1 and substring(0) keeps the whole name.
	        		int start = fileName.lastIndexOf('/');
	        		
	        		this.setTitle(getString(R.string.TextEditorTitle) + " : " + fileName.substring(start+1));
	        		
	        		viewFile(m_file);

	        		m_fileModified = false;
	        	}
	        	else
	        	{
	        		// After a failed open no file is held, so edits are not tracked and back does
	        		// not prompt.
	        		m_file = null;
	        	}
	        }
		}
    	
    }
 
    @Override
    public void onBackPressed()
    {
    	if(m_fileModified)
    	{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("File has changed")
			.setMessage("Save changes to current file?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	if(m_file != null)
			        {
		        		// Saving comes before close because saveFile writes through the open
		        		// handle.
		        		saveFile(m_file);
		        		
		        		TextEditor.this.setTitle(getString(R.string.TextEditorTitle));
		        		
		        		m_file.close();
		        		
		        		m_file = null;
			        }
		        		
		        	m_fileModified = false;
		        	
		        	clearEditor();
		        	
		        	// The qualified super call runs the default back behaviour instead of this
		        	// override.
		        	TextEditor.super.onBackPressed();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
		        	if(m_file != null)
			        {
			        	TextEditor.this.setTitle(getString(R.string.TextEditorTitle));
			        	m_file.close();
			        	m_file = null;
			        }
			        	
			        m_fileModified = false;
			        
			        clearEditor();
			        
			        TextEditor.super.onBackPressed();
				}
			})
			.show();
    		
    	}
    	else
    	{
        	// No unsaved changes: the same teardown as the No button, without a dialog.
        	if(m_file != null)
	        {
	        	TextEditor.this.setTitle(getString(R.string.TextEditorTitle));
	        	m_file.close();
	        	m_file = null;
	        }
	        	
	        m_fileModified = false;
	        clearEditor();
	        
	        super.onBackPressed();
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	// Releases the file when the activity ends without going through onBackPressed.
    	if(m_file != null)
    	{
    		m_file.close();
    		m_file = null;
    	}
    	super.onDestroy();
    }
    
    public void clearEditor()
    {
		EditText editText = (EditText)findViewById(R.id.editText);
		editText.setText("");    	
    }

    public void viewFile(CrFile file)
    {
    	// Reads in chunks of up to 4096 bytes until the size from getSize is used up or read
    	// returns -1; a 10000-byte file takes reads of 4096, 4096 and 1808. The text is appended,
    	// so any existing editor content stays in front of it.
    	if(file != null)
    	{
    		EditText editText = (EditText)findViewById(R.id.editText);
    		long readed = file.getSize();
    		
			byte readedData[] = new byte[4096];
			// Decoded once at the end, so a character split between two reads stays whole
			ByteArrayOutputStream text = new ByteArrayOutputStream();
    		do
    		{
    			int rd = file.read(readedData, 4096);
    			if(rd == -1)
    				break;
    			
    			readed -= rd;
    			
    			text.write(readedData, 0, rd);
    		}
    		while(readed > 0);
    		editText.append(text.toString());
    		
    		// Cleared because the append above fires the text watcher.
    		m_fileModified = false;
    	}
    }
    
    /**
     * Rewrites the file from the start: seek to 0, truncate, then write the editor text in chunks
     * of up to 4096 characters, each encoded separately. A false from seek or truncate, or -1 from
     * write, stops the save with nothing reported.
     */
    public void saveFile(CrFile file)
    {
    	if (file != null)
    	{
    		if (file.seek(0))
    		{
    			if (file.truncate())
    			{
    				EditText editText = (EditText)findViewById(R.id.editText);
    				String text = editText.getText().toString();
    				long writelen = text.length();
    				int pos = 0;
    				// For example, 10000 characters are written as ranges 0..4096, 4096..8192 and
    				// 8192..10000.
    				int end = (int) Math.min(4096, writelen);
    				do
    				{
    					// A chunk ends before a surrogate pair that it would split
    					if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1)))
    						end--;
    					long written = file.write(text.substring(pos, end).getBytes());
    					if (written == -1)
    					{
    						break;
    					}
    					pos = end;
    					// Remaining is counted in characters, not in written bytes
    					writelen = text.length() - pos;
    					// end grows by at most the characters remaining, so it never passes
    					// text.length().
    					end += Math.min(4096, writelen);
    				}
    				while (writelen > 0);
    			}
    		}
    	}
    }
}

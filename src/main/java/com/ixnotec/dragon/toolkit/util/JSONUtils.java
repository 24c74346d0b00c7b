/*
 * Writes a JSONObject to a file or stream as its toString text, and reads one back by buffering a
 * stream's characters into one string and parsing it. The file methods open a stream and hand it
 * to the stream methods, which close it in a finally block.
 */
package com.ixnotec.dragon.toolkit.util;

import com.ixnotec.dragon.toolkit.util.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	//quick utility method to write JSON objects to a file.
	public static void saveToFile(JSONObject jsobj, File file) throws IOException, JSONException {
		Checker.checkNotNull("file", file);
		saveToStream(jsobj, new FileOutputStream(file));
	}
	
	
	/**
	 * Save json to output stream. Closes stream.
	 * @param jsobj the object to serialize
	 * @param os output stream
	 * @throws JSONException 
	 */
	public static void saveToStream(JSONObject jsobj, OutputStream os) throws IOException, JSONException {
		Checker.checkNotNull("json", jsobj);
        Checker.checkNotNull("os", os);

		OutputStreamWriter w = null;
		
		try {
			w = new OutputStreamWriter(os);
			// toString produces compact text with no indentation.
			w.write(jsobj.toString());
        }
        finally {
            if (w != null) {
                // Closing the writer flushes its buffered characters and also closes os; without
                // it the text may never reach the stream.
                w.close();
            }
            else if (os != null) {
                // Reached only if the writer constructor threw, so os still gets closed.
                os.close();
            }
        }
	}
	
	//quick utility method to read JSONObject from a file. 
	public static JSONObject readFromFile(File file) throws IOException, JSONException {

		Checker.checkNotNull("file", file);
		return readFromStream(new FileInputStream(file));
			
	}
	
	
	public static JSONObject readFromStream(InputStream is) throws IOException, JSONException {
		Checker.checkNotNull("is", is);
		InputStreamReader r = null;
		StringBuffer wad = new StringBuffer();
		
		final char buffer[] = new char[1024];
		
		try {
			r = new InputStreamReader(is);
			int read = 0;
			 
			// Each read returns at most 1024 chars and -1 at end, e.g. 2500 chars take reads of
			// 1024, 1024 and 452.
			while ( (read = r.read(buffer)) > 0) {
				wad.append(buffer, 0, read);
			}
		} 
		finally {
            if (r != null) {
                r.close();
            }
            else if (is != null) {
                is.close();
            }
        }

		// Empty or malformed text throws JSONException here, after the stream is already closed.
		return new JSONObject(wad.toString());

	}
	

		
}

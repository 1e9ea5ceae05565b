/*
 * Holds a byte-for-byte file copy and a check for a connected active network.
 */
package nl.dorretix.figurerunning.util;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IoUtil {
	/**
	 * Copies in 1024-byte chunks until read returns -1; IO errors are only printed, so the method
	 * returns normally even when the copy stopped partway.
	 */
	public static void copyFile(File src, File dst) {
		BufferedOutputStream output = null;
		FileInputStream input = null;
		try {
			byte buf[]=new byte[1024];
			int len;

			output = new BufferedOutputStream(new FileOutputStream(dst));
			input = new FileInputStream(src);

			while((len = input.read(buf)) != -1){
				output.write(buf, 0, len);
			}

			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed in its own try, so an error closing one still lets the other
			// close.
			if(output != null) try { output.close(); } catch (IOException e) { e.printStackTrace(); }
			if(input != null) try { input.close(); } catch (IOException e) { e.printStackTrace(); }		
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no active network, and also when one exists but is not
		// connected.
		if (conManager.getActiveNetworkInfo() != null && conManager.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}
}

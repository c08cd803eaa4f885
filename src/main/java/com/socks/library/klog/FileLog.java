/*
 * Each call appends one timestamped line to a file in the given directory and reports to Logcat
 * whether the write worked. printFile formats the line, and save writes it as UTF-8. Once the file
 * passes MAX_SIZE, the next write replaces its contents instead of adding to them, so the file
 * stays near one megabyte.
 */
package com.socks.library.klog;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLog {

	public final static int MAX_SIZE = 1024 * 1024; 	// 1M
	public static final SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

	public static void printFile(final String tag, final File targetDirectory, String fileName, final String logHead, String lines) {
		if (fileName == null) {
			// A null name falls back to the fixed default name from getFileName.
			fileName = getFileName();
		}

		StringBuilder sb = new StringBuilder();
		String time;
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while it formats.
		synchronized (dataFormat) {
			time = dataFormat.format(new Date());
		}
		sb.append(String.format("TIME:%1s, TAG:%2s, MSG:%3s\n",time, tag, lines));

		final boolean rs = save(targetDirectory, fileName, sb.toString());
		if (rs) {
			Log.d(tag, logHead + " save log success ! location is >>>" + targetDirectory.getAbsolutePath()+"/"+fileName);
		} else {
			Log.e(tag, logHead + "save log fails !");
		}

	}

	// 保存到本地log文件
	private static boolean save(File targetDirectory,String fileName, String text) {
		
		File file = null;
		boolean append = false;

		file = new File(targetDirectory, fileName);
		// A file of 1,048,577 bytes is overwritten, while one of exactly 1,048,576 bytes is
		// appended to. A missing file gets append mode, and opening the stream creates it.
		if (file.exists() && file.length() > MAX_SIZE) {
			append = false;
		} else {
			append = true;
		}

		OutputStream out = null;

		try {
			out = new FileOutputStream(file, append);
			OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(text);
			writer.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Errors on close are ignored, so save still returns true after a successful write.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e2) {
				}
			}
		}
		return true;
	}
	
	private static String getFileName() {
		return "KLog_default.txt";
	}
}

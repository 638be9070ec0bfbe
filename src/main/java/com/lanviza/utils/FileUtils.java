/*
 * Reads and writes whole files as byte arrays, UTF-8 text or Java-serialized objects. All safe
 * writes funnel into writeEntireFileSafely(File, byte[]), which writes a sibling temporary file
 * and renames it over the target; the text and object overloads only turn their input into bytes
 * first. The safe writers log failures instead of throwing, while the plain read and write helpers
 * pass IOException to the caller.
 */
package com.lanviza.utils;

import android.util.Log;

import com.lanviza.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtils {

	/**
	 * Writes to a temporary file and renames it into place, so a reader never sees half a file.
	 * Errors are logged, not thrown.
	 */
	public static void writeEntireFileSafely(File file, byte[] data) {
		// For "a/state" the temporary file is "a/state.tmp"; a leftover from an earlier failed
		// write is simply overwritten.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			writeEntireFile(tmp.getPath(), data);
			// renameTo reports failure by returning false, so it is turned into an IOException to
			// reach the cleanup below.
			if (!tmp.renameTo(file)) {
				throw new IOException("Could not rename " + tmp);
			}
		} catch (IOException e) {
			tmp.delete();
			Log.e(Config.TAG, "Could not write " + Strings.clean(file.getPath()), e);
		}
	}

	public static void writeEntireFileSafely(File file, String text) {
		try {
			writeEntireFileSafely(file, text.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(Config.TAG, "Could not write " + Strings.clean(file.getPath()), e);
		}
	}

	/**
	 * Stores a serializable object (e.g. a HashMap) for {@link #readObject}.
	 */
	public static void writeEntireFileSafely(File file, Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// A non-serializable object throws NotSerializableException, an IOException, so
			// nothing is written; closing then flushes the stream so the array holds all of it.
			out.writeObject(object);
			out.close();
			writeEntireFileSafely(file, bytes.toByteArray());
		} catch (IOException e) {
			Log.e(Config.TAG, "Could not write " + Strings.clean(file.getPath()), e);
		}
	}

	public static void writeEntireFile(String path, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public static String readEntireFile(File file) throws IOException {
		return new String(readBytes(file), "UTF-8");
	}

	public static String readEntireFile(String path) throws IOException {
		return readEntireFile(new File(path));
	}

	/**
	 * Null when the file cannot be read.
	 */
	public static byte[] readEntireFileRaw(File file) {
		try {
			return readBytes(file);
		} catch (IOException e) {
			Log.e(Config.TAG, "Could not read " + Strings.clean(file.getPath()), e);
			return null;
		}
	}

	public static Object readObject(String path) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	private static byte[] readBytes(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The whole file is buffered in memory, 4096 bytes per read, until read returns -1 at
			// end of file.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}

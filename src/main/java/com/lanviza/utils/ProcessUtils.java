/*
 * Inspects processes through ActivityManager and the Linux /proc file system. It reports whether
 * the current process hosts a running service, and it finds orphaned logcat processes owned by a
 * given uid. getLogcatZombiePIDS walks every numeric /proc entry, filters by uid through
 * getUidOfProcess and its shared pid-to-uid cache, then filters by name, and confirms each
 * candidate with isLogcatZombiePID. Every read of /proc/<pid>/status closes its reader in finally
 * and treats any error as a non-match.
 */
package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessUtils {

	// Process ID to User ID map, used as cache
	private static Map<Integer, Integer> pidToUid = new HashMap<Integer, Integer> (64);


	/**
	 * Matches running services against this process id and returns the short class name of the
	 * first match, or null when this process runs no service.
	 */
	public static String getServiceName(Context context) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		int pid = android.os.Process.myPid();

		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.pid == pid) {
				return service.service.getShortClassName();
			}
		}

		return null;
	}

	/**
	 * Same scan as getServiceName, but it only reports whether a match exists.
	 */
	public static boolean isService(Context context) {

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		int pid = android.os.Process.myPid();

		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.pid == pid) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads /proc/<pid>/status line by line and returns true as soon as the Uid, PPid and Name
	 * lines have all matched. The owner uid must equal the argument, the parent must be pid 1
	 * (init, which adopts processes whose parent has exited), and the name must be exactly
	 * "logcat". Any mismatch returns false at once, and a missing file or missing line also gives
	 * false.
	 */
	public static boolean isLogcatZombiePID(int pid, int uid) {

		BufferedReader reader = null;

		try {

			reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"));

			boolean isLogcat = false;
			boolean isUid = false;
			boolean isPPid = false;

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {

				if (line.startsWith("Uid:")) {
					// The line looks like "Uid:\t10123\t10123\t10123\t10123"; splitting on single
					// whitespace characters puts the real uid at index 1.
					int processUid = Integer.valueOf(line.split("\\s")[1]);
					// must belong to the given uid
					if (processUid != uid) {
						return false;
					}
					isUid = true;
				}

				if (line.startsWith("PPid:")) {
					// check logcat's parent id
					int ppid = Integer.valueOf(line.split("\\s")[1]);
					if(ppid != 1) {
						return false;
					}
					isPPid = true;
				}

				if (line.startsWith("Name:")) {
					// check process name, must be exact
					String name = line.split("\\s")[1];
					if (!name.equals("logcat")) {
						return false;
					}
					isLogcat = true;
				}

				// early termination
				if (isLogcat && isUid && isPPid) {
					return true;
				}
			}

		} catch (Throwable t) {
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (Throwable t) {}
			}
		}

		return false;
	}

	/**
	 * Returns -1 when the text is not a decimal integer.
	 */
	public static int getUidOfProcess(String pid) {
		try {
			return getUidOfProcess(Integer.valueOf(pid));
		} catch (NumberFormatException ignored) {
			// nop
		}
		return -1;
	}

	public static int getUidOfProcess(int pid) {

		BufferedReader reader = null;

		try {


			// A cached answer, including a cached -1, skips the file read.
			if (pidToUid.containsKey(pid))
				return pidToUid.get(pid);

			reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"));

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith("Uid:")) {
					int uid = Integer.valueOf(line.split("\\s")[1]);
					pidToUid.put(pid, uid);
					return uid;
				}
			}

		} catch (Exception e) {
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
		}

		// uid could not be read; cache -1 to avoid future access attempts.
		pidToUid.put(pid, -1);

		return -1;
	}

	public static List<String> getAllRunningProcessIds() {

		String[] procs = new File("/proc/").list(); //Open Dir /proc

		List<String> pids = new LinkedList<String>();

		// Keeps only numeric entries, which are the process directories; names such as "self" fail
		// parseInt.
		for (int i = 0; i < procs.length; i++) {
			if (isInteger(procs[i])) {
				pids.add(procs[i]);
			}
		}

		return pids;
	}

	private static boolean isInteger(String name) {
		try {
			Integer.parseInt(name);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns "" when no Name line is read, so the caller's name.equals never sees null.
	 */
	private static String getProcessName(String pid) {

		String name = "";
		BufferedReader reader = null;

		try {
			String filename = "/proc/" + pid + "/status";
			reader = new BufferedReader(new FileReader(filename));

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith("Name:")) {
					name = line.split("\\s")[1];
					break;
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (Exception ignored) {
				}
			}
		}

		return name;
	}

	/**
	 * Builds a string in which each match is prefixed by a comma, for example ",1234,5678". No
	 * match gives "".
	 */
	public static String getLogcatZombiePIDS(int uid) {

		String ppids = "";

		List<String> pids = getAllRunningProcessIds();

		for (String pid : pids) {
			// The uid check runs first, so the cached lookup rules out most processes before their
			// status file is read for the name.
			int processUid = getUidOfProcess(pid);
			if (processUid == uid) {
				String name = getProcessName(pid);
				// Only a logcat whose parent has gone counts as a zombie
				if (name.equals("logcat") && isLogcatZombiePID(Integer.valueOf(pid), uid)) {
					ppids += "," + pid;
				}
			}
		}

		return ppids;
	}
}

/*
 * Stand-in for the device's root shell library, which is outside code that cannot be had here.
 * It looks at this machine for real: su and busybox on the PATH, and runs commands through su.
 */
package thirdparty.root.shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ShellExec {

	public static boolean isRootAvailable() {
		return findOnPath("su");
	}

	public static boolean isBusyboxAvailable() {
		return findOnPath("busybox");
	}

	/**
	 * Asks su for a root shell; true when it answers as uid 0.
	 */
	public static boolean isAccessGiven() throws TimeoutException {
		return isRootAvailable() && run("id -u", 10000) == 0;
	}

	/**
	 * Runs the command through su and returns its exit code.
	 */
	public static int run(String command, int timeoutMillis) throws TimeoutException {
		try {
			Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
			if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
				process.destroy();
				throw new TimeoutException(command);
			}
			return process.exitValue();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	private static boolean findOnPath(String name) {
		String path = System.getenv("PATH");
		if (path == null) {
			return false;
		}
		for (String dir : path.split(File.pathSeparator)) {
			if (new File(dir, name).canExecute()) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Supplies the time stamp for log lines and starts external commands.
 */
package mata.common.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemControl {

	/** The time stamp of log lines. */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public void runExec(String command) throws IOException {
		// The process is started but not waited for, and its output is not read.
		Runtime.getRuntime().exec(command);
	}
}

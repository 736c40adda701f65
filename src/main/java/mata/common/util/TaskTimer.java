/*
 * Timer task that watches the start config and shuts the crawler down on request. Each run reloads
 * the properties at MainCrawler.fileStart, copies startcrawl into the static start, and caches the
 * pid once. When start is "stop", it sets fromTimer, clears pid in the file, logs the shutdown,
 * and runs taskkill on the cached pid.
 */
package mata.common.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.TimerTask;

import mata.main.crawl.MainCrawler;

public class TaskTimer extends TimerTask {
	public String fileStart = MainCrawler.fileStart;
	public static String start = "start";
	public static boolean fromTimer = false;

	public void run() {
		try {
			FileInputStream in = new FileInputStream(fileStart);
			Properties prop = new Properties();
			prop.load(in);
			in.close();
			start = prop.getProperty("startcrawl");
			if (MainCrawler.pidString.length() < 1) {
				MainCrawler.pidString = prop.getProperty("pid");
				// Only the text before "@" is kept, so "1234@host" gives "1234".
				String[] pidStrings = MainCrawler.pidString.split("@");
				MainCrawler.pidString = pidStrings[0];
			}
			if (start.equals("stop")) {
				FileManager fm = new FileManager();
				fm.fileWriter(MainCrawler.currentFolder + "\\log.txt",
						SystemControl.getCurrentTime()
								+ " - TYRING TO SHUTDOWN", true);
				fromTimer = true;
				FileOutputStream out = new FileOutputStream(fileStart);
				// The cleared pid is saved before taskkill runs.
				prop.setProperty("pid", "");
				prop.store(out, null);
				out.close();
				fm.fileWriter(MainCrawler.currentFolder + "\\log.txt",
						SystemControl.getCurrentTime()
								+ " - CRAWLER STOPED", true);
				new SystemControl().runExec("taskkill /PID "
						+ MainCrawler.pidString + " /F");
			}

		} catch (FileNotFoundException e) {
			new FileManager().fileWriter(MainCrawler.currentFolder
					+ "\\log.txt", SystemControl.getCurrentTime()
					+ " - START.CFG NOT FOUND", true);
			e.printStackTrace();
		} catch (IOException e) {
			new FileManager().fileWriter(MainCrawler.currentFolder
					+ "\\log.txt", SystemControl.getCurrentTime()
					+ " - ERROR STOPPING CRAWLER", true);
			e.printStackTrace();
		}
	}
}

/*
 * Runs a crawler that never exits. At startup it records the files already in the output folder,
 * reads its settings from configrun.cfg, writes its process name to start.cfg and starts a
 * repeating timer task. Each loop pass runs pending posts, gets photo URLs for the configured
 * search from InstagramCrawlParse, fetches the comments for each URL, sleeps for the configured
 * delay and may write a CrawlControl script. The static fields hold settings that main sets before
 * the loop reads them.
 */
package mata.main.crawl;

import com.dalnera.crawl.InstagramCrawlParse;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Timer;

import mata.cax.indexer.Post;
import mata.common.util.FileManager;
import mata.common.util.SystemControl;
import mata.common.util.TaskTimer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class MainCrawler {

    public static String out = "c:\\test\\output";
    public static String fileStart = "d:\\start.cfg";
    public static String currentFolder = "";
    public static String searchtype = "";
    public static String search = "";
    public static boolean usesearchasfilter = true;
    public static int delaybetweenrequest = 0;
    public static ArrayList<File> existFile = null;
    public static String pidString = "";

    public static void main(String[] args) throws Exception {
        String fileConfig = "";
        FileManager fm = new FileManager();
        existFile = new ArrayList<File>();

        currentFolder = fm.getExecuteFileLoc();
        out = currentFolder + "\\outputcrawler";
        fm.createDir(out);

        try {
            // Both TrueFileFilter arguments make listFiles accept every file and descend into
            // every subdirectory, so existFile gets every file already under out.
            if (new File(out).exists()) {
                System.out.println("generate all crawled files");
                //all files already in the output folder
                Collection<File> files = FileUtils.listFiles(new File(out), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
                existFile.addAll(files);
            } else {
                System.out.println("first time crawling");
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
        //file of config
        fileConfig = currentFolder + "\\configrun.cfg";
        fileStart = currentFolder + "\\start.cfg";

        //delete list of recently crawled urls
        try {
            fm.deleteFile(currentFolder + "\\urlrecentlycrawled.txt");
        } catch (Exception er) {
            new FileManager().fileWriter(currentFolder + "\\log.txt", SystemControl.getCurrentTime() + " - ERROR DELETING FILE", true);
        }

        // A missing delaybetweenrequest makes Integer.parseInt throw, which ends main before any
        // crawling; a missing usesearchasfilter reads as false through Boolean.valueOf.
        Properties prop = new Properties();
        FileInputStream in = new FileInputStream(fileConfig);
        prop.load(in);
        in.close();
        //delay between crawls in seconds
        delaybetweenrequest = Integer.parseInt(prop.getProperty("delaybetweenrequest"));
        //search
        searchtype = prop.getProperty("searchtype");
        search = prop.getProperty("search");
        usesearchasfilter = Boolean.valueOf(prop.getProperty("usesearchasfilter"));
        System.out.println("keyword query search : " + search);

        // On common JVMs the runtime name has the form pid@hostname, so start.cfg records which
        // process is crawling.
        String pid = ManagementFactory.getRuntimeMXBean().getName();
        new FileManager().fileWriter(fileStart, "startcrawl=start\r\npid=" + pid, false);

        //task timer
        TaskTimer timerTask = new TaskTimer();
        // The true argument makes this a daemon timer, so it does not keep the JVM alive; the task
        // runs at once and then every 3000 ms.
        Timer timer = new Timer(true);
        timer.scheduleAtFixedRate(timerTask, 0, 3000);

        new FileManager().fileWriter(currentFolder + "\\log.txt", SystemControl.getCurrentTime() + " - CRAWLER STARTED", true);
        
        //run pending posts
        try{
        	// Pending posts run once before the loop and again at the start of each pass, and
        	// their exceptions are discarded so crawling goes on.
        	new Post().runPendingFile();
        }catch(Exception er){
        }

        while (true) {
        	try{
            	new Post().runPendingFile();
            }catch(Exception er){
            }
        	
            //instagram crawl
            InstagramCrawlParse igp = new InstagramCrawlParse();
            // crawl photo
            ArrayList<String> listCrawledPhotos = igp.getInstagramPhotoSearch(searchtype, search,usesearchasfilter);
            //crawl comment
            for (String urlPhoto : listCrawledPhotos) {
                // Comments are fetched one photo URL at a time, in the order the search returned
                // them.
                igp.getPhotoComments(urlPhoto);
            }

            //wait in seconds
            System.out.println("waiting " + delaybetweenrequest + " seconds for next crawl");
            new FileManager().fileWriter(currentFolder + "\\log.txt", SystemControl.getCurrentTime() + " - waiting " + delaybetweenrequest + " seconds for next crawl", true);
            // The delay is set in seconds, so a value of 30 becomes 30000 ms.
            Thread.sleep(delaybetweenrequest * 1000);
            // When TaskTimer.fromTimer is false after the wait, a script that launches
            // CrawlControl.jar from this folder is written and a restart is logged, but the loop
            // keeps running either way.
            if (!TaskTimer.fromTimer) {
                new FileManager().fileWriter(currentFolder + "\\CrawlControl.bat", "java -jar " + currentFolder + "\\CrawlControl.jar\r\nexit\r\n", false);
                new FileManager().fileWriter(currentFolder + "\\log.txt", SystemControl.getCurrentTime() + " - CRAWLER RE-STARTING", true);
            }
        }
    }
}

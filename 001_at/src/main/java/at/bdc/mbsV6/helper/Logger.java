package at.bdc.mbsV6.helper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log of the card module (singleton). Every entry is appended to the file
 * mbsV6.log in the folder named by the system property java.io.tmpdir.
 * Level 0 marks errors, 2 marks the trace of the normal flow.
 */
public class Logger {
    private static Logger instance = null;
    private File logFile = new File(System.getProperty("java.io.tmpdir"), "mbsV6.log");

    private Logger() {
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * @param msg   the text of the entry
     * @param level 0 = error, 2 = trace
     */
    public synchronized void log(String msg, int level) {
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + msg);
        } catch (Exception e) {
            // the log must never break the caller
        }
    }

    /**
     * writes the throwable with its stack trace as an error entry
     */
    public synchronized void log(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(sw.toString(), 0);
    }
}

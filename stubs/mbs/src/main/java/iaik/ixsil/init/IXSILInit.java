// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.init;

import java.io.PrintStream;
import java.util.Properties;

/**
 * Initializes the library (Santuario) and keeps its settings. The algorithm table is kept as given:
 * the callers create their algorithm objects themselves.
 */
public class IXSILInit {

	private static final Properties algorithms_ = new Properties();

	private static boolean printDebugLog_ = false;

	private static PrintStream debugLog_ = System.out;

	public static void init(Properties initProperties, Properties algorithmProperties, Properties keyManagerProperties) {
		org.apache.xml.security.Init.init();
		algorithms_.putAll(algorithmProperties);
	}

	public static void setAlgorithmProperty(String name, String implementingClass) {
		algorithms_.setProperty(name, implementingClass);
	}

	public static void setPrintDebugLog(boolean print) {
		printDebugLog_ = print;
	}

	public static void setDebugLogPrintStream(PrintStream stream) {
		debugLog_ = stream;
	}

	/** writes a line to the debug log while it is switched on */
	public static void debug(String message) {
		if (printDebugLog_) {
			debugLog_.println(message);
		}
	}
}

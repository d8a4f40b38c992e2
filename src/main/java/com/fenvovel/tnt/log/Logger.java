package com.fenvovel.tnt.log;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Logging utility providing logging capability
 */
public class Logger {
	/**
	 * Keys accepted by processCommands; on/off values are "y" and anything else.
	 */
	private static final String COMMAND_ENABLE_LOG = "e";
	private static final String COMMAND_SHOW_TIMESTAMP = "ts";
	private static final String COMMAND_SHOW_THREADID = "tr";
	private static final String COMMAND_SHOW_LOG_LEVEL = "p";
	private static final String COMMAND_SET_LOG_LEVEL = "l";
	private static final String COMMAND_SET_FILTERS = "f";
	private static final String COMMAND_VALUE_YES = "y";
	private static final String COMMAND_VALUE_NO = "n";
	/**
	 * Priorities are ordered and double as indexes into severityPrefixes, so the two must stay in
	 * step.
	 */
	public static final int INFO = 0;
	public static final int DEBUG = 1;
	public static final int ERROR = 2;
	public static final int RELEASE = 3;
	public static final int FATAL = 4;
	public static final String logSeparator = "|";
	public static String logInfo = "com.fenvovel.tnt.log.Logger";
	private static boolean logPriorityCode = true;
	private static boolean logThreadID = true;
	private static boolean logTimeStamp = true;
	public static boolean logEnabled = false;
	/**
	 * With the default of RELEASE, only RELEASE and FATAL messages pass until the level is
	 * lowered.
	 */
	private static int logPriority = RELEASE;
	public static final String severityPrefixes[] = { "INFO", "DEBUG", "ERROR",
		"RELEASE", "FATAL" };
	public static String remoteLogUrl = "http://stage.example/logserver/logServer.jsp";
	private static LogHandler handler = null;
	private static byte[] min = null;
	public static int PUSH_PORT = 0;

	/**
	 * Getter of the MIN field of the device
	 * 
	 * @return
	 */
	public static synchronized byte[] getMin() {
		return min;
	}

	/**
	 * Setter of the MIN.
	 * 
	 * @param min
	 *            the device min
	 */
	public static synchronized void setMin(String min) {
		// A null or blank MIN keeps the previously stored bytes.
		if (min != null && !"".equals(min.trim())) {
			Logger.min = min.getBytes();
		}
	}

	/**
	 * Initialise logger.
	 * 
	 * @param logenabled set if enable the log.
	 */
	public static void init(boolean logenabled) {
		setLogPriorityCode(true);
		setLogThreadID(true);
		setLogTimeStamp(true);
		// init(false) enables nothing; it only resets the three prefix flags to true.
		if (logenabled) {
			logEnabled = true;
			logPriority = DEBUG;
		}
	}

	/**
	 * Start the loggers handler.
	 */
	public static void start() {
		if (handler != null)
			handler.start();
	}

	/**
	 * Shutdown the logger permanently
	 */
	public static void shutdown() {
		// The flag is cleared first so that messages arriving during the stop are dropped.
		logEnabled = false;
		if (handler != null)
			handler.stop(true);
	}

	/**
	 * Getter of the log enable flag.
	 * 
	 * @return if the log is enabled.
	 */
	public static boolean isLogEnabled() {
		return logEnabled;
	}

	/**
	 * Enables or disables logging; disabling puts the handler into idle mode
	 */
	public static void enableLog(boolean logEnabled) {
		Logger.logEnabled = logEnabled;
		if (!logEnabled && handler != null) {
			handler.stop(false);
		}
	}

	/**
	 * Set the loggers handler
	 * 
	 * @param handler
	 *            a concrete implementation of the LogHandler interface
	 */
	public static void setHandler(LogHandler handler) {
		// The previous handler is shut down permanently before it is replaced, so only one handler
		// is ever held.
		if (Logger.handler != null) {
			Logger.handler.stop(true);
		}
		Logger.handler = handler;
	}

	/**
	 * Set the lowest priority messages that get logged. Values are clamped
	 * to the range INFO..FATAL.
	 * 
	 */
	public static void setLogPriority(int logPriority) {
		// Out-of-range levels are clamped, e.g. 7 becomes FATAL and -2 becomes INFO.
		if (logPriority > FATAL) {
			logPriority = FATAL;
		} else if (logPriority < INFO) {
			logPriority = INFO;
		}
		Logger.logPriority = logPriority;
	}

	/**
	 * Flag for turning on or off messages priority prefix
	 */
	public static void setLogPriorityCode(boolean logPriorityCode) {
		Logger.logPriorityCode = logPriorityCode;
	}

	/**
	 * Flag for turning on or off logging of thread id
	 */
	public static void setLogThreadID(boolean logThreadID) {
		Logger.logThreadID = logThreadID;
	}

	/**
	 * Flag for turning on or off logging timestamp for each message
	 */
	public static void setLogTimeStamp(boolean logTimeStamp) {
		Logger.logTimeStamp = logTimeStamp;
	}

	/**
	 * logs out a message with a given priority
	 * 
	 * @param message
	 *            a description of the event
	 * 
	 * @param nPriority
	 *            log message priority, one of the INFO, DEBUG, ERROR,
	 *            RELEASE or FATAL constants
	 * 
	 * @param strClass
	 *            class closed at the time of logging message
	 */
	private static void log(String message, int nPriority, String strClass) {
		// Separators are written even when a field is turned off, so positions stay fixed, e.g.
		// "||main|com.x.Y|msg|". nPriority indexes severityPrefixes directly, so it must be 0..4.
		if (logEnabled && (nPriority >= logPriority)
				&& Logger.contains(strClass)) {
			// Message sbuffer with fields separated by vertical bar
			// characters '|'
			// the message always ends with the @message parameter
			StringBuffer sbuffer = new StringBuffer();
			if (logPriorityCode) {
				sbuffer.append(severityPrefixes[nPriority]);
			}
			sbuffer.append(logSeparator);
			if (logTimeStamp) {
				Logger.appendCurrTime(sbuffer);
			}
			sbuffer.append(logSeparator);
			if (logThreadID) {
				sbuffer.append(Thread.currentThread().getName());
			}
			sbuffer.append(logSeparator);
			sbuffer.append(strClass).append(logSeparator).append(message).append(
					logSeparator);
			if (handler != null) {
				handler.log(sbuffer.toString());
			}
		}
	}

	/**
	 * Logs out a debug message
	 * 
	 * @param message
	 *            message to log out
	 * @param strClass
	 *            class closed at the time of logging message
	 */
	public static void debug(String message, String strClass) {
		log(message, DEBUG, strClass);
	}

	/**
	 * Logs out a release build message
	 * 
	 * @param message
	 *            message to log out
	 * 
	 * @param strClass
	 *            class closed at the time of logging message
	 */
	public static void release(String message, String strClass) {
		log(message, RELEASE, strClass);
	}

	/**
	 * Logs out a message for entering a particular method
	 * 
	 * @param strMethod
	 *            name of the entered method
	 * @param strClass
	 *            class name of the entered method
	 */
	public static void entry(String strMethod, String strClass) {
		log(strMethod + " ENTERED", INFO, strClass);
	}

	/**
	 * Logs out a message for exiting a particular method
	 * 
	 * @param strMethod
	 *            name of the exited method
	 * @param strClass
	 *            class name of the exited method
	 */
	public static void exit(String strMethod, String strClass) {
		log(strMethod + " EXITED", INFO, strClass);
	}

	/**
	 * Logs out an error message Error message should be logged when exception or
	 * signal is caught and when condition detected is known to cause a
	 * malfunction of functionality. Error message should be always diagnoseable
	 * without looking at other contexts, i.e. should contain all information to
	 * help to figure out where and how it happened.
	 * 
	 * @param message
	 *            message to log out
	 * 
	 * @param strClass
	 *            class closed at the time of logging message
	 */
	public static void error(String message, String strClass) {
		log(message, ERROR, strClass);
	}

	/**
	 * Logs out a fatal message. Fatal error is an error from which application
	 * cannot recover.
	 * 
	 * @param message
	 *            message to log out
	 * 
	 * @param strClass
	 *            class closed at the time of logging message
	 */
	public static void fatal(String message, String strClass) {
		log(message, FATAL, strClass);
	}

	/**
	 * Sets a white list of classes
	 * 
	 * @param strings
	 *            fully qualiffied class names, {null} - no filters means all
	 *            allowed
	 */
	public static void setFilters(String[] strings) {
		filters = strings;
	}

	private static String[] filters = new String[0];

	/**
	 * A null or empty filter list lets every class through. Otherwise a class passes if its name
	 * starts with any filter prefix.
	 */
	private static boolean contains(String strClass) {
		boolean ret = true;
		if (filters != null && filters.length != 0) {
			ret = false;
			for (int i = 0; i < filters.length; i++) {
				if (strClass.startsWith(filters[i])) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Appends the current local time as "year-month-day hour:minute:second"
	 */
	private static void appendCurrTime(StringBuffer strTimeBuf) {
	    // Fields are not zero-padded and MONTH is zero-based. For example, 9:05:03 on the 3rd of
	    // the 1st month prints "-1-3 9:5:3".
	    Calendar date = Calendar.getInstance(TimeZone.getDefault());
	  
	    strTimeBuf.append(date.get(Calendar.YEAR));
	    strTimeBuf.append("-");
	    strTimeBuf.append(date.get(Calendar.MONTH)+1);
	    strTimeBuf.append("-");
	    strTimeBuf.append(date.get(Calendar.DATE));
	    strTimeBuf.append(" ");
	    strTimeBuf.append(date.get(Calendar.HOUR_OF_DAY));
	    strTimeBuf.append(":");
	    strTimeBuf.append(date.get(Calendar.MINUTE));
	    strTimeBuf.append(":");
	    strTimeBuf.append(date.get(Calendar.SECOND));
	}

	/**
	 * Process logging commands
	 */
	public static void processCommands(String logCommands) {
		// This message is logged with the settings in force before the new commands are applied.
		debug("logCommands:" + logCommands, logInfo);
		Hashtable commands = Logger.parseCommands(logCommands);
		// Hashtable iteration order is unspecified, so commands run in no fixed order.
		Enumeration commKeys = commands.keys();
		while (commKeys.hasMoreElements()) {
			String command = (String) commKeys.nextElement();
			String value = (String) commands.get(command);
			Logger.handleCommand(command, value);
		}
	}

	private static void handleCommand(String command, String value) {
		if (COMMAND_SET_LOG_LEVEL.equals(command)) {
			try {
				int logLevel = Integer.parseInt(value);
				Logger.setLogPriority(logLevel);
				// The new level is logged after it is set, so this line shows only when DEBUG
				// passes the new threshold.
				Logger.debug("Log level set to:" + Logger.logPriority, Logger.logInfo);
			} catch (NumberFormatException e) {
				return;
			}
		} else if (COMMAND_ENABLE_LOG.equals(command)) {
			// Any value other than "y", including a misspelling, disables logging.
			if (COMMAND_VALUE_YES.equals(value)) {
				Logger.enableLog(true);
			} else {
				Logger.enableLog(false);
			}
		} else if (COMMAND_SHOW_TIMESTAMP.equals(command)) {
			if (COMMAND_VALUE_YES.equals(value)) {
				Logger.setLogTimeStamp(true);
			} else {
				Logger.setLogTimeStamp(false);
			}
			Logger.debug("setLogTimeStamp:" + Logger.logTimeStamp, Logger.logInfo);
		} else if (COMMAND_SHOW_LOG_LEVEL.equals(command)) {
			if (COMMAND_VALUE_YES.equals(value)) {
				Logger.setLogPriorityCode(true);
			} else {
				Logger.setLogPriorityCode(false);
			}
			Logger.debug("setLogPriorityCode:" + Logger.logPriorityCode, Logger.logInfo);
		} else if (COMMAND_SHOW_THREADID.equals(command)) {
			if (COMMAND_VALUE_YES.equals(value)) {
				Logger.setLogThreadID(true);
			} else {
				Logger.setLogThreadID(false);
			}
			Logger.debug("setLogThreadID:" + Logger.logThreadID, Logger.logInfo);
		} else if (COMMAND_SET_FILTERS.equals(command)) {
			// "n" clears the filters; any other value is read as a comma-separated prefix list.
			if (COMMAND_VALUE_NO.equals(value)) {
				Logger.setFilters(null);
				Logger.debug("removed filters.", logInfo);
			} else {
				Logger.setFilters(Logger.parseFilters(value));
			}
		}
	}

	/**
	 * Empty and blank entries are dropped, e.g. "a, ,b," gives {"a", "b"}.
	 */
	private static String[] parseFilters(String classes) {
		String[] filters = null;
		int index = classes.indexOf(",");
		Vector cnames = new Vector();
		while (index >= 0) {
			String className = classes.substring(0, index).trim();
			if (className.length() > 0) {
				cnames.addElement(className);
			}
			classes = classes.substring(index + 1);
			index = classes.indexOf(",");
		}
		if (classes != null && classes.trim().length() > 0) {
			cnames.addElement(classes.trim());
		}
		filters = new String[cnames.size()];
		cnames.copyInto(filters);
		return filters;
	}

	/**
	 * Splits on "|" into name=value pairs, e.g. "e=y|l=1" gives {e=y, l=1}. A repeated name keeps
	 * its last value.
	 */
	private static Hashtable parseCommands(String logCommands) {
		Hashtable commands = new Hashtable();
		// commands are separated by vertical bar characters '|'
		int index = logCommands.indexOf(Logger.logSeparator);
		while (index >= 0) {
			String command = logCommands.substring(0, index);
			Logger.parseCommand(command, commands);
			logCommands = logCommands
					.substring(index + Logger.logSeparator.length());
			index = logCommands.indexOf(Logger.logSeparator);
		}
		if (logCommands != null && !"".equals(logCommands.trim())) {
			Logger.parseCommand(logCommands, commands);
		}
		return commands;
	}

	private static void parseCommand(String command, Hashtable commands) {
		int index = command.indexOf("=");
		// Both the name and the value must be at least one character, so "=y", "e=" and "ab" are
		// skipped. The split is at the first "=", so a value may itself contain "=".
		if (command.length() < 3 || index < 1 || index == command.length() - 1) {
			// invalid command
			return;
		}
		String comName = command.substring(0, index);
		String comValue = command.substring(index + 1);
		System.out.println("command, key=" + comName + " value=" + comValue);
		commands.put(comName, comValue);
	}
}

/*
 * Static file logger. Each public call compares the level set by log.level in Environment against
 * its own level, then picks a named log file under log_root ("system" for the one-argument forms)
 * and appends a timestamped entry. getLogWriter caches one LogWriter per log name in loggers. On
 * the first write of a new day it renames the old file to name_yyyyMMdd.log and opens a fresh one
 * through createLogWriter. Every file and cache access goes through synchronized static methods,
 * so one thread at a time uses the writers and the shared date formats.
 */
package draledex.frame.na.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import draledex.frame.na.Environment;

/**
 * <BR><code>Log</code>는 다양한 로깅 메소드를 정의한 유틸리서이다.   
 * <BR>인스턴스화할 필요가 없으며, 클래스에서 바로 접근할 수 있는 static 멤버/메소드만을 정의하고 있다.
 * <BR>Log를 출력할 시스템에 대한 구분 명칭(systemName)을 별도로 설정할 수 있다. 전달되지 않을 경우에는
 * systemName은 기본값인 "system"을 값으로 가진다.
 * <BR><BR>Log의 Level은 다음과 같이 정의되며,
 * 각 Level을 명시한 Log를 출력하기 위해서는 아래의 Log Method를 사용해야 한다.
 * <UL>
 * <LI><code>TRACE</code>인 경우
 *  <UL><BR><code>Log.trace(Object)</code>
 *  <BR><code>Log.trace(Throwable)</code>
 *  <BR><code>Log.trace(String, Object)</code>
 *  <BR><code>Log.trace(String, Throwable)</code>
 *  </UL>
 * <LI><code>DEBUG</code>인 경우
 *  <UL><BR><code>Log.debug(Object)</code>
 *  <BR><code>Log.debug(Throwable)</code>
 *  <BR><code>Log.debug(String, Object)</code>
 *  <BR><code>Log.debug(String, Throwable)</code>
 *  </UL>
 * <LI><code>INFO</code>인 경우
 *  <UL><BR><code>Log.info(Object)</code>
 *  <BR><code>Log.info(Throwable)</code>
 *  <BR><code>Log.info(String, Object)</code>
 *  <BR><code>Log.info(String, Throwable)</code>
 *  </UL>
 * <LI><code>WARN</code>인 경우
 *  <UL><BR><code>Log.warn(Object)</code>
 *  <BR><code>Log.warn(Throwable)</code>
 *  <BR><code>Log.warn(String, Object)</code>
 *  <BR><code>Log.warn(String, Throwable)</code>
 *  </UL>
 * <LI><code>ERROR</code>인 경우
 *  <UL><BR><code>Log.error(Object)</code>
 *  <BR><code>Log.error(Throwable)</code>
 *  <BR><code>Log.error(String, Object)</code>
 *  <BR><code>Log.error(String, Throwable)</code>
 *  </UL>
 * <LI><code>FATAL</code>인 경우
 *  <UL><BR><code>Log.fatal(Object)</code>
 *  <BR><code>Log.fatal(Throwable)</code>
 *  <BR><code>Log.fatal(String, Object)</code>
 *  <BR><code>Log.fatal(String, Throwable)</code>
 *  </UL>
 * </UL>
 * 
 */
public class Log {

	/**
	 * The numeric order is what matters: a call is written only when getLogLevel() is at most the
	 * call's constant. For example, configured WARN (40) writes ERROR (50) but skips DEBUG (20).
	 */
	public static final int TRACE = 10;
	public static final int DEBUG = 20;
	public static final int INFO = 30;
	public static final int WARN = 40;
	public static final int ERROR = 50;
	public static final int FATAL = 60;
	
	/**
	 * Maps a log name to its open LogWriter. createLogWriter adds entries and daily rotation
	 * removes them, and both happen only inside synchronized methods.
	 */
	private static Hashtable loggers = new Hashtable();
	/**
	 * date_format gives the day key used to detect rotation and to suffix archived files.
	 * SimpleDateFormat is not thread-safe, and this format and milli_format are used only from
	 * synchronized methods.
	 */
	private static final SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Stamps each entry header down to milliseconds.
	 */
	private static final SimpleDateFormat milli_format = new SimpleDateFormat("yyyyMMdd HH:mm:ss SSS");
	/**
	 * This path is resolved once, when the class loads, so application.resource.root must already
	 * be set. Otherwise string concatenation makes the path start with the text "null".
	 */
	static File log_root = new File(System.getProperty("application.resource.root") + "/log");
	
	/**
	 * Maps the log.level text to a level constant on each call. Matching is exact and
	 * case-sensitive, so a missing or unrecognised value such as "warn" yields TRACE and every
	 * entry is written.
	 */
	private static int getLogLevel() {
		
		int result = TRACE; 
		
		String configured_level = Environment.getProperty("log.level");
	
		if (configured_level != null) {
			if (configured_level.equals("TRACE")) {
				result = TRACE; 
			} else if (configured_level.equals("DEBUG")) {
				result = DEBUG; 
			} else if (configured_level.equals("INFO")){
				result = INFO; 
			} else if (configured_level.equals("WARN")){
				result = WARN; 
			} else if (configured_level.equals("ERROR")){
				result = ERROR; 
			} else if (configured_level.equals("FATAL")) {
				result = FATAL;
			}
		} else {
			result = TRACE; 
		}
		
		return result;
		
	}
	
	/**
	 * Opens logname.log under log_root, creating it if absent, and registers the writer in
	 * loggers. On failure the stack trace is printed and the returned LogWriter is not cached. If
	 * opening the file failed, its logwriter is null, which write() treats as a signal to skip the
	 * entry.
	 */
	private static synchronized LogWriter createLogWriter(String logname) {
		
		LogWriter logw = new LogWriter();
		
		try {
				
			File f = new File(log_root, logname + ".log");
			
			if (!f.exists()) {
				if (!f.createNewFile())
					throw new Exception("Log.createLogWriter():Cannot create " + logname + ".log file.");
			}
			
			// Append mode, so reopening a file already used today keeps its earlier entries.
			logw.logwriter = new FileWriter(f, true);
			logw.logfile = f;
			loggers.put(logname, logw);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return logw;
		
	}
	
	/**
	 * Returns today's FileWriter for logname, or null on failure. With no cached writer it scans
	 * log_root for logname.log. A file last modified today is reopened for append, an older file
	 * is first renamed to logname_<its yyyyMMdd>.log, and no file means a new one is created. With
	 * a cached writer it reopens if the file has disappeared, reuses the writer if the file was
	 * touched today, and otherwise flushes, closes, uncaches and renames before reopening.
	 */
	private static synchronized FileWriter getLogWriter(String logname) {
		
		FileWriter result = null;
	
		try {
			
			LogWriter logw = (LogWriter)loggers.get(logname);
			
			if (logw == null) {
				
				File f = null;
				// listFiles returns null when log_root is not an existing directory. The loop then
				// throws NullPointerException, the catch prints it, and null is returned, so
				// nothing is logged.
				File[] files = log_root.listFiles();
				
				for (int i=0; i < files.length; i++) {
					if (files[i].getName().equals(logname + ".log")) {
						f = files[i];
					}
				}
				
				if (f != null) {
					
					// Rotation goes by the calendar day of lastModified. A file last written on an
					// earlier day formats to a different yyyyMMdd string than today, so it is
					// archived under that earlier date.
					String last_date = date_format.format(new Date(f.lastModified()));
					String today = date_format.format(new Date(System.currentTimeMillis()));
						
					if (last_date.equals(today)) {
						result = createLogWriter(logname).logwriter;
					} else {
						// 이전 날짜의 로그 파일은 날짜를 붙여 보관한다.
						if (f.renameTo(new File(log_root, logname + "_" + last_date + ".log"))) {
							result = createLogWriter(logname).logwriter;
						} else {
							// The thrown exception is caught below, leaving result null, so this
							// call's entry is dropped.
							throw new Exception("Log.getLogWriter(): Cannot rename " + logname + ".log to " + logname + "_" + last_date + ".log");
						}
					}
						
				} else {
					result = createLogWriter(logname).logwriter;
				}
				
			} else {
				
				// If the file was deleted or moved, the cached writer still points at the old
				// handle. Closing it and recreating the writer starts a new logname.log, and
				// createLogWriter's put replaces the stale cache entry.
				if ( !logw.logfile.exists() ) {
					
					logw.logwriter.close();
					result = createLogWriter(logname).logwriter;
					
				} else {  
				
					String last_date = date_format.format(new Date(logw.logfile.lastModified()));
					String today = date_format.format(new Date(System.currentTimeMillis()));
						
					if (last_date.equals(today)) {
						result = logw.logwriter;
					} else {
						// The entry is removed before the rename. If the rename fails and throws,
						// the next call takes the uncached path and retries the archive instead of
						// reusing the closed writer.
						loggers.remove(logname);
						logw.logwriter.flush();
						logw.logwriter.close();
							
						if (logw.logfile.renameTo(new File(log_root, logname + "_" + last_date + ".log"))) {
							result = createLogWriter(logname).logwriter;
						} else {
							throw new Exception("Log.getLogWriter(existing): Cannot rename " + logname + ".log to " + logname + "_" + last_date + ".log");
						}
							
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (result == null) {
				// Signals on standard output that this entry will be skipped by write().
				System.out.println("############ : result logwriter is null..");	
			}
		}
		
		return result;
		
	}
    
	/**
	 * Writes a CRLF-framed header "[LEVEL : yyyyMMdd HH:mm:ss SSS]", then message.toString(), and
	 * flushes after every entry. The message is also echoed to standard output. message must be
	 * non-null, since toString() is called on it and only IOException is caught.
	 */
	private static synchronized void write(String level, FileWriter logwriter, Object message) {
		
		if (logwriter == null) return;
		try {
			logwriter.write("\r\n[" + level + " : " + milli_format.format(new Date()) + "]\r\n");
			System.out.println(logwriter + " : " + message);
			logwriter.write(message.toString());
			logwriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the same header, then the throwable's full stack trace printed through a PrintWriter
	 * over the log writer. The following flush pushes the trace to the file. Nothing is echoed to
	 * standard output here.
	 */
	private static synchronized void write(String level, FileWriter logwriter, Throwable throwable) {
		
		if (logwriter == null) return;
		try {
			logwriter.write("\r\n[" + level + " : " + milli_format.format(new Date()) + "]\r\n");
			throwable.printStackTrace(new PrintWriter(logwriter));
			logwriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/************************************************
	* Trace Logger
	*************************************************/
	public static void trace(Object message) {
		
		// TRACE is the lowest level, so this test passes only when log.level is TRACE, missing or
		// unrecognised. The one-argument forms write to system.log.
		if (getLogLevel() <= TRACE) {
			write("TRACE", getLogWriter("system"), message);
		}
		
	}
    
	/**
	 * Java selects this overload for any argument whose static type is Throwable, so the stack
	 * trace is logged instead of toString().
	 */
	public static void trace(Throwable throwable) {
		
		if (getLogLevel() <= TRACE) {
			write("TRACE", getLogWriter("system"), throwable);
		}	
		
	}
        
	/**
	 * logname selects the file. For example, "batch" writes to batch.log under log_root and
	 * rotates it to batch_<yyyyMMdd>.log.
	 */
	public static void trace(String logname, Object message) {
		
		if (getLogLevel() <= TRACE) {
			write("TRACE", getLogWriter(logname), message);
		}
        
	}    
	
	public static void trace(String logname, Throwable throwable) {
		
		if (getLogLevel() <= TRACE) {
			write("TRACE", getLogWriter(logname), throwable);
		}	
        
	}
	
	/************************************************
	* Debug Logger
	*************************************************/
	public static void debug(Object message) {
		
		// Written when log.level is TRACE or DEBUG. getLogLevel() and getLogWriter() run again on
		// every call.
		if (getLogLevel() <= DEBUG) {
			write("DEBUG", getLogWriter("system"), message);
		}
		
	}
    
	public static void debug(Throwable throwable) {
		
		if (getLogLevel() <= DEBUG) {
			write("DEBUG", getLogWriter("system"), throwable);
		}	
		
	}
        
	public static void debug(String logname, Object message) {
		
		if (getLogLevel() <= DEBUG) {
			write("DEBUG", getLogWriter(logname), message);
		}
        
	}    
	
	public static void debug(String logname, Throwable throwable) {
		
		if (getLogLevel() <= DEBUG) {
			write("DEBUG", getLogWriter(logname), throwable);
		}	
        
	}

	/************************************************
	* Info Logger
	*************************************************/
	public static void info(Object message) {
		
		// With log.level INFO (30), 30 <= 30 passes here, while trace and debug calls are dropped.
		if (getLogLevel() <= INFO) {
			write("INFO", getLogWriter("system"), message);
		}
		
	}
    
	public static void info(Throwable throwable) {
		
		if (getLogLevel() <= INFO) {
			write("INFO", getLogWriter("system"), throwable);
		}	
		
	}
        
	public static void info(String logname, Object message) {
		
		if (getLogLevel() <= INFO) {
			write("INFO", getLogWriter(logname), message);
		}
        
	}    
	
	public static void info(String logname, Throwable throwable) {
		
		if (getLogLevel() <= INFO) {
			write("INFO", getLogWriter(logname), throwable);
		}	
        
	}
	/************************************************
	* WARN Logger
	*************************************************/
	public static void warn(Object message) {
		
		// Passes for every configured level except ERROR and FATAL.
		if (getLogLevel() <= WARN) {
			write("WARN", getLogWriter("system"), message);
		}
		
	}
    
	public static void warn(Throwable throwable) {
		
		if (getLogLevel() <= WARN) {
			write("WARN", getLogWriter("system"), throwable);
		}	
		
	}
        
	public static void warn(String logname, Object message) {
		
		if (getLogLevel() <= WARN) {
			write("WARN", getLogWriter(logname), message);
		}
        
	}    
	
	public static void warn(String logname, Throwable throwable) {
		
		if (getLogLevel() <= WARN) {
			write("WARN", getLogWriter(logname), throwable);
		}	
        
	}
	
	/************************************************
	* ERROR Logger
	*************************************************/
	public static void error(Object message) {
		
		// Suppressed only when log.level is FATAL.
		if (getLogLevel() <= ERROR) {
			write("ERROR", getLogWriter("system"), message);
		}
		
	}
    
	public static void error(Throwable throwable) {
		
		if (getLogLevel() <= ERROR) {
			write("ERROR", getLogWriter("system"), throwable);
		}	
		
	}
        
	public static void error(String logname, Object message) {
		
		if (getLogLevel() <= ERROR) {
			write("ERROR", getLogWriter(logname), message);
		}
        
	}    
	
	public static void error(String logname, Throwable throwable) {
		
		if (getLogLevel() <= ERROR) {
			write("ERROR", getLogWriter(logname), throwable);
		}	
        
	}
	
	/************************************************
	* FATAL Logger
	*************************************************/
	public static void fatal(Object message) {
		
		// getLogLevel() never exceeds FATAL (60), so fatal entries always pass this test. They are
		// written whenever getLogWriter succeeds.
		if (getLogLevel() <= FATAL) {
			write("FATAL", getLogWriter("system"), message);
		}
		
	}
    
	public static void fatal(Throwable throwable) {
		
		if (getLogLevel() <= FATAL) {
			write("FATAL", getLogWriter("system"), throwable);
		}	
		
	}
        
	public static void fatal(String logname, Object message) {
		
		if (getLogLevel() <= FATAL) {
			write("FATAL", getLogWriter(logname), message);
		}
        
	}    
	
	public static void fatal(String logname, Throwable throwable) {
		
		if (getLogLevel() <= FATAL) {
			write("FATAL", getLogWriter(logname), throwable);
		}	
        
	}
	
        
}

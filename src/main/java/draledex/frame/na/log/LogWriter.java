package draledex.frame.na.log;

import java.io.File;
import java.io.FileWriter;

/**
 * <code>LogWriter</code>는 FileWrite와 FileInfo를 관리하는 Utility Class.
 * 
 */
public class LogWriter {
	public FileWriter logwriter;
	public File logfile;
    public LogWriter() { }
}

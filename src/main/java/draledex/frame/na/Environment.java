/*
 * Serves configuration, SQL text and database connections from static state rooted at the
 * application.resource.root system property. Other lookups read settings through getProperty,
 * which reloads the properties file when its modification time changes, so edits take effect
 * without a restart. getConnection creates one shared JNDI context on first use and resolves data
 * sources through it. The remaining helpers format request details for logs, build timestamp keys
 * and resolve menu paths.
 */
package draledex.frame.na;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import draledex.frame.na.log.Log;

public class Environment implements Serializable{
	private static final long serialVersionUID = 4346509521036147970L;	

	/**
	 * If the system property is unset, String.valueOf yields "null", so the path becomes
	 * null/conf/application.properties.
	 */
	static File property_file = new File(
			new StringBuffer(String.valueOf(System.getProperty("application.resource.root"))).append("/conf/application.properties").toString());
	/**
	 * Modification time seen at the last load; getProperty compares against it to detect edits.
	 */
	static long last_modified = property_file.lastModified();
	static Properties props = new Properties();

	private static Context context;
	static{
		// Load failures are only printed, leaving props empty so every getProperty returns null
		// until the file appears and its time changes.
		try(FileInputStream in = new FileInputStream(property_file)){
			props.load(in);
		}catch(FileNotFoundException fnfe){
			fnfe.printStackTrace();
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}
	
	

	/**
	 * Synchronized so the shared context is created only once; the finally block makes the method
	 * throw rather than return null.
	 */
	public static synchronized  Connection getConnection(String datasourceName) throws Exception{

		Connection result = null;
		try {

			if(context == null){

				Properties props = new Properties();
				props.put("java.naming.factory.initial", 
						Environment.getProperty("java.naming.factory.initial"));
				props.put("java.naming.provider.url", 
						Environment.getProperty("java.naming.provider.url"));
				props.put("java.naming.factory.url.pkgs", 
						Environment.getProperty("java.naming.factory.url.pkgs"));
				context = new InitialContext(props);
			}
			// Two-step lookup: datasource.prefix plus "." plus the name forms a property key whose
			// value is the JNDI name, e.g. prefix ds and name main read property ds.main.
			DataSource datasource = (DataSource) 
			context.lookup(
					Environment.getProperty(
							new StringBuffer(String.valueOf(Environment.getProperty("datasource.prefix")))
							.append(".")
							.append(datasourceName)
							.toString()));

			result = datasource.getConnection();
		} catch(NamingException ne){
			throw new Exception("Evironment.getConnection() : NamingException occured.",ne);
		} catch (SQLException se) {
			throw new Exception("Evironment.getConnection() : SQLException occured.",se);
		} finally{
			if(result == null){
				throw new Exception(
						new StringBuffer(
								"Evironment.getConnection() : Cannot obtain database connection from datasource.").append(datasourceName).append(".").toString());
			}
		}
		return result;
	}
	
	public static void closeConnection(Connection connection)throws Exception{
		try{
		if(connection != null && !connection.isClosed()){
			connection.close();
		}
		}catch(Exception e){
			throw new Exception("Evironment.closeConnection() : Exception occured.",e);
		}
	}
	
	
	/**
	 * Maps an id such as reports.daily.sql to root/sql/reports/daily.sql by removing ".sql",
	 * turning dots into the file separator and re-adding the extension. Lines get CRLF endings; a
	 * missing or unreadable file is logged and whatever was read, possibly nothing, is returned.
	 */
	public static String getSQL(String sqlid){
		StringBuffer sb = new StringBuffer();

		try{
		
			// get data set file name
			String temp_string = sqlid.replace(".sql", "");
			
			// translate
			temp_string = temp_string.replace('.', System.getProperty("file.separator").charAt(0));
	
			// make data set file path
			File sqlf = new File(
					new StringBuffer(String.valueOf(System.getProperty("application.resource.root")))
					.append("/sql/")
					.append(temp_string)
					.append(".sql")
					.toString());
	
			
			BufferedReader br = new BufferedReader(new FileReader(sqlf));
	
			// all of sql string add to buffer [ datafile to buffer ]
			while((temp_string=br.readLine()) != null){
				sb.append(temp_string).append("\r\n");
			}
	
			// close buffered reader
			br.close();
		}catch(FileNotFoundException fnfe){
			Log.error(new StringBuffer("FileNotFoundException : Environment.getSQL(")
					.append(sqlid).append(")").toString());
			Log.error(fnfe);
			fnfe.printStackTrace();
		}catch(IOException ioe){
			Log.fatal(new StringBuffer("IOException : Environment.getSQL(")
					.append(sqlid).append(")").toString());
			Log.fatal(ioe);
			ioe.printStackTrace();
		}
		// to string 
		
		return sb.toString();
	}
	
	public static String getProperty(String key){

		// Properties.load adds and overwrites entries without clearing, so keys deleted from the
		// file keep their old values.
		if(last_modified != property_file.lastModified()){
			try(FileInputStream in = new FileInputStream(property_file)){
				props.load(in);
			}catch(FileNotFoundException fnfe){
				fnfe.printStackTrace();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
			// Recorded after the reload attempt, so a failed read is not retried until the time
			// changes again.
			last_modified = property_file.lastModified();
		}
		
		
		
		return props.getProperty(key);
	}

	/**
	 * Result is the 17-digit millisecond timestamp followed by seven characters of Math.random's
	 * text after "0.", e.g. 0.123456789 contributes 1234567.
	 */
	public static String milliDateRandomKey(){

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		return new StringBuffer(sdf.format(new Date(System.currentTimeMillis())))
		.append(String.valueOf(Math.random()).substring(2,9)).toString();

	}



	/**
	 * Builds a log block framed by lines naming the URI, one "name : value" line per parameter;
	 * getParameter gives only the first value of a repeated parameter.
	 */
	public static String getStringParametersValues(
			HttpServletRequest request) {

		String uri = request.getRequestURI();
		Enumeration enumm = request.getParameterNames();
		String key = "";
		StringBuffer sb = new StringBuffer();
		
		sb.append("__params ")
			.append(uri)
			.append(" __\r\n");


		while(enumm.hasMoreElements()){
			key = (String)enumm.nextElement();
			sb.append(key).append(" : ").append(request.getParameter(key)).append("\r\n");
		}
		sb.append("__end of ")
			.append(uri)
				.append(" params__\r\n");


		return sb.toString();
	}
	
	public static String getStringHeaderValues(
			HttpServletRequest request){
		String uri = request.getRequestURI();
		Enumeration enumm = request.getHeaderNames();
		String key = "";
		StringBuffer sb = new StringBuffer();
		
		sb.append("__headers ")
			.append(uri)
			.append(" __\r\n");

		System.out.println();
		while(enumm.hasMoreElements()){
			key = (String)enumm.nextElement();
			sb.append(key).append(" : ").append(request.getHeader(key)).append("\r\n");
		}
		System.out.println();
		sb.append("__end of ")
			.append(uri)
				.append(" headers__\r\n");

		
		
		return sb.toString();
	}
	
	/**
	 * Joins menu.path.headfix with the property keyed by menu.path.prefix plus the request URI,
	 * each re-encoded to menu.path.encoding bytes and decoded with the platform default charset;
	 * any failure is logged and yields "".
	 */
	public static String getMenuPath(HttpServletRequest request){
		
		String result = "";
		try{
			
			
			result = new StringBuffer(new String(Environment.getProperty("menu.path.headfix").getBytes(Environment.getProperty("menu.path.encoding"))))
				.append(new String(Environment.getProperty(new StringBuffer(String.valueOf(Environment.getProperty("menu.path.prefix")))
						.append(request.getRequestURI()).toString()).getBytes(Environment.getProperty("menu.path.encoding")))).toString();
		}catch(Exception e){
			Log.error(e);
		}
		return result;
		
	}
}

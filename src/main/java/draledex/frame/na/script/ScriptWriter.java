/*
 * Builds the HTML script element that a page embeds for a script id. Class initialization reads
 * the "coscore.loadxicon.js" entry from the same gzipped, serialized Hashtable resource that
 * ScriptLoader reads. For ids starting with "coscore.", or for any id when script.deploy.mode is
 * PROD, writeScript emits that loader with a fresh key and stores the key and id in ADM_SCRIPT_KEY
 * for ScriptLoader to resolve once. In DEV mode, other ids are inlined straight from the script
 * file.
 */
package draledex.frame.na.script;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import draledex.frame.na.Environment;
import draledex.frame.na.db.QueryExecutor;
import draledex.frame.na.log.Log;

public class ScriptWriter {
	/**
	 * Stays "" if the static block fails to read the resource, in which case the emitted loader
	 * element has an empty body.
	 */
	private static String xicon_loading_string = "";
	
	static {
		
		try {
			InputStream is = Environment.class.getResourceAsStream("/draledex/frame/na/script/scripts");
			GZIPInputStream gzipis = new GZIPInputStream(is);
			ObjectInputStream ois = new ObjectInputStream(gzipis);

			xicon_loading_string = (String)((Hashtable)ois.readObject()).get("coscore.loadxicon.js");

			ois.close();
			gzipis.close();
			is.close();
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The method is static synchronized, so calls from all threads run one at a time. A
	 * non-coscore id in a mode other than PROD or DEV returns "".
	 */
	public static synchronized String writeScript(HttpServletRequest request, String script_id) throws IOException {
		String result = "";
		StringBuffer sb = new StringBuffer();
		String deploy_mode = Environment.getProperty("script.deploy.mode");// DEV, PROD

		if (script_id.indexOf("coscore.") == 0 || deploy_mode.equals("PROD")) {
			String key = Environment.milliDateRandomKey();
			String loading_script_string = "";

			Connection connection = null;
			try {
				// The loader text holds the placeholders script_loader_url and script_key.
				// replaceAll fills the first with the servlet path. Later, the key replaces every
				// script_key, including the one in the tag id, which becomes "xiconloader_"
				// followed by the key.
				loading_script_string = xicon_loading_string.replaceAll("script_loader_url", "/ebill/servlet/ScriptLoader");

				sb.append("<script id='xiconloader_script_key' language='javascript'>\n");
				sb.append(loading_script_string);
				sb.append("</script>");

				// result is assigned before the insert, so it is returned even if the insert then
				// fails and is rolled back.
				result = sb.toString().replaceAll("script_key", key);

				connection = Environment.getConnection("na.bill");
				connection.setAutoCommit(false);

				ArrayList sparams = new ArrayList();
				sparams.add(key);
				sparams.add(script_id);
				// This is the row ScriptLoader selects and deletes when the loader requests the
				// script with this key.
				QueryExecutor.executeUpdate(" INSERT INTO ADM_SCRIPT_KEY (SCRIPT_KEY, SCRIPT_ID) VALUES(?,?) ", sparams, connection);

				connection.commit();
				connection.close();
			} catch (SQLException e) {
				try {
					connection.rollback();
				} catch (SQLException e1) {
					Log.error(e1);
				}
				Log.error("ScriptWriter: script key writing SQLException : error");
				Log.error(e);
			} catch (Exception e) {
				try {
					if (connection != null) connection.rollback();
				} catch (SQLException e1) {
					Log.error(e1);
				}
				Log.error("ScriptWriter: script key Exception : error");
				Log.error(e);
			} finally {
				try {
					Environment.closeConnection(connection);
				} catch (Exception e) {
					Log.error("ScriptWriter: connection closing error for na.bill");
				}
			}

		}
		// This is for loading script in file system.
		else if (deploy_mode.equals("DEV")) {
			// Uses the same id-to-path mapping as ScriptLoader, for example "a.b.js" to
			// <root>/script/a/b.js.
			String s_path = script_id.replace(".js", "");
			s_path = new StringBuffer(s_path.replace('.', '/')).append(".js").toString();
			String script_path = new StringBuffer(String.valueOf(System.getProperty("application.resource.root"))).append("/script/").append(s_path).toString();

			BufferedReader br = new BufferedReader(new FileReader(script_path));

			sb.append("<script language=JavaScript>\n");

			String read = "";
			// readLine drops line terminators, so " \n" is added back after each line to keep one
			// line per source line.
			while ((read = br.readLine()) != null)
				sb.append(read).append(" \n");

			sb.append("</script>");

			br.close();
			result = sb.toString();
		}

		return result;
	}
}

/*
 * A servlet that returns the body of a script for a one-time key. doGet forwards to doPost. doPost
 * looks up the SCRIPT_ID stored for the key in ADM_SCRIPT_KEY and deletes that row in the same
 * transaction. It then streams either a file under the application.resource.root/script directory
 * or one entry of a gzipped, serialized Hashtable resource. Rows are inserted by
 * ScriptWriter.writeScript, and the delete stops a key from being resolved again after a
 * successful commit.
 */
package draledex.frame.na.script;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import draledex.frame.na.Environment;
import draledex.frame.na.db.QueryExecutor;
import draledex.frame.na.db.QueryResult;
import draledex.frame.na.log.Log;

public class ScriptLoader extends HttpServlet {
	private static final long serialVersionUID = -3610386971658703103L;

	public void doGet(HttpServletRequest app_request, HttpServletResponse response) {
		doPost(app_request, response);
	}

	private static String escapeJavaScript(String value) {
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '.' || c == '_' || c == '-') {
				out.append(c);
			} else {
				String hex = Integer.toHexString(c);
				out.append("\\u");
				for (int p = hex.length(); p < 4; p++) {
					out.append('0');
				}
				out.append(hex);
			}
		}
		return out.toString();
	}

	/** Sends the script registered under the one-time "key" parameter and removes the key. */
	public void doPost(HttpServletRequest app_request, HttpServletResponse response) {
		String key = app_request.getParameter("key");

		// When the key is missing, the response is a script that shows an alert instead of the
		// script body.
		if (key == null) {
			try {
				response.getWriter().write("alert('The key for script is empty.     ')");
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String script_id = null;

		Connection connection = null;
		try {
			connection = Environment.getConnection("na.bill");
			connection.setAutoCommit(false);

			ArrayList sparams = new ArrayList();
			sparams.add(key);
			QueryResult qr = QueryExecutor.executeQuery("SELECT SCRIPT_ID FROM ADM_SCRIPT_KEY WHERE SCRIPT_KEY = ? ", sparams, connection);
			if (qr.getRowCount() > 0) {
				script_id = qr.getRow(0).getColumnValue("SCRIPT_ID");
			}
			// The same list holding the key serves both statements. The id found by the select is
			// kept only if this request's delete removed at least one row.
			if (QueryExecutor.executeUpdate("DELETE FROM ADM_SCRIPT_KEY WHERE SCRIPT_KEY = ? ", sparams, connection) == 0) {
				script_id = null;
			}

			if (script_id == null) {
				try {
					response.getWriter().write(new StringBuffer("alert('The script id for the key \\'").append(escapeJavaScript(key)).append("\\' is not available.     ')").toString());
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// This is for loading script in file system.
			if (script_id.indexOf("coscore.") != 0) {
				String s_path = script_id.replace(".js", "");
				s_path = new StringBuffer(s_path.replace('.', '/')).append(".js").toString();
				String script_path = new StringBuffer(String.valueOf(System.getProperty("application.resource.root"))).append("/script/").append(s_path).toString();
				FileInputStream fis = new FileInputStream(script_path);

				ServletOutputStream sos = response.getOutputStream();
				byte[] buffer = new byte[8192];
				int read = 0;

				// Copies the file in chunks of up to 8 KB until read returns -1.
				while ((read = fis.read(buffer, 0, buffer.length)) != -1) {
					sos.write(buffer, 0, read);
				}
				sos.flush();
				fis.close();
				sos.close();
			}
			// This is for loading script in jar file system.
			else {
				// Ids starting with "coscore." are read from a classpath resource. It is gunzipped
				// and then deserialized as a Hashtable mapping ids to script text. The whole table
				// is read on every request, and only one entry is written out.
				InputStream is = this.getClass().getResourceAsStream("/draledex/frame/na/script/scripts");
				GZIPInputStream gzipis = new GZIPInputStream(is);
				ObjectInputStream ois = new ObjectInputStream(gzipis);

				ServletOutputStream sos = response.getOutputStream();

				sos.write(((String) ((Hashtable) ois.readObject()).get(script_id)).getBytes());
				sos.flush();

				ois.close();
				gzipis.close();
				is.close();
				sos.close();
			}

			// The commit comes only after the body has been written. If reading or writing fails,
			// the catch blocks roll back, and the key row stays in the table.
			connection.commit();
			connection.close();

		} catch (SQLException e) {
			Log.error(e);
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				Log.error(e1);
			}
		} catch (FileNotFoundException e) {
			Log.error(e);
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				Log.error(e1);
			}
		} catch (IOException e) {
			Log.error(e);
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				Log.error(e1);
			}
		} catch (ClassNotFoundException e) {
			Log.error(e);
			try {
				connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				Log.error(e1);
			}
		} catch (Exception e) {
			Log.error(e);
			try {
				if (connection != null) connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				Log.error(e1);
			}
		} finally {
			try {
				// Environment.closeConnection runs on every path, including the one that has
				// already closed the connection after commit.
				Environment.closeConnection(connection);
			} catch (Exception e) {
				Log.error("ScriptLoader: connection closing error for na.bill");
			}
		}

	}
}

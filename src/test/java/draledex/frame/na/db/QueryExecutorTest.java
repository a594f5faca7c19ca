/*
 * Exercises QueryExecutor on the na.bill connection: reading every column kind as text, single and
 * batched updates, a procedure call, and the attribute and element XML writers to a String, a
 * ServletOutputStream and a JspWriter. Each test gets a fresh QE_T table with one row full of XML
 * special characters and one row of nulls, created before it and dropped after it on the same
 * connection. The two buffer classes capture writer output so all three forms can be compared with
 * one expected text.
 */
package draledex.frame.na.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.jsp.JspWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import draledex.frame.na.Environment;
import draledex.frame.na.TestApp;

public class QueryExecutorTest {
	/**
	 * Opened in createTable and closed in dropTable; a test may switch off auto-commit, which
	 * dropTable switches back on.
	 */
	private Connection connection;

	/** The procedure QE_ADD: inserts a row with the given name. */
	public static void addRow(Connection connection, String name) throws SQLException {
		// ID is fixed at 100, so a second call in the same test would break the primary key.
		PreparedStatement pstmt = connection.prepareStatement("INSERT INTO QE_T (ID, NAME) VALUES(100, ?)");
		pstmt.setString(1, name);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/** A ServletOutputStream that keeps what is written. */
	static class BufferStream extends ServletOutputStream {
		/**
		 * Raw bytes are kept so a test can decode them in the charset it expects; toString uses
		 * the platform default.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		public void write(int b) { bytes.write(b); }
		public boolean isReady() { return true; }
		public void setWriteListener(WriteListener listener) { }
		public String toString() { return bytes.toString(); }
	}

	/** A JspWriter that keeps what is written; the print methods are not called by QueryExecutor. */
	static class BufferJspWriter extends JspWriter {
		final StringWriter text = new StringWriter();
		/**
		 * Buffer size 0 with auto-flush; each print reaches write(char[], int, int) through the
		 * inherited Writer.write(String).
		 */
		BufferJspWriter() { super(0, true); }
		public void write(char[] cbuf, int off, int len) { text.write(cbuf, off, len); }
		public void flush() { }
		public void close() { }
		public void clear() { }
		public void clearBuffer() { }
		public int getRemaining() { return 0; }
		public void newLine() throws IOException { write("\n"); }
		public void print(boolean b) throws IOException { write(String.valueOf(b)); }
		public void print(char c) throws IOException { write(String.valueOf(c)); }
		public void print(int i) throws IOException { write(String.valueOf(i)); }
		public void print(long l) throws IOException { write(String.valueOf(l)); }
		public void print(float f) throws IOException { write(String.valueOf(f)); }
		public void print(double d) throws IOException { write(String.valueOf(d)); }
		public void print(char[] s) throws IOException { write(s); }
		public void print(String s) throws IOException { write(String.valueOf(s)); }
		public void print(Object o) throws IOException { write(String.valueOf(o)); }
		public void println() throws IOException { newLine(); }
		public void println(boolean b) throws IOException { print(b); newLine(); }
		public void println(char c) throws IOException { print(c); newLine(); }
		public void println(int i) throws IOException { print(i); newLine(); }
		public void println(long l) throws IOException { print(l); newLine(); }
		public void println(float f) throws IOException { print(f); newLine(); }
		public void println(double d) throws IOException { print(d); newLine(); }
		public void println(char[] s) throws IOException { print(s); newLine(); }
		public void println(String s) throws IOException { print(s); newLine(); }
		public void println(Object o) throws IOException { print(o); newLine(); }
		public String toString() { return text.toString(); }
	}

	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}

	@Before
	public void createTable() throws Exception {
		connection = Environment.getConnection("na.bill");
		// CLOB, BLOB and VARBINARY columns sit beside plain ones so the text conversion of each
		// kind can be checked.
		QueryExecutor.executeUpdate("CREATE TABLE QE_T (ID INT PRIMARY KEY, NAME VARCHAR(50), MEMO CLOB, DATA BLOB, BIN VARBINARY(50))", new String[0], connection);
		// The two-dimensional form binds one row per inner array: row 1 holds quotes, ampersand,
		// angle brackets and, in MEMO, the CDATA end sequence; row 2 binds null to every nullable
		// column.
		QueryExecutor.executeUpdate("INSERT INTO QE_T (ID, NAME, MEMO, DATA, BIN) VALUES(?,?,?,?,?)",
				new String[][] {{"1", "Tom & \"Jerry\" <'x'>", "a]]>b", "blob text", "bin text"}, {"2", null, null, null, null}}, connection);
	}

	@After
	public void dropTable() throws Exception {
		// Restores auto-commit before the drop so every test leaves the connection in its default
		// mode.
		connection.setAutoCommit(true);
		QueryExecutor.executeUpdate("DROP TABLE QE_T", new String[0], connection);
		Environment.closeConnection(connection);
	}

	@Test
	public void executeQueryReadsRowsAndColumnsAsText() throws Exception {
		QueryResult qr = QueryExecutor.executeQuery("SELECT ID, NAME, MEMO, DATA, BIN FROM QE_T WHERE ID > ? ORDER BY ID", new String[] {"0"}, connection);
		assertEquals(2, qr.getRowCount());
		DBRow first = qr.getRow(0);
		assertEquals("1", first.getColumnValue("ID"));
		assertEquals("Tom & \"Jerry\" <'x'>", first.getColumnValue("NAME"));
		assertEquals("a]]>b", first.getColumnValue("MEMO"));
		assertEquals("blob text", first.getColumnValue("DATA"));
		assertEquals("bin text", first.getColumnValue("BIN"));
		DBRow nulls = qr.getRow(1);
		// The null row still has all five columns, and each null comes back as an empty string,
		// not null.
		assertEquals(5, nulls.columnCount);
		for (String column : new String[] {"NAME", "MEMO", "DATA", "BIN"}) {
			assertEquals(column, "", nulls.getColumnValue(column));
		}

		// A raw List of parameters is accepted as well as an array and must give the same value.
		QueryResult byList = QueryExecutor.executeQuery("SELECT NAME FROM QE_T WHERE ID = ?", new ArrayList(Arrays.asList("1")), connection);
		assertEquals(first.getColumnValue("NAME"), byList.getRow(0).getColumnValue("NAME"));
	}

	@Test
	public void parameterCountMustMatchQuestionMarks() throws Exception {
		try {
			// Two ? marks but one value: QueryExecutor counts the marks itself and throws with the
			// message checked below.
			QueryExecutor.executeQuery("SELECT ID FROM QE_T WHERE ID = ? OR ID = ?", new String[] {"1"}, connection);
			fail();
		} catch (Exception e) {
			assertEquals("In SQL, [?] number does not match with paramer number.", e.getMessage());
		}
	}

	@Test
	public void executeUpdateCountsEachSetAndRollsBackOnFailure() throws Exception {
		// The single-array form returns the affected count: ID < 3 matches both rows, so 2.
		assertEquals(2, QueryExecutor.executeUpdate("UPDATE QE_T SET NAME = ? WHERE ID < ?", new String[] {"n", "3"}, connection));
		// The batch form returns one count per set: ID 1 deletes a row, ID 9 matches nothing, ID 2
		// deletes the other, giving {1, 0, 1}.
		assertTrue(Arrays.equals(new int[] {1, 0, 1}, QueryExecutor.executeUpdate("DELETE FROM QE_T WHERE ID = ?", new String[][] {{"1"}, {"9"}, {"2"}}, connection)));

		// With auto-commit off, the insert of 3 and the following batch share one transaction.
		connection.setAutoCommit(false);
		QueryExecutor.executeUpdate("INSERT INTO QE_T (ID) VALUES(?)", new String[] {"3"}, connection);
		try {
			// Set {4} succeeds, then {3} repeats the key inserted just before; once QueryExecutor
			// rolls back, the 3 and the 4 are both gone, and the deletes above already emptied the
			// table, so 0 rows remain.
			QueryExecutor.executeUpdate("INSERT INTO QE_T (ID) VALUES(?)", new String[][] {{"4"}, {"3"}}, connection);
			fail();
		} catch (SQLException e) {
			assertEquals(0, QueryExecutor.executeQuery("SELECT ID FROM QE_T", new String[0], connection).getRowCount());
		}
	}

	@Test
	public void executeCallRunsProcedure() throws Exception {
		// Binds QE_ADD to addRow in this class; the finally drops the alias so it does not outlive
		// the test.
		QueryExecutor.executeUpdate("CREATE ALIAS QE_ADD FOR \"draledex.frame.na.db.QueryExecutorTest.addRow\"", new String[0], connection);
		try {
			QueryExecutor.executeCall("CALL QE_ADD(?)", new String[] {"called"}, connection);
			assertEquals("called", QueryExecutor.executeQuery("SELECT NAME FROM QE_T WHERE ID = 100", new String[0], connection).getRow(0).getColumnValue("NAME"));
		} finally {
			QueryExecutor.executeUpdate("DROP ALIAS QE_ADD", new String[0], connection);
		}
	}

	@Test
	public void attributeXmlEscapesValuesAndDeclaresEucKr() throws Exception {
		String sql = "SELECT ID, NAME FROM QE_T WHERE ID = ?";
		String[] params = {"1"};
		// Attribute form: one self-closing row element per result row, each column an attribute,
		// with &, double and single quotes, < and > written as entities.
		String expected = "<?xml version=\"1.0\" encoding=\"EUC-KR\"?>\n<QueryResult>\n"
				+ "\t<row ID=\"1\" NAME=\"Tom &amp; &quot;Jerry&quot; &lt;&apos;x&apos;&gt;\" />\n</QueryResult>\n";
		// A null encoding gives EUC-KR in the declaration.
		assertEquals(expected, QueryExecutor.executeQueryReturnXML(sql, params, connection, null));
		BufferStream stream = new BufferStream();
		// The stream and JspWriter overloads must produce exactly the same text as the String
		// form.
		QueryExecutor.executeQueryWriteXML(sql, params, connection, stream, null);
		assertEquals(expected, stream.toString());
		BufferJspWriter writer = new BufferJspWriter();
		QueryExecutor.executeQueryWriteXML(sql, params, connection, writer, null);
		assertEquals(expected, writer.toString());
		// A given encoding name replaces the default in the declaration.
		assertTrue(QueryExecutor.executeQueryReturnXML(sql, params, connection, "UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"));

		// Two characters outside ASCII are stored so the stream output can be checked as bytes:
		// decoding them with EUC-KR must give the same characters back.
		QueryExecutor.executeUpdate("UPDATE QE_T SET NAME = ? WHERE ID = ?", new String[] {"\uD55C\uAE00", "1"}, connection);
		BufferStream korean = new BufferStream();
		QueryExecutor.executeQueryWriteXML(sql, params, connection, korean, "EUC-KR");
		assertTrue(new String(korean.bytes.toByteArray(), "EUC-KR").contains("NAME=\"\uD55C\uAE00\""));
	}

	@Test
	public void elementalXmlPutsValuesInCdataAndSplitsItsEnd() throws Exception {
		String sql = "SELECT ID, MEMO FROM QE_T WHERE ID < ? ORDER BY ID";
		String[] params = {"3"};
		// Element form: each column is an element holding its value in CDATA, indented one tab per
		// depth. MEMO's "a]]>b" is split so "]]>" never sits inside one section: "a]]" ends the
		// first section and ">b" opens the next. The null MEMO gives an empty CDATA section.
		String expected = "<?xml version=\"1.0\" encoding=\"EUC-KR\"?>\n<QueryResult>\n"
				+ "\t<row>\n\t\t<ID>\n\t\t\t<![CDATA[1]]>\n\t\t</ID>\n\t\t<MEMO>\n\t\t\t<![CDATA[a]]]]><![CDATA[>b]]>\n\t\t</MEMO>\n\t</row>\n"
				+ "\t<row>\n\t\t<ID>\n\t\t\t<![CDATA[2]]>\n\t\t</ID>\n\t\t<MEMO>\n\t\t\t<![CDATA[]]>\n\t\t</MEMO>\n\t</row>\n</QueryResult>\n";
		assertEquals(expected, QueryExecutor.executeQueryReturnElementalXML(sql, params, connection, null));
		BufferStream stream = new BufferStream();
		QueryExecutor.executeQueryWriteElementalXML(sql, params, connection, stream, null);
		assertEquals(expected, stream.toString());
		BufferJspWriter writer = new BufferJspWriter();
		QueryExecutor.executeQueryWriteElementalXML(sql, params, connection, writer, null);
		assertEquals(expected, writer.toString());

		// Row 2's MEMO gets characters outside ASCII so the element writer's stream encoding can
		// be checked the same way.
		QueryExecutor.executeUpdate("UPDATE QE_T SET MEMO = ? WHERE ID = ?", new String[] {"\uD55C\uAE00", "2"}, connection);
		BufferStream korean = new BufferStream();
		QueryExecutor.executeQueryWriteElementalXML(sql, params, connection, korean, "EUC-KR");
		assertTrue(new String(korean.bytes.toByteArray(), "EUC-KR").contains("<![CDATA[\uD55C\uAE00]]>"));
	}
}

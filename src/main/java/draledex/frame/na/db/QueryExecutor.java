package draledex.frame.na.db;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import javax.servlet.ServletOutputStream;
import javax.servlet.jsp.JspWriter;

/**
 * Has no fields; all working state lives in each call's locals and in the caller's Connection.
 */
public class QueryExecutor {

    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 QueryResult 형태로 반환한다.
     *
     * @param sql
     * @return QueryResult
     */
    public synchronized static QueryResult executeQuery(String sql, String[] params, Connection connection)
            throws Exception {
        // Each result row becomes a DBRow keyed by the column name the metadata reports, and SQL
        // NULL is stored as "", so callers cannot tell NULL from an empty string.
        QueryResult qr = new QueryResult();

        // A null params array throws NullPointerException here, before anything is prepared; a
        // mismatch, such as two '?' with three values, throws a plain Exception.
        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                // Every value is bound with setString, whatever the target column's type; the
                // index is i + 1 because JDBC parameter positions start at 1.
                pstmt.setString(i + 1, params[i]);
            }

            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            // Only the length of columnNames is used here; the loop below reads each name and type
            // again from rsmd.
            String[] columnNames = getColumnNames(rs);

            String columnName = "";
            int columnType = 0;
            String columnValue = null;
            Clob tmpClob = null;
            Blob tmpBlob = null;
            byte[] tmpBytes = null;

            while (rs.next()) {
                DBRow row = new DBRow();
                for (int i = 0; i < columnNames.length; i++) {
                    // Values are fetched by name, and JDBC returns the first matching column for a
                    // name. So when two columns share a name, for example ID from both sides of a
                    // join, both get the first one's value.
                    columnName = rsmd.getColumnName(i + 1);
                    columnType = rsmd.getColumnType(i + 1);
                    switch (columnType) {
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BINARY:
                            tmpBytes = rs.getBytes(columnName);
                            // new String(byte[]) decodes with the JVM's default charset, so the
                            // text produced from a binary column depends on that default.
                            columnValue = (tmpBytes == null ? null : new String(tmpBytes));
                            break;
                        case Types.BLOB:
                            tmpBlob = rs.getBlob(columnName);
                            // Blob and Clob positions start at 1, so getBytes(1, length) and
                            // getSubString(1, length) read the whole value into memory at once.
                            columnValue = (tmpBlob == null ? null : new String(tmpBlob.getBytes(1, (int) tmpBlob.length())));
                            break;
                        case Types.CLOB:
                            tmpClob = rs.getClob(columnName);
                            columnValue = (tmpClob == null ? null : tmpClob.getSubString(1, (int) tmpClob.length()));
                            break;
                        default:
                            columnValue = rs.getString(columnName);
                            break;
                    }

                    // NULL from any branch reaches this line as null and is replaced by "" here.
                    row.setColumnValue(columnName, (columnValue == null ? "" : columnValue));
                }
                qr.addRow(row);
            }

            // These closes repeat what finally does; JDBC defines close on an already closed
            // ResultSet or Statement as having no effect, so the second close is a no-op.
            rs.close();
            pstmt.close();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        // An empty result set still returns a QueryResult, with no rows and isEmpty() true.
        return qr;
    }

    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 QueryResult 형태로 반환한다.
     *
     * @param sql
     * @return QueryResult
     */
    public synchronized static QueryResult executeQuery(String sql, ArrayList params, Connection connection)
            throws Exception {
        // toArray(new String[size]) throws ArrayStoreException if the list holds any element that
        // is not a String, and a null list throws NullPointerException.
        return executeQuery(sql, (String[]) params.toArray(new String[params.size()]), connection);
    }



    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 SQL을 파라미터 묶음마다 수행하고 처리 건수를 배열로 반환한다.
     * 오류가 나면 rollback 한다.
     *
     * @param sql
     * @return 파라미터 묶음별 처리 건수
     */
    public synchronized static int[] executeUpdate(String sql, String[][] params, Connection connection)
            throws Exception {
        // result[i] holds the update count for params[i]; for example, two sets that each change
        // one row give {1, 1}.
        int[] result = new int[params.length];
        // Only the first parameter set is measured against the '?' count, and an empty params
        // array throws ArrayIndexOutOfBoundsException at this check.
        if (countQuestionMark(sql) != params[0].length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }
        PreparedStatement pstmt = null;

        try {
            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                // Clearing first means a shorter set leaves positions unset instead of keeping the
                // previous set's values in them.
                pstmt.clearParameters();
                for (int j = 0; j < params[i].length; j++) {
                    pstmt.setString(j + 1, params[i][j]);
                }
                // Each set runs as its own executeUpdate, not as a JDBC batch, so a failure at set
                // i comes after sets 0 to i-1 have already run; with auto-commit off, the catch
                // below rolls them back.
                result[i] = pstmt.executeUpdate();
            }
            pstmt.close();
        } catch (SQLException e) {
            // Only SQLException triggers the rollback. It runs only if the caller has turned
            // auto-commit off; otherwise each executeUpdate has already committed.
            if (!connection.getAutoCommit()) connection.rollback();
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        // The array is returned only when every set succeeds; on failure the caller gets the
        // exception and no partial counts.
        return result;
    }

    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  ServletOutputStream에 출력한다.
     * 특정 Column에 데이터가 CLOB 또는 BLOB일 경우에는 이 method를 사용하게 된다.
     *
     * @param sql
     * @param params
     * @param out
     */
    public synchronized static void executeQueryWriteElementalXML(String sql, String[] params,
                                                                  Connection connection, ServletOutputStream out, String encoding) throws SQLException, Exception {
        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }
        // The text is declared in and encoded with this charset; a null encoding means EUC-KR.
        String charset = (encoding == null ? "EUC-KR" : encoding);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }

            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            // The declaration and all later text are encoded with the same charset, so the
            // declared encoding matches the bytes. An unsupported charset name throws
            // UnsupportedEncodingException at this getBytes, after the query has run but before
            // anything is written to out.
            out.write(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>\n").toString().getBytes(charset));
            out.write("<QueryResult>\n".getBytes(charset));

            while (rs.next()) {
                // Each row is flushed as soon as it is written, so the client receives output row
                // by row while later rows are still being read.
                out.write(getSpecialDataColumnData(rs, rsmd).getBytes(charset));
                out.flush();
            }
            // If a SQLException occurs inside the loop, this closing tag is never written and out
            // is left holding a partial document.
            out.write("</QueryResult>\n".getBytes(charset));
            rs.close();
            pstmt.close();
            out.flush();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  ServletOutputStream에 출력한다.
     * 특정 Column에 데이터가 CLOB 또는 BLOB일 경우에는 이 method를 사용하게 된다.
     *
     * @param sql
     * @param list_params
     * @param out
     */
    public synchronized static void executeQueryWriteElementalXML(String sql, ArrayList list_params,
                                                                  Connection connection, ServletOutputStream out, String encoding) throws SQLException, Exception {
        // Converts the list and re-enters the array version, which does the count check and the
        // writing.
        String[] params = (String[]) list_params.toArray(new String[list_params.size()]);
        executeQueryWriteElementalXML(sql, params, connection, out, encoding);
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  ServletOutputStream에 출력한다.
     *
     * @param sql
     * @param params
     * @param out
     */
    public synchronized static void executeQueryWriteXML(String sql, String[] params, Connection connection,
                                                         ServletOutputStream out, String encoding) throws SQLException, Exception {
        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }
        // The text is declared in and encoded with this charset; a null encoding means EUC-KR.
        String charset = (encoding == null ? "EUC-KR" : encoding);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }

            rs = pstmt.executeQuery();
            String[] columnNames = getColumnNames(rs);

            out.write(new StringBuffer()
                    .append("<?xml version=\"1.0\" encoding=\"")
                    .append(charset)
                    .append("\"?>\n").toString().getBytes(charset));

            out.write("<QueryResult>\n".getBytes(charset));
            while (rs.next()) {
                StringBuffer sb = new StringBuffer();
                sb.append("\t<row ");

                for (int i = 0; i < columnNames.length; i++) {
                    // Attribute form reads every column with getString and has no BLOB, CLOB or
                    // binary branches; the elemental methods handle those types.
                    String columnValue = rs.getString(columnNames[i]);
                    columnValue = (columnValue == null ? "" : columnValue);
                    // Values are escaped for a double-quoted attribute, so a<b becomes a&lt;b,
                    // while column names are written exactly as the metadata gives them.
                    sb.append(columnNames[i]).append("=\"").append(escapeXmlAttribute(columnValue))
                            .append("\" ");
                }
                sb.append("/>\n");
                out.write(sb.toString().getBytes(charset));
                out.flush();
            }
            out.write("</QueryResult>\n".getBytes(charset));
            rs.close();
            pstmt.close();
            out.flush();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  ServletOutputStream에 출력한다.
     *
     * @param sql
     * @param params
     * @param out
     */
    public synchronized static void executeQueryWriteXML(String sql, ArrayList params, Connection connection,
                                                         ServletOutputStream out, String encoding) throws SQLException, Exception {
        // Converts the list to String[] and delegates to the ServletOutputStream array version.
        executeQueryWriteXML(sql, (String[]) params.toArray(new String[params.size()]), connection, out, encoding);


    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  JspWriter에 출력한다.
     *
     * @param sql
     * @param params
     * @param out
     */
    public synchronized static void executeQueryWriteXML(String sql, String[] params, Connection connection,
                                                         JspWriter out, String encoding) throws SQLException, Exception {
        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }

            rs = pstmt.executeQuery();
            String[] columnNames = getColumnNames(rs);
            StringBuffer sb = new StringBuffer();

            // JspWriter writes characters, so encoding only names the charset in the declaration
            // here; the page's response encoding produces the actual bytes.
            out.write(new StringBuffer()
                    .append("<?xml version=\"1.0\" encoding=\"")
                    .append((encoding == null ? "EUC-KR" : encoding))
                    .append("\"?>\n").toString());

            out.write("<QueryResult>\n");
            while (rs.next()) {
                // 행마다 같은 버퍼를 비워서 다시 사용한다.
                sb.delete(0, sb.length());
                sb.append("\t<row ");

                for (int i = 0; i < columnNames.length; i++) {
                    String columnValue = rs.getString(columnNames[i]);
                    columnValue = (columnValue == null ? "" : columnValue);
                    sb.append(columnNames[i]).append("=\"").append(escapeXmlAttribute(columnValue))
                            .append("\" ");
                }
                sb.append("/>\n");
                out.write(sb.toString());
            }
            out.write("</QueryResult>\n");
            rs.close();
            pstmt.close();
            // Unlike the ServletOutputStream version, rows are not flushed one by one; the writer
            // is flushed once, after the closing tag.
            out.flush();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  JspWriter에 출력한다.
     *
     * @param sql
     * @param params
     * @param out
     */
    public synchronized static void executeQueryWriteXML(String sql, ArrayList params, Connection connection,
                                                         JspWriter out, String encoding) throws SQLException, Exception {
        executeQueryWriteXML(sql, (String[]) params.toArray(new String[params.size()]), connection, out, encoding);
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  JspWriter에 출력한다.
     *
     * @param sql
     * @param params
     * @param out
     */
    public synchronized static void executeQueryWriteElementalXML(String sql, String[] params,
                                                                  Connection connection, JspWriter out, String encoding) throws SQLException, Exception {
        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }

            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();

            out.write(new StringBuffer()
                    .append("<?xml version=\"1.0\" encoding=\"")
                    .append((encoding == null ? "EUC-KR" : encoding))
                    .append("\"?>\n").toString());

            out.write("<QueryResult>\n");

            while (rs.next()) {
                // Elemental rows come from getSpecialDataColumnData, which reads the row that
                // rs.next() has just positioned on.
                out.write(getSpecialDataColumnData(rs, rsmd));
            }
            out.write("</QueryResult>\n");

            rs.close();
            pstmt.close();
            out.flush();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML형태로 주어진  JspWriter에 출력한다.
     *
     * @param sql
     * @param params
     * @param out
     */
    public synchronized static void executeQueryWriteElementalXML(String sql, ArrayList params, Connection connection,
                                                                  JspWriter out, String encoding) throws SQLException, Exception {
        executeQueryWriteElementalXML(sql, (String[]) params.toArray(new String[params.size()]), connection, out, encoding);
    }




    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML 문자열로 반환한다.
     *
     * @param sql
     * @param params
     * @return XML 문자열
     */
    public synchronized static String executeQueryReturnXML(String sql, String[] params,
                                                            Connection connection, String encoding) throws SQLException, Exception {

        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }
        // The whole document is built in memory and returned as one String, so its size is bounded
        // by the heap rather than streamed.
        StringBuffer sb = new StringBuffer();
        // The declaration is appended before the query runs, but if the query fails the exception
        // propagates and the buffer is discarded.
        sb.append("<?xml version=\"1.0\" encoding=\"").append((encoding == null ? "EUC-KR" : encoding)).append("\"?>\n");
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }

            rs = pstmt.executeQuery();
            String[] columnNames = getColumnNames(rs);

            sb.append("<QueryResult>\n");

            while (rs.next()) {
                sb.append("\t<row ");

                for (int i = 0; i < columnNames.length; i++) {
                    String columnValue = rs.getString(columnNames[i]);
                    columnValue = (columnValue == null ? "" : columnValue);
                    sb.append(columnNames[i]).append("=\"").append(escapeXmlAttribute(columnValue)).append("\" ");
                }
                sb.append("/>\n");
            }
            // With no rows, the result is the declaration followed by an empty QueryResult
            // element.
            sb.append("</QueryResult>\n");

            rs.close();
            pstmt.close();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return sb.toString();
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML 문자열로 반환한다.
     *
     * @param sql
     * @param params
     * @return XML 문자열
     */
    public synchronized static String executeQueryReturnXML(String sql, ArrayList params,
                                                            Connection connection, String encoding) throws SQLException, Exception {
        return executeQueryReturnXML(sql, (String[]) params.toArray(new String[params.size()]), connection, encoding);
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML 문자열로 반환한다.
     *
     * @param sql
     * @param params
     * @return XML 문자열
     */
    public synchronized static String executeQueryReturnElementalXML(String sql, String[] params,
                                                                     Connection connection, String encoding) throws SQLException, Exception {
        // No '?' count check is made in this method, so a mismatch between placeholders and params
        // is not caught before prepareStatement and setString run.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"").append((encoding == null ? "EUC-KR" : encoding)).append("\"?>\n");
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            pstmt = connection.prepareStatement(sql);

            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }

            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();

            sb.append("<QueryResult>\n");
            while (rs.next()) {
                sb.append(getSpecialDataColumnData(rs, rsmd));
            }
            sb.append("</QueryResult>\n");

            rs.close();
            pstmt.close();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        }
        return sb.toString();
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 Query에 대한 결과를 XML 문자열로 반환한다.
     *
     * @param sql
     * @param params
     * @return XML 문자열
     */
    public synchronized static String executeQueryReturnElementalXML(String sql, ArrayList params,
                                                                     Connection connection, String encoding) throws SQLException, Exception {
        return executeQueryReturnElementalXML(sql, (String[]) params.toArray(new String[params.size()]), connection, encoding);
    }


    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 SQL을 수행하고 처리 건수를 반환한다.
     * 오류가 나면 rollback 한다.
     *
     * @param sql
     * @return 처리 건수
     */
    public synchronized static int executeUpdate(String sql, String[] params, Connection connection)
            throws Exception {
        // -1 is only a starting value; it is either replaced by the update count or the method
        // leaves by exception.
        int result = -1;

        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }

        PreparedStatement pstmt = null;
        try {
            // prepareCall returns a CallableStatement, which is a PreparedStatement, so the same
            // setString and executeUpdate calls work here, and JDBC call escape syntax such as
            // {call p(?)} is accepted too.
            pstmt = connection.prepareCall(sql);
            for (int i = 0; i < params.length; i++) {
                pstmt.setString(i + 1, params[i]);
            }
            // Returns the number of affected rows, or 0 for statements that return nothing.
            result = pstmt.executeUpdate();
            pstmt.close();

        } catch (SQLException e) {
            // Rollback runs only when the caller has turned auto-commit off.
            if (!connection.getAutoCommit()) connection.rollback();
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return result;
    }

    /**
     * RDBMS 접속 Connection을 인자로 받아 주어진 SQL을 수행하고 처리 건수를 반환한다.
     * 오류가 나면 rollback 한다.
     *
     * @param sql
     * @return 처리 건수
     */
    public synchronized static int executeUpdate(String sql, ArrayList params,
                                                 Connection connection) throws Exception {

        return executeUpdate(sql, (String[]) params.toArray(new String[params.size()]), connection);
    }

    /**
     * PROC 등을 Connection을 인자로 받아 SQL문을 수행 한다.
     *
     * @param sql
     * @return 처리 건수
     */
    public synchronized static int executeCall(String sql, String[] params, Connection connection) throws Exception {
        int result = -1;

        if (countQuestionMark(sql) != params.length) {
            throw new Exception("In SQL, [?] number does not match with paramer number.");
        }

        CallableStatement cstmt = null;

        try {
            // Parameters are bound only as IN values and no OUT parameters are registered, so the
            // procedure's outputs are not read; only the update count comes back.
            cstmt = connection.prepareCall(sql);

            for (int i = 0; i < params.length; i++) {
                cstmt.setString(i + 1, params[i]);
            }
            result = cstmt.executeUpdate();
            cstmt.close();
        } catch (SQLException e) {
            // The same rollback rule as executeUpdate applies: it runs only when auto-commit is
            // off, and the original SQLException is rethrown after it.
            if (!connection.getAutoCommit()) connection.rollback();
            throw e;
        } finally {
            if (cstmt != null) {
                cstmt.close();
                cstmt = null;
            }
        }
        return result;

    }

    public synchronized static int executeCall(String sql, ArrayList params,
                                               Connection connection) throws Exception {
        // Converts the list to String[] and delegates to the array version.
        return executeCall(sql, (String[]) params.toArray(new String[params.size()]), connection);
    }




    /**
     * SQL 문 안의 '?' 개수를 센다.
     *
     * @param sql
     * @return '?' 개수
     */
    private static int countQuestionMark(String sql) {
        // Counts every '?' character in the text, including any inside quoted literals or
        // comments, so WHERE a = ? AND b = '?' counts 2.
        char[] chars = sql.toCharArray();
        int count = 0;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '?') count++;
        }
        return count;
    }

    private static String[] getColumnNames(ResultSet rs) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        // Metadata column indexes start at 1, so columns[i] holds the name of column i + 1.
        String[] columns = new String[rsmd.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = rsmd.getColumnName(i + 1);
        }
        return columns;
    }


    /**
     * Renders only the current row, so the caller must already have moved rs onto a row with
     * next(). Each column becomes an element named after the column and holding one CDATA section,
     * and NULL is written as an empty section.
     */
    private static String getSpecialDataColumnData(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
        StringBuffer sb = new StringBuffer();
        String columnName = "";
        int columnType = 0;
        String columnValue = "";
        Clob tmpClob = null;
        Blob tmpBlob = null;
        byte[] tmpBytes = null;

        sb.append("\t<row>\n");

        // getColumnCount is called again on each pass, but its value stays the same for one result
        // set.
        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            columnName = rsmd.getColumnName(i + 1);
            columnType = rsmd.getColumnType(i + 1);
            sb.append("\t\t<").append(columnName).append(">\n");
            switch (columnType) {
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    tmpBytes = rs.getBytes(columnName);
                    columnValue = (tmpBytes == null ? null : new String(tmpBytes));
                    // escapeCData keeps a value containing ]]> from ending the section early;
                    // binary data is decoded with the default charset, as in executeQuery.
                    sb.append("\t\t\t<![CDATA[").append(escapeCData(columnValue == null ? "" : columnValue)).append("]]>\n");
                    break;
                case Types.BLOB:
                    tmpBlob = rs.getBlob(columnName);
                    // Reads the whole BLOB into memory through getBytes(1, length) and decodes it
                    // as text, exactly as in executeQuery.
                    columnValue = (tmpBlob == null ? null : new String(tmpBlob.getBytes(1, (int) tmpBlob.length())));
                    sb.append("\t\t\t<![CDATA[").append(escapeCData(columnValue == null ? "" : columnValue)).append("]]>\n");
                    break;
                case Types.CLOB:
                    tmpClob = rs.getClob(columnName);
                    columnValue = (tmpClob == null ? null : tmpClob.getSubString(1, (int) tmpClob.length()));
                    sb.append("\t\t\t<![CDATA[").append(escapeCData(columnValue == null ? "" : columnValue)).append("]]>\n");
                    break;
                default:
                    columnValue = rs.getString(columnName);
                    sb.append("\t\t\t<![CDATA[").append(escapeCData(columnValue == null ? "" : columnValue)).append("]]>\n");
                    break;
            }
            sb.append("\t\t</").append(columnName).append(">\n");
        }
        sb.append("\t</row>\n");
        return sb.toString();
    }

    /**
     * Replaces the five characters that have predefined XML entities, so the value can sit inside
     * a double-quoted attribute. Example: Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. value
     * must not be null.
     */
    private static String escapeXmlAttribute(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private static String escapeCData(String value) {
        // Splits the section around each ]]>: a]]>b becomes a]]]]><![CDATA[>b, which a parser
        // reads back as the text a]]>b. A null value throws NullPointerException, so callers pass
        // "" for NULL.
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

}

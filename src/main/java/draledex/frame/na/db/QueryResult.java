/*
 * Holds query result rows as DBRow objects in insertion order; QueryExecutor.executeQuery fills it
 * through addRow, and callers read rows by index.
 */
package draledex.frame.na.db;

import java.io.Serializable;
import java.util.ArrayList;

public class QueryResult implements Serializable {

    private static final long serialVersionUID = -6696923326047866253L;

    private int rowCount;

    private ArrayList result = new ArrayList();

    public boolean isEmpty() {
        return result.isEmpty();
    }

    public void addRow(DBRow row) {
        result.add(row);
        // rowCount is refreshed on each add, so it always equals the list size.
        rowCount = result.size();
    }


    public int getRowCount() {
        return rowCount;
    }


    public DBRow getRow(int index) {
        return (DBRow) result.get(index);
    }
}

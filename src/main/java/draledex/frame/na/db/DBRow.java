/*
 * Holds one result row as column-name-to-string entries, plus a separate table of arbitrary
 * objects attached under keys.
 */
package draledex.frame.na.db;

import java.io.Serializable;
import java.util.Hashtable;

public class DBRow implements Serializable{
	private static final long serialVersionUID = -155095321979095948L;
	private Hashtable row = new Hashtable();
	private Hashtable concernedData = new Hashtable();
	/**
	 * Kept equal to the column count by setColumnValue and removeColumn; replacing an existing
	 * column leaves it unchanged.
	 */
	public int columnCount;
	public DBRow(){
		
	}
	
	public void setColumnValue(String columnName, String columnValue){
		row.put(columnName, columnValue);
		columnCount = row.size();
	}
	
	public String getColumnValue(String columnName){
		return (String)row.get(columnName);
	}
	
	public void removeColumn(String columnName){
		row.remove(columnName);
		columnCount = row.size();
	}
	
	public Object getConcernedData(String key){
		return concernedData.get(key);
	}
	
	public void setConcernedData(String key, Object object){
		concernedData.put(key, object);
	}
	
}

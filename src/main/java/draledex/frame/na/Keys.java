/*
 * String-to-string table built on Hashtable; deleteKey reports true only when a mapping existed,
 * since Hashtable stores no null values.
 */
package draledex.frame.na;

import java.util.Hashtable;

public class Keys extends Hashtable{
	private static final long serialVersionUID = -4528925000341593306L;
	
	
	public Keys(){
		super();
	}
	
	
	public void setKeyValue(String p_key, String p_value){
		this.put(p_key, p_value);
	}
	
	public String getKeyValue(String p_key){
		return (String)this.get(p_key);
	}
	
	public boolean deleteKey(String p_key){
		Object o = this.remove(p_key);
		boolean success = false;
		if(o != null){
			success = true;
		}
		return success;
	}
	
	
}

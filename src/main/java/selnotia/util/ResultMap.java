/*
 * Wraps a HashMap from String keys to arbitrary values. getString casts, so a non-String value
 * throws ClassCastException. getMap hands out the live map, so changes made through it show here.
 */
package selnotia.util;

import java.util.HashMap;

public class ResultMap
{
	private HashMap<String,Object> map;
	public ResultMap()
	{
		 this.map = new HashMap<String,Object>();
	}
	
	public Object put(String key,Object v)
	{
		return map.put(key,v);
	}
	
	public Object get(String key)
	{
		return map.get(key);
	}
	
	public String getString(String key)
	{
		return (String)map.get(key);
	}
	
	public Object remove(String key)
	{
		return map.remove(key);
	}
	public HashMap<String,Object> getMap()
	{
	  return map;
	}
	public int getSize()
	{
	  return this.map.size();
	}
}

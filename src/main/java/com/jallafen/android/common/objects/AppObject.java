/*
 * Base persistent record keyed by a uid and a name, filled from JSON through one parser shared by
 * every instance and queried through ActiveAndroid-style Select calls. addJson keeps only non-null
 * JSON values, parses them into this object and then queues it for background saving. equals and
 * hashCode use both id and name, and the natural order is by name; subclasses add columns and can
 * override processJson and compareTo.
 */
package com.jallafen.android.common.objects;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.activeandroid.annotation.IndexedKey;
import com.activeandroid.annotation.PrimaryKey;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorretor.android.fastparser.FastJSONParser;
import com.lorretor.android.parser.Parser;
import com.lorretor.android.util.NullUtils;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

@Ignore
public class AppObject extends Model implements Serializable, Comparable<AppObject>
{
	/**
	 * Static, so every AppObject and every subclass goes through this one parser instance.
	 */
	private static Parser<AppObject, JSONObject, JSONArray> parser = new FastJSONParser<>();
	
	@Column(name = "uid")
	@PrimaryKey
	protected String id;
	
	/**
	 * The default keeps name non-null until JSON or setName replaces it; getName and compareTo
	 * read it directly.
	 */
	@Column
	@IndexedKey
	@PrimaryKey
	protected String name = "unknown";

	public AppObject()
	{
        super();
    }
	
    public AppObject(JSONObject object)
	{
		// Runs after AppObject's own field initializers, so a name found in the JSON replaces the
		// "unknown" default.
		processJson(object);
	}
	
    protected void processJson(JSONObject object)
	{
		parser.parse (this, object);
	}
    
    public String getUId ()
    {
    	return this.id;
    }
    
    public String getName()
    {
    	return this.name;
    }
    
    public <OBJECT_CLASS extends Model> OBJECT_CLASS getObjectByIdAndName ()
    {
    	// Matches both key columns and returns a single row, typed by the caller's inference.
    	return new Select().from(getClass()).where ("uid = ? AND name = ?", id, name).executeSingle();
    }
    
    protected final <T extends Model> List<T> getManyFromCurrentUid (Class<T> clazz, String column)
    {
    	// The column name is put into the SQL text as given, while this object's uid is passed as
    	// a bound argument.
    	List<T> objects = new Select().from (clazz).where (column + "=?", getUId ()).execute ();
    	return objects;
    }
    
    public <OBJECT_CLASS extends Model> OBJECT_CLASS getObjectById (Object id)
    {
    	return new Select().from(getClass()).where ("uid = ?", id).executeSingle();
    }
    
    public void addJson (JSONObject jsonObject)
    {
    	Set<String> keySet = jsonObject.keySet ();
    	Iterator<String> iter = keySet.iterator ();
    	JSONObject object = new JSONObject ();
    	while (iter.hasNext ()) {
    		String key = iter.next ();
    		Object obj = jsonObject.get (key);
    		
    		// Only values that NullUtils.objectNotNull accepts are copied, so the parser never
    		// sees the rejected keys and the matching fields keep their current values.
    		if (NullUtils.objectNotNull (obj))
    			object.put (key, obj);
    	}
    	
    	processJson (object);
    	// Saving is queued only after parsing, so the stored row holds the merged values.
    	SingleDBManager.getSharedInstance ().addInBackground (this);
    }
    
    public void setId (String id)
    {
    	this.id = id;
    }
    
    @Override
	public String getId ()
    {
    	return id;
    }
    
    @SuppressWarnings({ "NullableProblems", "SimplifiableIfStatement" })
	@Override
	public boolean equals (Object object)
    {
    	if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		
		AppObject that = (AppObject) object;
		
		// Null-safe comparison: two objects whose ids are both null still count as equal when
		// their names match.
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		
		return true;
	}

	@Override
	public int hashCode ()
	{
		int result = id != null ? id.hashCode() : 0;
		// Hashes the same two fields equals compares, so equal objects get equal hashes.
		result = 31 * result + (name != null ? name.hashCode() : 0);
		
		return result;
	}
	
	public void setName (String name)
	{
		this.name = name;
	}
	
	// Override and alter accordingly to provide your sorting
	@SuppressWarnings("NullableProblems")
	@Override
	public int compareTo (AppObject appObject)
	{
		// Plain case-sensitive String order of the names.
		return this.getName ().compareTo (appObject.getName ());
	}
	
	protected final String deAccent(String str) {
	    // NFD splits an accented letter into its base letter plus combining marks, which the regex
	    // then deletes, so "é" becomes "e".
	    String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD); 
	    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	    return pattern.matcher(nfdNormalizedString).replaceAll("");
	}
}

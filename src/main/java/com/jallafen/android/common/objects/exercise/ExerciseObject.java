/*
 * Exercise record: adds persisted columns for ranking, muscle groups, media, instructions and
 * scoring on top of the uid/name base. List getters never return null, and a rank of 0 is reported
 * as 999999 so unranked exercises sort after ranked ones in compareTo. A YouTube thumbnail URL is
 * derived from the v parameter of youtube_url. filter and getAllKeywords both search the name, the
 * comma-separated other names and the muscle groups; filter matches substrings case-insensitively,
 * while getAllKeywords also strips accents.
 */
package com.jallafen.android.common.objects.exercise;

import android.net.Uri;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.requests.RequestHelper;
import com.lorretor.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExerciseObject extends AppObject implements Serializable, PowerObjectViewFilterAdapter.Filterable
{
	@Column
	private int rank;
	/**
	 * List columns; their getters hand back the stored list itself, or a new empty list when the
	 * column is null, so items added to that empty list are not kept.
	 */
	@Column
	private ArrayList<String> muscle_groups;
	@Column
	private int primary_muscle_group_id;
	@Column
	private int rating;
	@Column
	private String difficulty_level;
	@Column
	private String youtube_url;
	@Column
	private ArrayList<String> types;
	@Column
	private ArrayList<String> tips;
	@Column
	private ArrayList<String> steps;
	@Column
	private int average_rep_time;
	@Column
	private String pace;
	@Column
	private int scoring_difficulty;
	@Column
	private int met;
	@Column
	private ArrayList<String> variations;
	@Column
	private long mechanics_type_id;
	@Column
	private String ex_type;
	/**
	 * One comma-separated string, split by getOtherNamesArray.
	 */
	@Column
	private String other_names;
	
	public List<String> getMuscleGroups ()
	{
		return this.muscle_groups != null ? this.muscle_groups : new ArrayList<String> ();
	}
	
	public List<String> getTypes ()
	{
		return this.types != null ? this.types : new ArrayList<String> ();
	}
	
	public List<String> getTips ()
	{
		return this.tips != null ? this.tips : new ArrayList<String> ();
	}
	
	public List<String> getSteps ()
	{
		return this.steps != null ? this.steps : new ArrayList<String> ();
	}
	
	public List<String> getVariations ()
	{
		return this.variations != null ? this.variations : new ArrayList<String> ();
	}
	
	public String getTypeString ()
	{
		List<String> t = this.getTypes ();
		String s = "";
		
		if (t != null)
			for (String type : t)
				s += type + " / ";
		
		return s;
	}
	
	public ExerciseObject ()
	{
		super ();
	}
	
	public ExerciseObject (JSONObject object)
	{
		super (object);
	}
	
	public String getLink ()
	{
		// Appends the record id to the share URL base of the exercises request.
		return RequestHelper.EXERCISES.getShareUrl () + getId ();
	}
	
	public int getRank ()
	{
		// A stored 0 is reported as 999999, so ranks 3 and 0 compare as 3 against 999999 and the
		// ranked exercise comes first.
		return this.rank == 0 ? 999999 : this.rank;
	}
	
	public void setRank (int rank)
	{
		this.rank = rank;
	}
	
	public int getPrimary_muscle_group_id ()
	{
		return this.primary_muscle_group_id;
	}
	
	public void setPrimary_muscle_group_id (int primary_muscle_group_id)
	{
		this.primary_muscle_group_id = primary_muscle_group_id;
	}
	
	public int getRating ()
	{
		return this.rating;
	}
	
	public void setRating (int rating)
	{
		this.rating = rating;
	}
	
	public String getDifficulty_level ()
	{
		return this.difficulty_level;
	}
	
	public void setDifficulty_level (String difficulty_level)
	{
		this.difficulty_level = difficulty_level;
	}
	
	public String getYoutube_url ()
	{
		return youtube_url;
	}
	
	public void setYoutube_url (String youtube_url)
	{
		this.youtube_url = youtube_url;
	}
	
	public String getYouTubeId ()
	{
		Uri uri = Uri.parse (youtube_url);
		return uri.getQueryParameter ("v");
	}
	
	public String getImageURL ()
	{
		// Built only when youtube_url is non-empty; otherwise returns null.
		return !StringUtils.stringNullOrEmpty (youtube_url) ? String.format ("http://img.youtube.com/vi/%1s/hqdefault" +
				".jpg", getYouTubeId ()) : null;
	}
	
	public int getAverage_rep_time ()
	{
		return average_rep_time;
	}
	
	public String getPace ()
	{
		return pace;
	}
	
	public int getScoring_difficulty ()
	{
		return this.scoring_difficulty;
	}
	
	public int getMet ()
	{
		return met;
	}
	
	public long getMechanics_type_id ()
	{
		return mechanics_type_id;
	}
	
	public String getOtherNames ()
	{
		return this.other_names == null ? "" : this.other_names;
	}
	
	public String[] getOtherNamesArray ()
	{
		String[] array = new String[0];
		// Splits on commas without trimming, so "Push-up, Press up" yields "Push-up" and " Press
		// up" with a leading space.
		return this.other_names != null ? this.other_names.split (",") : array;
	}
	
	@SuppressWarnings("NullableProblems")
	@Override
	public int compareTo (AppObject appObject)
	{
		// Sorts exercises by rank, otherwise sorts by name
		return appObject instanceof ExerciseObject ? Integer.valueOf (this.getRank ()).compareTo (((ExerciseObject) appObject).getRank
				()) : super.compareTo (appObject);
	}
	
	@Override
	public boolean equals (Object o)
	{
		if (this == o) return true;
		if (o == null || getClass () != o.getClass()) return false;
		// The parent check compares id and name first.
		if (!super.equals (o)) return false;
		
		ExerciseObject that = (ExerciseObject) o;
		
		// Compares the raw rank field rather than getRank; ex_type and other_names are not part of
		// equality.
		if (average_rep_time != that.average_rep_time) return false;
		if (mechanics_type_id != that.mechanics_type_id) return false;
		if (met != that.met) return false;
		if (primary_muscle_group_id != that.primary_muscle_group_id) return false;
		if (rank != that.rank) return false;
		if (rating != that.rating) return false;
		if (scoring_difficulty != that.scoring_difficulty) return false;
		if (difficulty_level != null ? !difficulty_level.equals (that.difficulty_level) : that.difficulty_level != null) return
				false;
		if (muscle_groups != null ? !muscle_groups.equals (that.muscle_groups) : that.muscle_groups != null) return false;
		if (pace != null ? !pace.equals (that.pace) : that.pace != null) return false;
		if (steps != null ? !steps.equals (that.steps) : that.steps != null) return false;
		if (tips != null ? !tips.equals (that.tips) : that.tips != null) return false;
		if (types != null ? !types.equals (that.types) : that.types != null) return false;
		if (variations != null ? !variations.equals (that.variations) : that.variations != null) return false;
		if (youtube_url != null ? !youtube_url.equals (that.youtube_url) : that.youtube_url != null) return false;
		
		return true;
	}
	
	@Override
	public int hashCode ()
	{
		// Does not include the parent's id and name hash, but every field hashed here is also
		// compared in equals, so equal objects still share a hash.
		int result = rank;
		result = 31 * result + primary_muscle_group_id;
		result = 31 * result + rating;
		result = 31 * result + (difficulty_level != null ? difficulty_level.hashCode () : 0);
		result = 31 * result + (youtube_url != null ? youtube_url.hashCode () : 0);
		result = 31 * result + average_rep_time;
		result = 31 * result + (pace != null ? pace.hashCode () : 0);
		result = 31 * result + scoring_difficulty;
		result = 31 * result + met;
		// Folds the long into an int by XORing its high and low 32 bits.
		result = 31 * result + (int) (mechanics_type_id ^ (mechanics_type_id >>> 32));
		result = 31 * result + (muscle_groups != null ? muscle_groups.hashCode () : 0);
		result = 31 * result + (types != null ? types.hashCode () : 0);
		result = 31 * result + (tips != null ? tips.hashCode () : 0);
		result = 31 * result + (steps != null ? steps.hashCode () : 0);
		result = 31 * result + (variations != null ? variations.hashCode () : 0);
		return result;
	}
	
	@Override
	public boolean filter (String query)
	{
		// Returns if exercise name, one of its other names or a muscle group matches query
		if (!this.getName ().toLowerCase ().contains (query.toLowerCase ()))
		{
			// Only reached when the name does not contain the query; the first other name that
			// contains it ends the search.
			String[] names = this.getOtherNamesArray ();
			boolean flag = false;
			for (String s : names)
				if (s.toLowerCase ().contains (query.toLowerCase ()))
				{
					flag = true;
					break;
				}
			
			if (flag) return flag;
				
			Iterator<String> iter = this.getMuscleGroups ().iterator ();
			while (iter.hasNext ())
			{
				String next = iter.next ();
				// Null muscle-group entries are skipped; for example the query "chest" matches an
				// entry "Upper Chest".
				if (next != null && next.toLowerCase ().contains (query.toLowerCase ()))
					return true;
			}
			return false;
		}
		
		return true;
	}
	
	public List<String> getAllKeywords ()
	{
		List<String> keywords = new ArrayList<> ();
		// Order is name, then other names, then muscle groups, lowercased and de-accented;
		// duplicates are kept, and other names keep any spaces left by the comma split.
		keywords.add (deAccent (this.getName ().toLowerCase ()));
		String[] names = this.getOtherNamesArray ();
		for (String s : names)
			keywords.add (deAccent (s.toLowerCase ()));
		
		for (String m : getMuscleGroups ())
			if (m != null)
				keywords.add (deAccent (m.toLowerCase ()));
			
		return keywords;
	}
	
	public void init ()
	{
		
	}
}

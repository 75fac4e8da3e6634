/*
 * Holds the editable state of one exercise inside a workout block: its per-set forms, the
 * suggested values drawn from earlier workouts, its running totals, its alternate exercises and
 * its JSON form. Each of the three richer constructors first runs the base (Exercise, Map)
 * constructor. That constructor builds a field list and one default set. The richer constructor
 * then overwrites the id, name, fields and set list with plan, saved or alternate data, and
 * computes suggestions again. Totals are only current after calculateTotals runs, and both it and
 * formStatus depend on didStartExercise. toJSON expects at least one set form.
 */
package com.jallafen.android.common.objects.forms;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.formstrategies.CalorieStrategy;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.utils.ExerciseSuggestionUtils;
import com.lorretor.android.util.StringUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Ignore
@SuppressWarnings("UnusedDeclaration")
public class UserWorkoutBlockExerciseForm extends AppObject implements PowerObjectViewFilterAdapter.Filterable {

  /**
   * Result of formStatus; NOT_STARTED depends only on didStartExercise, the other two depend on
   * the values in the set forms.
   */
  public enum WorkoutExerciseFormCompletionStatus {
    IN_PROGRESS,
    COMPLETED,
    NOT_STARTED
  }

  @SuppressWarnings("UnusedDeclaration")
  private PlanWorkoutBlockExercise planWorkoutBlockExercise;
  @SuppressWarnings("UnusedDeclaration")
  private ArrayList<UserWorkoutBlockExerciseSetForm> mSetForms = new ArrayList<>();

  /**
   * Suggested sets built by generateSuggestions; only sets with at least one positive value are
   * kept, so this can hold fewer entries than the source reported.
   */
  private List<UserWorkoutBlockExerciseSetForm> suggestions = new ArrayList<>();

  private Long exerciseId;
  private String planWorkoutExerciseNotes;
  private String notes;

  private long mRest;
  private double mDistance;
  private long mTotalPoints;
  private double mWeight;
  private long mTotalTime;
  private int mCalories;
  private int mReps;
  protected Long difficultyLevelId = 0L;
  protected Integer exerciseAverageRepTime = 0;
  private List<AltExercise> alternateExercises = new ArrayList<>();
  private AltExercise altExercise;
  /**
   * Names of the values this exercise records, drawn from "reps", "weight", "time" and "distance";
   * generateSuggestions and the set forms use it to decide which values apply.
   */
  private List<String> fields;
  private String defaultDistanceUnitType = "miles";
    private boolean didStartExercise = false;
    private Integer blockViewCount = 0;

  /**
   * Base constructor; besides standing alone, it is the first step of every other constructor, so
   * everything it sets may later be overwritten.
   */
  public UserWorkoutBlockExerciseForm(Exercise baseExercise, Map<Long, UserWorkoutBlockExercise> previousWorkouts) {
        blockViewCount = 0;

        alternateExercises = new ArrayList<>();
        fields = new ArrayList<>();
        mSetForms = new ArrayList<>();
        suggestions = new ArrayList<>();

    exerciseId = baseExercise.getExerciseId();
    name = baseExercise.getName();
        mReps = 0;
        mWeight = 0;
        mTotalTime = 0;
        mDistance = 0;
    difficultyLevelId = baseExercise.getDifficultyLevelId();
    exerciseAverageRepTime = baseExercise.getAverageRepTime();

        fields = new ArrayList<>();
        defaultDistanceUnitType = "miles";

        // Field order here is reps, weight, time, distance, and only the flags that are true add
        // an entry.
        if (baseExercise.getReps()) {
            fields.add("reps");
        }
        if (baseExercise.getWeight()) {
            fields.add("weight");
        }
        if (baseExercise.getTime()) {
            fields.add("time");
        }
        if (baseExercise.getDistance()) {
            fields.add("distance");
        }

        //Generate a default set
        UserWorkoutBlockExerciseSetForm defaultForm = new UserWorkoutBlockExerciseSetForm();
        // Sets up the single starting set, which all the other constructors replace with their own
        // list.
        defaultForm.setFields(new ArrayList<>(fields)); //copy this so we don't modify it
        defaultForm.setExerciseSetNum(1L);
        defaultForm.setCurrentDistanceUnitType(defaultDistanceUnitType);
        mSetForms.add(defaultForm);

        //Generate suggestions
        suggestions = generateSuggestions(ExerciseSuggestionUtils.suggestedValues(previousWorkouts.get(exerciseId)));
    }

  public UserWorkoutBlockExerciseForm(PlanWorkoutBlockExercise planWorkoutExercise, Exercise baseExercise, Map<Long, UserWorkoutBlockExercise> previousWorkouts) {
        // The base call computes suggestions using the base exercise's fields and a null plan, and
        // they are recomputed at the end once the plan values are in place.
        this(baseExercise, previousWorkouts);
    // Assigned before generateSuggestions runs below, so suggested sets take their rep display
    // strings from this plan.
    this.planWorkoutBlockExercise = planWorkoutExercise;
    exerciseId = planWorkoutExercise.getExerciseId();
    name = planWorkoutExercise.getName();
    planWorkoutExerciseNotes = planWorkoutExercise.getNotes();
    fields = planWorkoutExercise.getFields();
    defaultDistanceUnitType = planWorkoutExercise.getDefaultDistanceUnitType();
    mRest = planWorkoutExercise.getRest();
        // The plan itself is placed first as an AltExercise so it can be picked again after
        // switching; with no alternates the list stays empty from the base constructor.
        if (planWorkoutExercise.getAlternateExercises().size() > 0) {
            AltExercise defaultAltExercise = new AltExercise(planWorkoutExercise);
            alternateExercises = new ArrayList<>();
            alternateExercises.add(defaultAltExercise);
            alternateExercises.addAll(planWorkoutExercise.getAlternateExercises());
        }

        ArrayList<UserWorkoutBlockExerciseSetForm> forms = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        // Reads index i from the rep, rep string, weight, distance and time lists, so each must
        // hold at least getSets() entries.
        for (int i = 0; i < planWorkoutExercise.getSets(); i++) {
      UserWorkoutBlockExerciseSetForm form = new UserWorkoutBlockExerciseSetForm();
      form.setExerciseSetNum(new Long(i + 1));
      form.setRepNumber(planWorkoutExercise.getRepNumbers().get(i));
            form.setRepDisplay(planWorkoutExercise.getRepStrings().get(i));

      form.setWeight(planWorkoutExercise.getWeightNumbers().get(i));
      form.setDistance(planWorkoutExercise.getDistanceNumbers().get(i));
      form.setTime(planWorkoutExercise.getTimeNumbers().get(i));
            form.setFields(new ArrayList<>(fields));
            form.setCurrentDistanceUnitType(defaultDistanceUnitType);
            form.setExerciseSetRestTime(mRest);
            forms.add(form);
        }
        this.mSetForms = forms;
        suggestions = generateSuggestions(ExerciseSuggestionUtils.suggestedValues(previousWorkouts.get(exerciseId), planWorkoutExercise));
    }

  /**
   * Rebuilds a form from a saved exercise, so didStartExercise is set true and the saved totals
   * are copied in instead of being recomputed.
   */
  public UserWorkoutBlockExerciseForm(UserWorkoutBlockExercise userWorkoutExercise, Exercise baseExercise, Map<Long, UserWorkoutBlockExercise> previousExercises) {
        this(baseExercise, previousExercises);

        exerciseId = userWorkoutExercise.getExerciseId();
        // intValue drops any fraction, so 120.9 saved calories become 120.
        mCalories = userWorkoutExercise.getTotalCalories().intValue();
        mTotalPoints = userWorkoutExercise.getTotalPoints();
        mReps = userWorkoutExercise.getTotalReps();
        mWeight = userWorkoutExercise.getTotalWeight();
        mDistance = userWorkoutExercise.getTotalDistance();
        mTotalTime = userWorkoutExercise.getTotalTime();

    name = userWorkoutExercise.getName();
        notes = userWorkoutExercise.getNotes();
    fields = userWorkoutExercise.getFields();
        mRest = userWorkoutExercise.getRest();
        didStartExercise = true;

        ArrayList<UserWorkoutBlockExerciseSetForm> forms = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        for (UserWorkoutBlockExerciseSet olderSet : userWorkoutExercise.getSets()) {
            // Set numbers come from list position, not from the saved sets, so three saved sets
            // become 1, 2 and 3.
            int setNum = forms.size() + 1;
            UserWorkoutBlockExerciseSetForm savedForm = new UserWorkoutBlockExerciseSetForm(olderSet);

            savedForm.setExerciseSetNum((long) setNum);
            // Passes the form's own fields list, where the base and plan constructors pass a new
            // ArrayList.
            savedForm.setFields(fields);
            savedForm.setExerciseSetRestTime(mRest);

            forms.add(savedForm);
        }
        this.mSetForms = forms;
        // Prefers the most recent earlier workout of this exercise; when the map has no entry,
        // suggestions come from this saved exercise instead.
        suggestions = generateSuggestions(previousExercises.get(exerciseId) != null ? ExerciseSuggestionUtils.suggestedValues(
                previousExercises.get(exerciseId)) : ExerciseSuggestionUtils.suggestedValues(userWorkoutExercise));
    }

  /**
   * Same flow as the plan constructor, but built from a chosen alternate; altExercise is set
   * before generateSuggestions, so its rep strings are used for display.
   */
  public UserWorkoutBlockExerciseForm(AltExercise altExercise, Exercise baseExercise, Map<Long, UserWorkoutBlockExercise> previousExercises) {
        this(baseExercise, previousExercises);

    this.altExercise = altExercise;
    this.exerciseId = altExercise.getExerciseId();
    this.name = altExercise.getName();
        planWorkoutExerciseNotes = altExercise.getNotes();
        fields = altExercise.getFields();
        defaultDistanceUnitType = altExercise.getDefaultDistanceUnitType();
        mRest = altExercise.getRest();

        ArrayList<UserWorkoutBlockExerciseSetForm> forms = new ArrayList<UserWorkoutBlockExerciseSetForm>();
        for (int i = 0; i < altExercise.getSets(); i++) {
      UserWorkoutBlockExerciseSetForm form = new UserWorkoutBlockExerciseSetForm();

      form.setExerciseSetNum(new Long(i + 1));
      form.setRepNumber(altExercise.getRepNumbers().get(i));
            form.setRepDisplay(altExercise.getRepStrings().get(i));
      form.setWeight(altExercise.getWeightNumbers().get(i));
      form.setDistance(altExercise.getDistanceNumbers().get(i));
      form.setTime(altExercise.getTimeNumbers().get(i));
            form.setFields(fields);
            form.setCurrentDistanceUnitType(defaultDistanceUnitType);
            form.setExerciseSetRestTime(mRest);

      forms.add(form);
    }
    mSetForms = forms;
        suggestions = generateSuggestions(ExerciseSuggestionUtils.suggestedValues(previousExercises.get(exerciseId), altExercise));
    }

  /**
   * Returns -1 rather than null when no id is set; getActiveAlternateExercises compares against
   * this value.
   */
  public Long getExerciseId() {
    if (exerciseId != null) {
      return exerciseId;
    } else {
      return -1L;
    }
  }

  public Long getDifficultyLevelId() {
    return difficultyLevelId;
  }

  public Integer getExerciseAverageRepTime() {
    return exerciseAverageRepTime;
  }

  public List<UserWorkoutBlockExerciseSetForm> getSuggestions() {
        return suggestions;
    }

  /**
   * Every total is reset first, so calling it again never counts a set twice.
   */
  public void calculateTotals() {
    mTotalTime = 0;
    mWeight = 0;
    mCalories = 0;
    // Points start from 12 before the set points are added, even when the exercise was not
    // started.
    mTotalPoints = 12;
    mDistance = 0;
    mReps = 0;

    // A form not started keeps zero calories, reps, weight, time and distance.
    if (!didStartExercise) {
      return;
    }

    //Calculate exercise-related totals and then add the set totals to them.
    mCalories = CalorieStrategy.getCaloriesForExerciseForm(this);
    for (UserWorkoutBlockExerciseSetForm setForm : mSetForms) {
      //Sum up raw values
      setForm.calculateTotals(getDifficultyLevelId());

      // Weight and distance count once per rep. A set with 10 reps at 20 adds 200 to mWeight,
      // while a set with 0 reps and distance 5 adds 5, because the factor falls back to 1.
      Integer factor = setForm.getRepNumber() > 1 ? setForm.getRepNumber() : 1;

      mTotalPoints += setForm.getPoints();
      mTotalTime += setForm.getTime();
      // Reps are summed without the factor, so the two sets above add 10 reps in total.
      mReps += setForm.getRepNumber();
      mDistance += setForm.getDistance() * factor;
      mWeight += setForm.getWeight() * factor;
    }
  }

  public PlanWorkoutBlockExercise getPlanWorkoutExercise() {
    return planWorkoutBlockExercise;
  }

  public ArrayList<UserWorkoutBlockExerciseSetForm> getSetForms() {
    return mSetForms;
  }

  public long getTotalPoints() {
    return mTotalPoints;
  }

  public double getTotalWeight() {
    return mWeight;
  }

  public String getNotes() {
    return StringUtils.stringSanitize(notes);
  }

  public String getPlanWorkoutExerciseNotes() {
    return StringUtils.stringSanitize(planWorkoutExerciseNotes);
  }

  public void setPlanWorkoutExerciseNotes(String notes) {
    planWorkoutExerciseNotes = notes;
  }

  public void setAllAlternateExercises(List alternateExercises) {
    this.alternateExercises = alternateExercises;
  }

  /**
   * Never returns null; setAllAlternateExercises can store null, and this returns a new empty list
   * in that case.
   */
  public List<AltExercise> getAllAlternateExercises() {
    if (alternateExercises == null) {
      return new ArrayList<>();
    } else {
      return alternateExercises;
    }
  }

  public int getTotalCalories() {
    return mCalories;
  }

  public double getDistance() {
    return mDistance;
  }

  public long getRest() {
    return mRest;
  }

  public void setCalories(int mCalories) {
    this.mCalories = mCalories;
  }

    public boolean didStartExercise() {
        return didStartExercise;
    }

    public void setDidStartExercise(boolean didStartExercise) {
        this.didStartExercise = didStartExercise;
    }

    public Integer getBlockViewCount() {
        return blockViewCount;
    }

    public void setBlockViewCount(Integer blockViewCount) {
        this.blockViewCount = blockViewCount;
    }

  /**
   * A started form is COMPLETED only when every set has at least one of reps, weight, distance or
   * time above zero. It returns IN_PROGRESS at the first set with none. A started form with no
   * sets counts as COMPLETED.
   */
  public WorkoutExerciseFormCompletionStatus formStatus() {
    if (!didStartExercise) {
      return WorkoutExerciseFormCompletionStatus.NOT_STARTED;
    }

    // Reassigned from reps at the top of each pass, so one set's result never carries into the
    // next.
    Boolean hasStoredValue = false;
    for (UserWorkoutBlockExerciseSetForm set : mSetForms) {
      hasStoredValue = set.getRepNumber() > 0;
      hasStoredValue = hasStoredValue || (set.getWeight() > 0);
      hasStoredValue = hasStoredValue || (set.getDistance() > 0);
      hasStoredValue = hasStoredValue || (set.getTime() > 0);

      if (!hasStoredValue) {
        return WorkoutExerciseFormCompletionStatus.IN_PROGRESS;
      }
    }

    return WorkoutExerciseFormCompletionStatus.COMPLETED;
  }

    /**
     * Expects "sets" as an Integer, and "reps", "weights", "times" and "distances" as lists with
     * at least that many entries. A missing "sets" yields no suggestions. A value is filled only
     * when this form records that field and the map has that key.
     */
    private ArrayList<UserWorkoutBlockExerciseSetForm> generateSuggestions(Map<String, Object> valueMap) {
        ArrayList<UserWorkoutBlockExerciseSetForm> suggestionForms = new ArrayList<>();

        Integer numSets = (Integer) valueMap.get("sets");
        if (numSets == null)
            numSets = 0;

        for (int i = 0; i < numSets; i++) {
            UserWorkoutBlockExerciseSetForm form = new UserWorkoutBlockExerciseSetForm();
            form.setFields(new ArrayList<String>(fields));
            form.setCurrentDistanceUnitType(defaultDistanceUnitType);

            // Rep display falls back from the plan's rep string to the alternate's rep string to
            // the plain number. For example, 8 reps with neither source set shows "8".
            if (form.getFields().contains("reps") && valueMap.containsKey("reps")) {
                form.setRepNumber(((List<Integer>) valueMap.get("reps")).get(i));
                if (planWorkoutBlockExercise != null && i < planWorkoutBlockExercise.getRepStrings().size()) {
                    form.setRepDisplay(planWorkoutBlockExercise.getRepStrings().get(i));
                } else if (altExercise != null && i < altExercise.getRepStrings().size()) {
                    form.setRepDisplay(altExercise.getRepStrings().get(i));
                } else {
                    form.setRepDisplay("" + form.getRepNumber());
                }
            }
            if (form.getFields().contains("weight") && valueMap.containsKey("weights")) {
                form.setWeight(((List<Double>) valueMap.get("weights")).get(i));
            }
            if (form.getFields().contains("time") && valueMap.containsKey("times")) {
                form.setTime(((List<Integer>) valueMap.get("times")).get(i));
            }
            if (form.getFields().contains("distance") && valueMap.containsKey("distances")) {
                form.setDistance(((List<Double>) valueMap.get("distances")).get(i));
            }

            // Drops empty suggestions. If the map has reps [0, 10] and the fields hold only
            // "reps", just the second set is kept.
            if (form.getRepNumber() > 0 || form.getWeight() > 0 || form.getTime() > 0 || form.getDistance() > 0)
                suggestionForms.add(form);
        }

        return suggestionForms;
    }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public List<String> getFields() {
    return fields;
  }

  /**
   * Equality covers the parent's equals, the plan and the set forms only; totals, rest and notes
   * are not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    if (!super.equals(o)) return false;

    UserWorkoutBlockExerciseForm that = (UserWorkoutBlockExerciseForm) o;

    if (planWorkoutBlockExercise != null ? !planWorkoutBlockExercise.equals(that.planWorkoutBlockExercise) : that.planWorkoutBlockExercise != null)
      return false;
    return !(mSetForms != null ? !mSetForms.equals(that.mSetForms) : that.mSetForms != null);

  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    long temp;
    // Uses the usual 31-multiplier mix; each long is folded to an int by XOR with its upper 32
    // bits, and each double is first turned into its bit pattern with doubleToLongBits.
    result = 31 * result + (planWorkoutBlockExercise != null ? planWorkoutBlockExercise.hashCode() : 0);
    result = 31 * result + (int) (mTotalTime ^ (mTotalTime >>> 32));
    result = 31 * result + (int) (mRest ^ (mRest >>> 32));
    temp = Double.doubleToLongBits(mWeight);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + mCalories;
    result = 31 * result + mReps;
    temp = Double.doubleToLongBits(mDistance);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (int) (mTotalPoints ^ (mTotalPoints >>> 32));
    result = 31 * result + (notes != null ? notes.hashCode() : 0);
    return result;
  }

  @Override
  public boolean filter(String constraint) {
    return getName().toLowerCase().contains(constraint.toLowerCase());
  }

  /**
   * @return This method returns all active alternate exercises.
   * The returned list WILL NOT contain the main exercise for the block, but will contain any other's not active
   */
  public List<AltExercise> getActiveAlternateExercises() {
    List<AltExercise> actives = new ArrayList<>();

    if (alternateExercises == null || alternateExercises.size() < 1)
      return actives;

    for (int i = 0; i < alternateExercises.size(); i++) {
      AltExercise altExercise = alternateExercises.get(i);
      // Drops every entry whose id matches the current exercise, so after switching to an
      // alternate, the plan's own entry placed first by the plan constructor becomes selectable
      // again.
      if (altExercise.getExerciseId().intValue() != getExerciseId().intValue())
        actives.add(altExercise);
    }

    return actives;
  }

  /**
   * For example, three sets give "3 sets: " followed by the three set summaries joined by ", ".
   * Zero or one set uses the word "set".
   */
  public String exerciseSummary() {
    Integer setsCount = mSetForms.size();
    String text = setsCount > 1 ? "sets" : "set";
    String summary = setsCount + " " + text + ": ";
    List<String> setSummaries = new ArrayList<>();
    for (UserWorkoutBlockExerciseSetForm form : mSetForms) {
      setSummaries.add(form.setSummary());
    }

    summary += StringUtils.join(setSummaries, ", ");
    return summary;
  }

    public String suggestionSummary() {
        // Also covers forms whose source had data but whose sets were all dropped by
        // generateSuggestions for having no positive value.
        if (suggestions.size() < 1)
            return "No Suggestions";

        Integer setsCount = suggestions.size();
        String text = setsCount > 1 ? "sets" : "set";
        // With a plan, the count shown is the plan's own sets string, not the number of
        // suggestions kept; the "set"/"sets" word still follows the kept count.
        String summary = ((planWorkoutBlockExercise != null) ? planWorkoutBlockExercise.getSetsString() : setsCount + "");
        summary += " " + text + ": ";
        List<String> setSummaries = new ArrayList<>();
        for (UserWorkoutBlockExerciseSetForm form : suggestions) {
            setSummaries.add(form.suggestionSummary());
        }

        // Empty and null summaries are removed before joining, so sets with nothing to show leave
        // no stray ", ".
        setSummaries.removeAll(Arrays.asList("", null));
        summary += Joiner.on(", ").join(setSummaries);

        return summary;
    }

  public JSON toJSON() {
    JSONObject json = new JSONObject();
    // The field names sent come from the first set form, so there must be at least one set; every
    // constructor builds one or more unless the source has zero sets.
    UserWorkoutBlockExerciseSetForm defaultForm = mSetForms.get(0);

    json.put("exercise_id", exerciseId);
    json.put("notes", notes);
    json.put("rest", mRest);
    json.put("calories", mCalories);

    //Fields array
    json.put("fields", new JSONArray());
    for (String field : defaultForm.getFields()) {
      ((JSONArray) json.get("fields")).add(field);
    }

    //Sets array
    json.put("workout_exercise_sets_attributes", new JSONArray());
    // Each set is serialized by its own toJSON in list order, nested under the attributes key.
    for (UserWorkoutBlockExerciseSetForm set : mSetForms) {
      ((JSONArray) json.get("workout_exercise_sets_attributes")).add(set.toJSON());
    }

    return json;
  }
}

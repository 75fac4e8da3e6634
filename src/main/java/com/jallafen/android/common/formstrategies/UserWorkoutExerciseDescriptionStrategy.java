package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

import java.util.List;

/**
 * Short descriptions of a workout exercise form for the log screens.
 */
public class UserWorkoutExerciseDescriptionStrategy {

    /**
     * Describes all suggested sets at once, for the row that uses them all: "3 sets of 10 x 50
     * lbs" when every suggested set is the same, otherwise the range from the first to the last,
     * "3 sets, 10 x 50 lbs to 6 x 60 lbs".
     */
    public static String suggestionSummary(UserWorkoutBlockExerciseForm exerciseForm) {
        List<UserWorkoutBlockExerciseSetForm> suggestions = exerciseForm.getSuggestions();
        // A null or empty suggestion list gives the text "No Suggestions" instead of a count.
        if (suggestions == null || suggestions.isEmpty()) {
            return "No Suggestions";
        }

        int count = suggestions.size();
        // "1 set" for one suggestion, "2 sets" and up otherwise.
        String sets = count + (count > 1 ? " sets" : " set");
        String first = suggestions.get(0).suggestionSummary();
        String last = suggestions.get(count - 1).suggestionSummary();

        boolean allSame = true;
        // Sets are compared by their summary text, not as objects. The first set always matches
        // itself.
        for (UserWorkoutBlockExerciseSetForm suggestion : suggestions) {
            if (!first.equals(suggestion.suggestionSummary())) {
                allSame = false;
                break;
            }
        }
        if (allSame) {
            return sets + " of " + first;
        }
        // Only the first and last sets are named. Sets that differ only in the middle print the
        // same text on both sides of "to".
        return sets + ", " + first + " to " + last;
    }
}

/*
 * Routes in-app links to app screens. URLs are web links under the web_base_url resource or links
 * in the "wtcom:" scheme. The Intent overloads only write extras for a later screen load: the
 * class name under "fragment_load", a tag under "$tag" and an optional Bundle under
 * "fragment_extras". The MainActivity overloads close the drawer, show a login dialog when needed,
 * and swap the fragment in R.id.ContentView directly. Both families first rewrite the web base URL
 * into the "wtcom:/" scheme and then test the same routes in the same order. A URL that matches no
 * route opens in a WebFragment only when web fallback is allowed, and otherwise returns false.
 */
package com.jallafen.android.common.utils;

import android.app.AlertDialog;
import android.support.v4.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.conversations.ConversationFragment;
import com.jallafen.android.common.fragments.conversations.ConversationsFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseHomeFragment;
import com.jallafen.android.common.fragments.groups.MyGroupsFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;
import com.jallafen.android.common.fragments.plans.PlansHomeFragment;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.fragments.workouts.UserWorkoutFragment;
import com.jallafen.android.common.models.User;
import com.lorretor.android.activities.WrappingUtils;
import com.lorretor.android.util.ClassUtil;
import com.lorretor.android.util.NullUtils;

import org.apache.commons.lang3.StringUtils;

public class NavigationMediator
{
    /**
     * Works out whether web fallback is allowed and passes it on. The substring checks run on the
     * URL as given, before the base URL is rewritten. So a URL containing
     * "/settings/notifications" matches no route, gets no web fallback, and returns false.
     */
    public static boolean navigate(Intent intent, String url, Boolean fromWebFragment)
    {
        // This overload takes no title, so the WebFragment fallback is always titled with the app
        // name.
        String title = Application.getInstance().getString(R.string.app_name);
        Boolean shouldUseWeb = true;

        if (url.indexOf("/activity") > -1) {
            shouldUseWeb = false;
        } else if (url.indexOf("wtcom://conversations") > -1 || url.indexOf("wtcom://messages") > -1) {
            shouldUseWeb = false;
        } else if (url.indexOf("/settings") > -1) {
            shouldUseWeb = false;
        }

        // True means the intent now carries at least "fragment_load" and "$tag". False means the
        // intent was left unchanged.
        return navigate(intent, url, title, shouldUseWeb, fromWebFragment);
    }

    /**
     * Passes a null title and turns web fallback off, so any URL outside the fixed routes returns
     * false.
     */
    public static boolean navigate(MainActivity activity, String url, Boolean fromWebFragment)
    {
        return navigate(activity, url, null, false, fromWebFragment);
    }

    /**
     * Only fills in the intent's extras and starts nothing itself. useWebIfNecessary is unboxed
     * when no route matches, so it must not be null.
     */
    public static boolean navigate(Intent intent, String url, String title, Boolean useWebIfNecessary, Boolean fromWebFragment)
    {
        // A null fromWebFragment counts as false. A call that is not from the web fragment, made
        // with no logged-in user, returns false before the intent is touched.
        if (!(fromWebFragment == null ? false : fromWebFragment) && User.currentUser() == null) {
            return false;
        }

        Context context = Application.getInstance();
        String baseUrl = context.getString(R.string.web_base_url);

        // Convert the web base url to the app's url scheme
        url = url.replace(baseUrl, "wtcom:/");

        if (url.equals("wtcom://dashboard") ||
                url.equals("wtcom:///") ||
                url.equals("wtcom://")) {
            // The dashboard and list routes put no "fragment_extras" Bundle on the intent.
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(DashboardParentFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_dashboard));

            return true;
        } else if (url.equals("wtcom://exercises")) {
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ExerciseHomeFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_exercises));
            return true;
        } else if (url.startsWith("wtcom://exercises/")) {
            String exerciseIdOrSlug = getLastPathComponentFromUrl(url);
            Bundle fragBundle = new Bundle();
            // Detail screens all set "ShowBack" to true in their argument Bundle. List and home
            // screens get no Bundle.
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putString("exerciseIdOrSlug", exerciseIdOrSlug);
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ExerciseFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_exercise));
            intent.putExtra("fragment_extras", fragBundle);
            return true;
        } else if (url.equals("wtcom://plans") ||
                url.equals("wtcom://workout-plans")) {
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(PlansHomeFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_plans));
            return true;
        } else if (url.startsWith("wtcom://plans/") ||
                url.startsWith("wtcom://workout-plans/")) {
            // Both the "plans/" and "workout-plans/" prefixes lead to the same PlanFragment, using
            // the last path component as the id or slug.
            String planIdOrSlug = getLastPathComponentFromUrl(url);
            Bundle fragBundle = new Bundle();
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putString("planIdOrSlug", planIdOrSlug);
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(PlanFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_plan));
            intent.putExtra("fragment_extras", fragBundle);
            return true;
        } else if (url.equals("wtcom://groups")) {
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(MyGroupsFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_my_groups));
            return true;
        } else if(url.equals("wtcom://conversations") ||
                url.equals("wtcom://messages")) {
            // "conversations" and "messages" are aliases that lead to the same list screen.
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ConversationsFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_conversations));
            return true;
        } else if(url.startsWith("wtcom://conversations/") ||
                url.startsWith("wtcom://messages/")) {

            // Returns false when the last path component is not numeric, for
            // example a slug or an empty segment.
            Long conversationId = parseIdFromUrl(url);
            if (conversationId == null) {
                return false;
            }
            Bundle fragBundle = new Bundle();
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putLong("conversationId", conversationId);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(ConversationFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_conversation));
            intent.putExtra("fragment_extras", fragBundle);
            return true;
        } else if (url.equals("wtcom://settings")) {
            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(SettingsFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_settings));
            return true;
        } else if(url.startsWith("wtcom://workouts/")) {
            Long workoutId = parseIdFromUrl(url);
            if (workoutId == null) {
                return false;
            }
            Bundle fragBundle = new Bundle();
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putLong("userWorkoutId", workoutId);

            intent.putExtra("fragment_load", ClassUtil.getPackageClassName(UserWorkoutFragment.class));
            intent.putExtra("$tag", context.getString(R.string.tag_workout_details));
            intent.putExtra("fragment_extras", fragBundle);
            return true;
        } else {
            if (useWebIfNecessary) {
                //Convert wtcom scheme back to the web base url
                String webUrl = url.replace("wtcom:/", baseUrl);

                // A null or empty title falls back to the app name, so the WebFragment always gets
                // a non-empty "Title".
                if (StringUtils.isEmpty(title)) {
                    title = context.getString(R.string.app_name);
                }

                Bundle fragBundle = new Bundle();
                fragBundle.putString("Title", title);
                fragBundle.putString("Url", webUrl);
                intent.putExtra("fragment_load", ClassUtil.getPackageClassName(WebFragment.class));
                intent.putExtra("$tag", context.getString(R.string.tag_web));
                intent.putExtra("fragment_extras", fragBundle);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Acts on the activity's fragments at once, where the Intent form only fills in extras. The
     * route order and matching are the same as in the Intent form.
     */
    public static boolean navigate(MainActivity activity, String url, String title, Boolean useWebIfNecessary, Boolean
            fromWebFragment)
    {
        // Runs before any check, so the drawer closes even when the call then returns false.
        activity.getDrawerLayout().closeDrawers();

        // Unlike the Intent form, a call without a logged-in user shows the login dialog as well
        // as returning false.
        if (!(fromWebFragment == null ? false : fromWebFragment) && User.currentUser() == null) {
            showLoginDialog(activity);
            return false;
        }

        Context context = Application.getInstance();
        String baseUrl = context.getString(R.string.web_base_url);

        // Convert the web base url to the app's url scheme
        url = url.replace(baseUrl, "wtcom:/");

        if (url.equals("wtcom://dashboard") ||
                url.equals("wtcom:///") ||
                url.equals("wtcom://")) {
            // Pops every back-stack entry, including the oldest, so the activity shows whatever
            // fragment sits below the stack. No new fragment is created.
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        } else if (url.equals("wtcom://exercises")) {
            // Each replacement is added to the back stack, so Back returns to the previous screen.
            replaceFragment(activity, ExerciseHomeFragment.class, null, true, context.getString(R.string.tag_exercises));
            return true;
        } else if (url.startsWith("wtcom://exercises/")) {
            String exerciseIdOrSlug = getLastPathComponentFromUrl(url);
            Bundle fragBundle = new Bundle();
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putString("exerciseIdOrSlug", exerciseIdOrSlug);
            replaceFragment(activity, ExerciseFragment.class, fragBundle, true, context.getString(R.string.tag_exercise));
            return true;
        } else if (url.equals("wtcom://plans") ||
                url.equals("wtcom://workout-plans")) {
            replaceFragment(activity, PlansHomeFragment.class, null, true, context.getString(R.string.tag_plans));
            return true;
        } else if (url.startsWith("wtcom://plans/") ||
                url.startsWith("wtcom://workout-plans/")) {
            String planIdOrSlug = getLastPathComponentFromUrl(url);
            Bundle fragBundle = new Bundle();
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putString("planIdOrSlug", planIdOrSlug);
            replaceFragment(activity, PlanFragment.class, fragBundle, true, context.getString(R.string.tag_plan));
            return true;
        } else if (url.equals("wtcom://groups")) {
            replaceFragment(activity, MyGroupsFragment.class, null, true, context.getString(R.string.tag_my_groups));
            return true;
        } else if(url.equals("wtcom://conversations") ||
                url.equals("wtcom://messages")) {
            replaceFragment(activity, ConversationsFragment.class, null, true, context.getString(R.string.tag_conversations));
            return false;
        } else if(url.startsWith("wtcom://conversations/") ||
                url.startsWith("wtcom://messages/")) {
            // Returns false on a non-numeric id, after the drawer has already
            // closed.
            Long conversationId = parseIdFromUrl(url);
            if (conversationId == null) {
                return false;
            }
            Bundle fragBundle = new Bundle();
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putLong("conversationId", conversationId);

            replaceFragment(activity, ConversationFragment.class, fragBundle, true, context.getString(R.string
                    .tag_conversation));
            return true;
        } else if (url.equals("wtcom://settings")) {
            replaceFragment(activity, SettingsFragment.class, null, true, context.getString(R.string.tag_settings));
            return true;
        } else if(url.startsWith("wtcom://workouts/")) {
            Long workoutId = parseIdFromUrl(url);
            if (workoutId == null) {
                return false;
            }
            Bundle fragBundle = new Bundle();
            fragBundle.putBoolean("ShowBack", true);
            fragBundle.putLong("userWorkoutId", workoutId);

            replaceFragment(activity, UserWorkoutFragment.class, fragBundle, true, context.getString(R.string
                    .tag_workout_details));
            return true;
        } else {
            // Same fallback as the Intent form, but the WebFragment is put in place straight away
            // with the web tag.
            if (useWebIfNecessary) {
                //Convert wtcom scheme back to the web base url
                String webUrl = url.replace("wtcom:/", baseUrl);

                if (StringUtils.isEmpty(title)) {
                    title = context.getString(R.string.app_name);
                }

                String tag = context.getString(R.string.tag_web);
                Bundle fragBundle = new Bundle();
                fragBundle.putString("Title", title);
                fragBundle.putString("Url", webUrl);
                replaceFragment(activity, WebFragment.class, fragBundle, true, tag);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Cancelable, so Back or a touch outside closes it with no effect. Cancel also does nothing.
     */
    private static void showLoginDialog(final MainActivity activity) {

        AlertDialog dlg =  new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(R.string.no_logged_in_title)
                .setMessage(R.string.not_logged_in_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK finishes the whole activity, not just the dialog.
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        dlg.show();
    }

    /**
     * Creates the fragment by reflection through ClassUtil and places it in R.id.ContentView under
     * the given tag.
     */
    private static void replaceFragment(MainActivity activity, Class clazz, Bundle bundle, boolean addToBackStack, String tag)
    {
        Object object = ClassUtil.getPackageClassInstance(clazz);

        // If the activity or the new instance is null, the method returns with nothing replaced
        // and the caller cannot tell.
        if(NullUtils.objectNull(activity, object)) {
            return;
        } else if(object == null) {
            return;
        }

        // A null bundle leaves the fragment with no arguments set. The list screens rely on this.
        if(bundle != null) {
            WrappingUtils.setFragmentArguments(object, bundle);
        }

        WrappingUtils.replaceFragment(activity, object, addToBackStack, R.id.ContentView, tag);
    }

    /**
     * Gives the last non-empty path segment, with any query string dropped.
     */
    private static String getLastPathComponentFromUrl(String url)
    {
        String pathComponent = url.replaceFirst(".*/([^/?]+).*", "$1");
        return pathComponent;
    }

    /**
     * Returns null rather than throwing, so callers can turn a bad id into a false result.
     */
    private static Long parseIdFromUrl(String url)
    {
        try {
            return Long.parseLong(getLastPathComponentFromUrl(url));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

/*
 * Drives the profile and profile edit screens of the signed-in app under Robolectric against a
 * BackendServer, checking both the views and the JSON stored on the server. The server lifecycle
 * matches the other screen tests: started once, reset before each test, stopped at the end. The
 * first test creates a workout and a plan through the model APIs, then opens the profile from the
 * dashboard and follows each tile. The other two open the edit screen, which goes through the
 * profile. They feed it typed text, a date, a gallery file or a camera JPEG, then press Done and
 * read the saved user back with user().
 */
package com.jallafen.android.common.fragments.userprof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.activities.TakePhotoActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.dashboard.DashboardParentFragment;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.ProfileItemCell;
import com.jallafen.android.common.views.TwoTextView;
import com.jallafen.android.common.views.profile.BadgeView;
import com.jallafen.backend.BackendServer;

import org.jdeferred.Promise;
import org.joda.time.LocalDate;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jallafen.android.common.fragments.AppScreens.get;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitForRequests;
import static com.jallafen.android.common.fragments.Screens.click;
import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.Screens.idle;
import static com.jallafen.android.common.fragments.Screens.settle;
import static com.jallafen.android.common.fragments.Screens.waitFor;

/**
 * The profile from the app's start, against the backend stand-in: what it shows, its tiles, and
 * editing it with a new picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        // Each test starts from the same seeded users and data, so saved names and pictures do not
        // leak between tests.
        server.reset();
    }

    @Test
    public void theProfileShowsTheUserAndItsTilesOpenTheirPages() throws Exception {
        // Screens.settle is handed the promise of each API call and, as used below, yields its
        // result once the promise is done.
        MainActivity main = signIn("user@example.com", "password1");
        // One logged workout earns the first badge; a started plan fills the plan tile.
        settle(UserWorkout.create(JSON.parseObject("{\"workout\":{\"name\":\"Run\",\"workout_date\":" + System.currentTimeMillis() / 1000
                + ",\"time_zone\":\"UTC\",\"total_workout_time\":600,\"blocks_attributes\":[{\"name\":\"Main\",\"rounds\":1,\"block_type\":\"normal\","
                + "\"exercises_attributes\":[{\"exercise_id\":2,\"fields\":[\"reps\"],\"workout_exercise_sets_attributes\":[{\"reps\":20}]}]}]}}")));
        // The plan starts today with three weekdays, so the plan tile has a plan to show.
        settle(UserPlan.create(JSON.parseObject("{\"user_plan\":{\"workout_plan_id\":1,\"initial_plan_workout_id\":1,"
                + "\"workout_days\":[\"monday\",\"wednesday\",\"friday\"],\"started_at\":\"" + LocalDate.now() + "\"}}")));
        // A fresh copy of the user is fetched, skipping the HTTP cache, so its points, level and
        // counts include the workout just logged.
        final User user = (User) ((Api.ApiResponse) settle(User.show(User.currentUser().getUserId(), null, Api.HTTPCachePolicy.PriorityFresh))).getResult();

        final ProfileFragment profile = openProfile(main);
        final View header = profile.getView().findViewById(R.id.userProfileInformationHeaderView);
        // The header is filled once the reload is answered. Its points line is built from the
        // points left and the next level: with level 2 it reads the formatted points, then "
        // Points to Level 3".
        waitFor("the user", () -> text(header, R.id.userName).equals(user.getNickname())
                && text(header, R.id.pointsForUser).equals(UnitsWrapper.getThousands(user.getPointsUntilNextLevel()) + " Points to Level " + (user.getLevel() + 1)));
        assertEquals(UnitsWrapper.getThousands(user.getPoints()), ((TwoTextView) header.findViewById(R.id.points)).getMainText().getText().toString());
        assertEquals(String.valueOf(user.getFollowerCount()), ((TwoTextView) header.findViewById(R.id.userFollowers)).getMainText().getText().toString());
        assertEquals(String.valueOf(user.getFollowingCount()), ((TwoTextView) header.findViewById(R.id.userFollowing)).getMainText().getText().toString());
        // The stats area holds a label of "1" and the workouts string, from the single workout
        // logged above.
        assertTrue(texts(findAll(header.findViewById(R.id.userStatsLayout), TextView.class)).contains("1 " + main.getString(R.string.workouts)));
        // The tiles must appear in this order: plan, badges, activity.
        assertEquals(Arrays.asList("Workout Plan", "Badges", "Activity"), tiles(profile));

        // Badges: every badge, the earned one not dimmed.
        waitFor("the earned badge cached", () -> UserInfoCache.getSharedInstance().getData().getBadges().contains(1));
        tile(profile, "Badges").performClick();
        idle();
        final Fragment badges = content(main);
        assertTrue(badges instanceof ProfileBadgesFragment);
        // All four badges are shown, earned or not.
        waitFor("the badges", () -> findAll(badges.getView(), BadgeView.class).size() == 4);
        List<String> dimmed = new ArrayList<>();
        for (BadgeView badge : findAll(badges.getView(), BadgeView.class)) {
            // Badges whose private mHighlighted field is true are collected. The expected list
            // holds three of the four, so the earned badge is the one left out.
            if ((Boolean) ReflectionHelpers.getField(badge, "mHighlighted")) dimmed.add(text(badge, R.id.badgeTitle));
        }
        assertEquals(Arrays.asList("Five Workouts", "Ton Lifter", "Ten Km"), dimmed);

        // The plan tile opens the user's plans, Activity the activity page.
        main.onBackPressed();
        idle();
        tile((ProfileFragment) content(main), "Workout Plan").performClick();
        idle();
        assertTrue(content(main) instanceof UserPlansFragment);
        // The plans screen is opened for the signed-in user's id, passed as a long argument.
        assertEquals(user.getUserId().longValue(), content(main).getArguments().getLong("userId"));
        main.onBackPressed();
        idle();
        tile((ProfileFragment) content(main), "Activity").performClick();
        idle();
        assertTrue(content(main) instanceof WebFragment);
        // The Bundle's string form includes its values, so this checks that the activity page URL
        // was passed in without knowing the key.
        assertTrue(String.valueOf(content(main).getArguments()).contains(BackendServer.WEB_BASE + "/activity"));
    }

    @Test
    public void editingSavesTheFieldsAndPictureAndRefusesBadInput() throws Exception {
        MainActivity main = signIn("user@example.com", "password1");
        final ProfileEditFragment edit = openEdit(main);

        // Back with unsaved edits asks first.
        type(edit, R.id.firstName, "Samuel");
        main.onBackPressed();
        idle();
        // Back with a changed first name shows the unsaved-changes alert. Dismissing it below
        // keeps the edit screen and its typed text.
        assertEquals(main.getString(R.string.alert_unfinished_changes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A birthdate under the minimum age is refused.
        edit.getView().findViewById(R.id.btn_birthday).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Five years old is used as a birthdate younger than the age limit, so the picker's
        // positive button is refused with a toast.
        LocalDate young = LocalDate.now().minusYears(5);
        // DatePickerDialog months start at 0 and Joda months at 1, so March (3) is passed as 2.
        picker.updateDate(young.getYear(), young.getMonthOfYear() - 1, young.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.error_age_invalid), ShadowToast.getTextOfLatestToast());

        // An empty nickname is refused.
        type(edit, R.id.nickName, "");
        // Done with an empty nickname shows a toast and does not save; the nickname is typed again
        // below.
        click(main, R.id.done);
        assertEquals(main.getString(R.string.alert_no_nickname), ShadowToast.getTextOfLatestToast());

        // The fields and a picture from the gallery are saved.
        type(edit, R.id.lastName, "Strong");
        type(edit, R.id.nickName, "sam_strong");
        type(edit, R.id.aboutMe, "Lifting every day.");
        // The image URL is taken before the upload, so the later check can tell that a new picture
        // was stored.
        String before = user().getString("profile_image");
        // Menu item 1 is the gallery choice, which starts an ACTION_PICK intent for a result.
        choosePhotoMenuItem(edit, 1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result is handed back as the gallery would, with the PNG file's URI as the data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(main))));
        idle();
        click(main, R.id.done);
        // Done returns to the profile once the save is done, so waiting for the profile shows the
        // server has the fields.
        waitFor("the saved profile", () -> content(main) instanceof ProfileFragment);

        JSONObject saved = user();
        assertEquals("Samuel", saved.getString("first_name"));
        assertEquals("Strong", saved.getString("last_name"));
        assertEquals("sam_strong", saved.getString("nickname"));
        assertEquals("Lifting every day.", saved.getString("about_me"));
        // Gender was never touched, so the value from the seeded user must survive the save.
        assertEquals("Male", saved.getString("gender"));
        assertNotEquals(before, saved.getString("profile_image"));

        // Opened again, the profile shows them.
        waitFor("the refreshed user", () -> "sam_strong".equals(User.currentUser().getNickname())
                && saved.getString("profile_image").equals(User.currentUser().getImageUrl()));
        main.onBackPressed();
        idle();
        final View header = openProfile(main).getView().findViewById(R.id.userProfileInformationHeaderView);
        waitFor("the new name", () -> text(header, R.id.userName).equals("sam_strong")
                && text(header, R.id.userAboutMe).equals("Lifting every day."));
    }

    @Test
    public void aPhotoFromTheCameraIsUploaded() throws Exception {
        MainActivity main = signIn("user@example.com", "password1");
        final ProfileEditFragment edit = openEdit(main);

        // Take photo opens the camera screen, which hands the photo back through TakePhotoCache.
        choosePhotoMenuItem(edit, 0);
        // Menu item 0 starts the camera screen for a result; its intent is used to build that
        // screen.
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        // TakePhotoActivity is built with the same intent that the edit screen started, so it
        // sends its result back the same way.
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, shot.intent).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // An 8×8 blue bitmap is compressed to JPEG at quality 90; these bytes are what the camera
        // would hand over.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // As the camera's callback does once the picture is taken.
        camera.createFile();
        camera.pictureTaken(jpeg.toByteArray());
        // The camera screen's own result code and intent go back to the main activity as the
        // answer to the original request.
        shadowOf(main).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        click(main, R.id.done);
        waitFor("the saved profile", () -> content(main) instanceof ProfileFragment);

        // The stored URL is downloaded and compared byte for byte, so the photo must reach the
        // server unchanged.
        try (InputStream in = new URL(user().getString("profile_image")).openStream()) {
            assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());
        }

        // A gallery pick that is cancelled changes nothing: Done has no earlier photo to send.
        String uploaded = user().getString("profile_image");
        click(main, R.id.edit);
        ProfileEditFragment again = (ProfileEditFragment) content(main);
        // As in openEdit, reloads made as the screens resume must finish before the edit screen's
        // picture menu is used.
        waitForRequests();
        choosePhotoMenuItem(again, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled pick comes back with no data intent.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();
        click(main, R.id.done);
        // Any request Done might send is let finish before the checks. The screen stays on edit
        // and the stored image is the camera upload.
        waitForRequests();
        assertTrue(content(main) instanceof ProfileEditFragment);
        assertEquals(uploaded, user().getString("profile_image"));
    }

    //==============================================================================================
    // Steps
    //==============================================================================================

    /** Opens the profile as the dashboard's points do. */
    private static ProfileFragment openProfile(MainActivity main) throws Exception {
        final DashboardParentFragment dashboard = (DashboardParentFragment) content(main);
        // The day tab is added to the dashboard as a child fragment after the dashboard starts, so
        // it is looked up by tag once it exists.
        waitFor("the day tab", () -> dashboard.getChildFragmentManager().findFragmentByTag(main.getString(R.string.tag_dash_day)) != null);
        Fragment day = dashboard.getChildFragmentManager().findFragmentByTag(main.getString(R.string.tag_dash_day));
        // The points view on the day tab is the route to the profile used here.
        day.getView().findViewById(R.id.userPointsView).performClick();
        idle();
        final ProfileFragment profile = (ProfileFragment) content(main);
        // The profile's tiles arrive with a request, so the profile is returned only once at least
        // one tile is shown.
        waitFor("the tiles", () -> !tiles(profile).isEmpty());
        return profile;
    }

    /**
     * Opens the edit screen from the profile. The screens reload the user as they resume, into the
     * very object the edit screen edits, so it waits until those answers are in.
     */
    private static ProfileEditFragment openEdit(MainActivity main) throws Exception {
        openProfile(main);
        click(main, R.id.edit);
        ProfileEditFragment edit = (ProfileEditFragment) content(main);
        // Reloads answered after this point could overwrite typed fields, so none may still be
        // pending when the edit screen is returned.
        waitForRequests();
        return edit;
    }

    /** Waits until no request is out and the background work of the answers is done. */
    private static List<String> tiles(ProfileFragment profile) {
        // The looper runs first so posted work that adds the tile cells is done before they are
        // read.
        idle();
        List<String> titles = new ArrayList<>();
        for (ProfileItemCell cell : findAll(profile.getView(), ProfileItemCell.class)) {
            titles.add(cell.getProfileItem().getTitle());
        }
        return titles;
    }

    private static ProfileItemCell tile(ProfileFragment profile, String title) {
        for (ProfileItemCell cell : findAll(profile.getView(), ProfileItemCell.class)) {
            // The first tile whose title matches is used.
            if (cell.getProfileItem().getTitle().equals(title)) return cell;
        }
        // A missing tile fails the test with its title rather than with a null later on.
        throw new AssertionError("no tile " + title);
    }

    /** Opens the picture's menu on the edit screen and picks its item: 0 takes a photo, 1 chooses one. */
    private static void choosePhotoMenuItem(ProfileEditFragment edit, int position) {
        // Tapping the picture container opens an AlertDialog whose list holds the photo choices.
        edit.getView().findViewById(R.id.profile_image_container).performClick();
        idle();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The item click goes through the dialog's ListView with the row's view, position and id,
        // as a real tap would.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        idle();
    }

    /** A small PNG as the gallery would hand it over. */
    private static File picture(MainActivity main) throws Exception {
        // The file sits in the app's cache directory, which Robolectric provides per test.
        File file = new File(main.getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 red bitmap is written as PNG at quality 100; the stream is closed before the
            // URI is handed over.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The signed-in user as the stand-in holds it. */
    private static JSONObject user() throws Exception {
        // The user id comes from the cached signed-in user, so this follows whoever signIn used.
        return get("/users/" + UserInfoCache.getSharedInstance().getData().getId());
    }
}

/*
 * Shows a user's profile screen: a header view plus a grid of item cells built from a
 * ProfileAdapter, where tapping a cell can open another fragment. The inner data source loads the
 * user and that user's plan assignments, then, once the assignments arrive, loads the matching
 * plans by id. Every start, resolve and update callback from the data source goes to updateMainUi.
 * That method pushes the user and plans to the header and adapter only when canShowData is true.
 * The adapter's change notification reaches the observer registered in setupGrid, which rebuilds
 * the grid rows.
 */
package com.jallafen.android.common.fragments.userprof;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.adapters.profile.ProfileAdapter;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.plans.PlansHomeFragment;
import com.jallafen.android.common.fragments.plans.UserPlansFragment;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.ProfileItemCell;
import com.jallafen.android.common.views.user.UserProfileInformationHeaderView;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.joda.time.DateTime;

public class ProfileFragment extends AppFragment implements ProfileAdapter.OnClickListener,
    ScreenDataSourceAdapter.ScreenDataSourceDelegate,
    ScreenDataSourceAdapter.SelectionDelegate {

  /**
   * Used as the screen name in the analytics event and as the Crashlytics log line in onResume.
   */
  private static final String TAG = "ProfileFragment";
  private ProfileDataSource dataSource;
  private ProfileAdapter profileAdapter;

  @PIArg
  private UserInfoObject mUser;


  @PIView
  private UserProfileInformationHeaderView userProfileInformationHeaderView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLayout = R.layout.fragment_user_profile;
    if (mUser == null) {
      mUser = UserInfoCache.getSharedInstance().getData();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // On first creation dataSource is still null, so this returns at once. When the view is
    // recreated, the data source from the earlier view is still set, so its data is shown again
    // before a new one replaces it.
    updateMainUi();

    // This fragment is passed as both delegates, so request progress comes back through
    // didStartRequest, didResolveRequest and didUpdateData.
    dataSource = new ProfileDataSource(
        getContext(),
        mUser.getId(),
        this, this);
  }


  @Override
  public void didStartRequest(ScreenDataSourceAdapter dataSource, String request) {
    updateMainUi();
  }

  @Override
  public void didResolveRequest(ScreenDataSourceAdapter dataSource, String request) {
    updateMainUi();
  }

  @Override
  public void didUpdateData(ScreenDataSourceAdapter dataSource, String request) {
    updateMainUi();
  }


  protected void updateMainUi() {
    // Returns without drawing until a data source exists, it reports showable data, and the header
    // view has been bound.
    if (dataSource == null || !dataSource.canShowData() || userProfileInformationHeaderView == null)
      return;
    userProfileInformationHeaderView.refresh(dataSource.getUser());
    // profileAdapter is created in setupGrid, so this line depends on that method having already
    // run.
    profileAdapter.refresh(dataSource.getUser(), dataSource.getPlans());
    profileAdapter.notifyDataSetChanged();

  }


  @PIMethod(id = R.id.user_profile_grid)
  private void setupGrid(final GridLayout userProfileGrid) {
    // Uses one column because each child added by setupProfile is a horizontal row that holds two
    // cells.
    userProfileGrid.setColumnCount(1);
    userProfileGrid.setBackgroundColor(getResources().getColor(R.color.settings_bg));
    userProfileGrid.setUseDefaultMargins(false);

    profileAdapter = new ProfileAdapter();
    // Rebuilds the whole grid whenever the adapter reports a change or an invalidation, such as
    // the notifyDataSetChanged call in updateMainUi.
    profileAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        setupProfile(userProfileGrid);
      }

      @Override
      public void onInvalidated() {
        super.onInvalidated();
        setupProfile(userProfileGrid);
      }
    });
    profileAdapter.setOnClickListener(this);
    setupProfile(userProfileGrid);
  }

  @PIMethod
  private void setupProfile(final GridLayout userProfileGrid) {
    // Without an attached activity there is no context for the new row layouts, so the rebuild is
    // skipped.
    if (getActivity() == null) {
      return;
    }
    // Clears the old rows first, because every rebuild adds all rows again from the start.
    userProfileGrid.removeAllViews();
    userProfileGrid.setUseDefaultMargins(false);
    // Sets the image size for each cell from half the screen width minus DeviceInfo.dip(40, ...).
    // If that call returns 120 on a 1080-pixel-wide screen, width is 540 − 120 = 420, and images
    // become 420×315.
    float width = getResources().getDisplayMetrics().widthPixels / 2.0f - DeviceInfo.dip(40, userProfileGrid.getContext());

    // Each pass builds one row from items i and i+1, so a count of 5 gives rows (0,1), (2,3) and
    // (4).
    for (int i = 0; i < profileAdapter.getCount(); i += 2) {
      LinearLayout rowLayout = new LinearLayout(getActivity());
      rowLayout.setLayoutParams(new GridLayout.LayoutParams(
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);

      // Both halves get weight 1 so the two cells share the row width equally.
      LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      leftLayoutParams.weight = 1.0f;

      ProfileItemCell left = profileAdapter.getView(i, null, userProfileGrid);
      rowLayout.addView(left, leftLayoutParams);
      int imageWidth = (int) width;
      int imageHeight = (int) (width * .75);
      left.setImageDimens(imageWidth, imageHeight);

      LinearLayout.LayoutParams rightLayoutParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      rightLayoutParams.weight = 1.0f;

      // Checks that a partner item exists. With 5 items, the last pass has i = 4, and 4 < 4 fails,
      // so a filler view takes the right half.
      if (i < profileAdapter.getCount() - 1) {
        ProfileItemCell right = profileAdapter.getView(i + 1, null, userProfileGrid);
        rowLayout.addView(right, rightLayoutParams);
        right.setImageDimens(imageWidth, imageHeight);
      } else {
        // odd item count: fill the second half of the last row with an empty view
        rowLayout.addView(new View(userProfileGrid.getContext()), rightLayoutParams);
      }
      userProfileGrid.addView(rowLayout);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    showBackCaret(getString(R.string.profile_title));

    getMainActivity().hideBottomBar();
    // Pushes a screenView event to the Tag Manager data layer each time the fragment resumes.
    TagManager tagManager = TagManager.getInstance(getContext());
    DataLayer dataLayer = tagManager.getDataLayer();
    dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
    Crashlytics.log(TAG);
  }

  @Override
  public void onClick(int position, ProfileItemCell selectedItem) {
    // Routes by comparing the cell title with localized strings, so changing those string
    // resources changes which branch matches. "Activity" is compared as a literal instead.
    String item = selectedItem.getProfileItem().getTitle();
    if (item.equals(getString(R.string.progress_photos))) {
    } else if (item.equals(getString(R.string.workout_plan))) {
      // When plans exist, the plans screen opens only if the adapter shows the app user or the
      // profile is not private. When there are no plans, only the app user is sent to the plans
      // home screen.
      if (dataSource.getPlans().size() > 0) {
        final Boolean haveContent = dataSource.getPlans().size() > 0;
        if ((haveContent && (profileAdapter.isShowingAppUser() || !dataSource.user.isPrivate()))) {
          Bundle args = new Bundle();
          args.putBoolean("ShowBack", true);
          String TAG = getString(R.string.tag_plans);
          // Passes the current time and the loaded profile user's id to the plans screen.
          args.putSerializable("date", new DateTime());
          args.putLong("userId", dataSource.getUser().getUserId());
          replaceFragment(UserPlansFragment.class, args, true, TAG);
        }
      } else if (profileAdapter.isShowingAppUser()) {
        Bundle mArgs = new Bundle();
        mArgs.putBoolean("ShowBack", true);
        replaceFragment(PlansHomeFragment.class, mArgs, true, getString(R.string.tag_plans));
      }

    } else if (item.equals(getString(R.string.badges))) {
      replaceFragment(ProfileBadgesFragment.class, null, true, getString(R.string.tag_badges));
    } else if (item.equals(getString(R.string.challenges))) {
    } else if (item.equals(getString(R.string.goals))) {
    } else if (item.equals(getString(R.string.battles))) {
    } else if (item.equals("Activity")) {
      // The web screen takes its arguments from mUser, and its fragment tag is "Activity" followed
      // by the web tag string.
      Bundle args = mUser.getActivityIntent();
      String fragTag = getString(R.string.tag_web);
      replaceFragment(WebFragment.class, args, true, "Activity" + fragTag);
    } else if (item.equals(getString(R.string.groups))) {
    }

  }

  @Override
  public void actionBarForFragment(boolean isPrevious) {
    super.actionBarForFragment(isPrevious);
    // Restores the back caret with the stored title only when this fragment becomes the current
    // one.
    if (!isPrevious) {
      showBackCaret(mTitle);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mUser = null;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    super.onCreateOptionsMenu(menu, menuInflater);
    // Adds the edit action only while the navigation drawer is closed.
    if (!getMainActivity().isDrawerOpen()) {
      menu.add(0, R.id.edit, 0, getString(R.string.edit))
          .setIcon(R.drawable.ic_wrench)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Consumes the edit item here; every other item goes to the superclass.
    if (menuItem.getItemId() == R.id.edit) {
      onMenuItemClickEdit();
      return true;

    }
    return super.onOptionsItemSelected(menuItem);
  }

  private void onMenuItemClickEdit() {
    replaceFragment(ProfileEditFragment.class, null, true, getString(R.string.tag_edit_profile));
  }

  @Override
  public void selected(String section, String row, String value) {

  }

  /**
   * Loads the profile user, that user's plan assignments, and the plans those assignments point
   * to. It tracks each request with the base class's loading, loaded and failed flags and reports
   * progress to the delegate under the names "user", "userPlans" and "plans".
   */
  private class ProfileDataSource extends ScreenDataSourceAdapter implements ScreenDataSourceAdapter.SelectionDelegate {

    public ProfileDataSource(Context context,
                             Long userId,
                             ScreenDataSourceDelegate dataDelegate,
                             SelectionDelegate selectionDelegate) {
      super(context, dataDelegate, selectionDelegate);
      this.userId = userId;
      // Defers requestData by 10 ms. The synchronous start callbacks read the fragment's
      // dataSource field, and this delay lets them run after that field has been assigned rather
      // than during this constructor.
      Handler handler = new Handler();
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          requestData();
        }
      };
      handler.postDelayed(runnable, 10);
    }

    private static final int DATA_SOURCE_REQUEST_USER = 1;
    private static final int DATA_SOURCE_REQUEST_USER_PLANS = 2;
    /**
     * The request keys are distinct powers of two (1, 2, 4), so each has its own bit in the flag
     * bookkeeping.
     */
    private static final int DATA_SOURCE_REQUEST_PLANS = 4;

    private User user;
    private List<UserPlan> userPlans = new ArrayList<>();
    private List<Plan> plans = new ArrayList<>();
    private Long userId;

    public User getUser() {
      return user;
    }

    public List<Plan> getPlans() {
      return plans;
    }

    @Override
    public void requestData() {
      // Starts the user and user-plan requests together; the plan request is chained from the
      // user-plan result.
      requestUser();
      requestUserPlans();
    }

    private void requestUser() {
      // Ignores the call while a user request is already in flight, so repeated requestData calls
      // do not start duplicate fetches.
      if (isLoading(DATA_SOURCE_REQUEST_USER)) return;

      setLoading(DATA_SOURCE_REQUEST_USER);
      clearLoaded(DATA_SOURCE_REQUEST_USER);
      clearFailed(DATA_SOURCE_REQUEST_USER);

      notifyDelegateRequestStarted("user");

      User.show(userId, null, Api.HTTPCachePolicy.PriorityCache)
          .done(new DoneCallback<Api.ApiResponse<User>>() {
            @Override
            public void onDone(Api.ApiResponse<User> userResponse) {
              // Loaded state is set before the result is stored and the delegate is notified, so
              // updateMainUi sees the final state.
              clearLoading(DATA_SOURCE_REQUEST_USER);
              setLoaded(DATA_SOURCE_REQUEST_USER);
              processUserResponse(userResponse.getResult());
              notifyDelegateDataUpdated("user");
            }
          })
          .fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
              clearLoading(DATA_SOURCE_REQUEST_USER);
              setFailed(DATA_SOURCE_REQUEST_USER);
            }
          })
          .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o1) {
              // Runs on both success and failure, so the delegate always gets a resolve callback
              // for each started request.
              notifyDelegateRequestResolved("user");
            }
          });
    }

    private void requestUserPlans() {
      if (isLoading(DATA_SOURCE_REQUEST_USER_PLANS)) return;

      Map<String, Object> args = new HashMap<String, Object>();
      args.put("user_id", userId);
      // On success, processUserPlansResponse stores the assignments and then calls requestPlans.
      UserPlan.<UserPlan>index(args, Api.HTTPCachePolicy.PriorityCache)
          .done(new DoneCallback<Api.ApiResponse<List<UserPlan>>>() {
            @Override
            public void onDone(Api.ApiResponse<List<UserPlan>> listApiResponse) {
              setLoaded(DATA_SOURCE_REQUEST_USER_PLANS);
              processUserPlansResponse(listApiResponse.getResult());
              notifyDelegateDataUpdated("userPlans");
            }
          })
          .fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
              setFailed(DATA_SOURCE_REQUEST_USER_PLANS);
            }
          })
          .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o1) {
              // Clears the loading flag here rather than in done or fail, covering both outcomes.
              clearLoading(DATA_SOURCE_REQUEST_USER_PLANS);
              notifyDelegateRequestResolved("userPlans");
            }
          });

    }

    private void requestPlans() {
      if (isLoading(DATA_SOURCE_REQUEST_PLANS)) return;

      // Collections2.transform returns a lazy view, so the ids are read from userPlans each time
      // the collection is iterated or sized.
      Collection<Long> ids = Collections2.transform(userPlans, new Function<UserPlan, Long>() {
        @Override
        public Long apply(UserPlan plan) {
          return plan.getWorkoutPlanId();
        }
      });

      // With no assignments, the plan list is set to empty without a network call or any delegate
      // notification.
      if (ids == null || ids.size() < 1) {
        processPlansResponse(new ArrayList<Plan>());
        return;
      }

      Map<String, Object> args = new HashMap<String, Object>();
      // Joins the ids with commas, so workout plan ids 3 and 7 are sent as "3,7".
      args.put("with_ids", Joiner.on(",").join(ids));
      setLoading(DATA_SOURCE_REQUEST_PLANS);
      clearLoaded(DATA_SOURCE_REQUEST_PLANS);
      clearFailed(DATA_SOURCE_REQUEST_PLANS);

      notifyDelegateRequestStarted("plans");

      Plan.<Plan>index(args, Api.HTTPCachePolicy.PriorityCache)
          .done(new DoneCallback<Api.ApiResponse<List<Plan>>>() {
            @Override
            public void onDone(Api.ApiResponse<List<Plan>> plansResponse) {
              setLoaded(DATA_SOURCE_REQUEST_PLANS);
              processPlansResponse(plansResponse.getResult());
              notifyDelegateDataUpdated("plans");
            }
          })
          .fail(new FailCallback() {
            @Override
            public void onFail(Object o) {
              setFailed(DATA_SOURCE_REQUEST_PLANS);
            }
          })
          .always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object o, Object o1) {
              clearLoading(DATA_SOURCE_REQUEST_PLANS);
              notifyDelegateRequestResolved("plans");
            }
          });
    }

    private void processUserResponse(User user) {
      this.user = user;
    }

    private void processUserPlansResponse(List<UserPlan> userPlans) {
      this.userPlans = userPlans;
      // Fetching plans needs the assignment ids, so it starts only after this list is stored.
      requestPlans();
    }

    private void processPlansResponse(List<Plan> plans) {
      this.plans = plans;
    }

    @Override
    public Boolean canShowData() {
      // Both lists start as empty lists, so this becomes true once the user has loaded, unless a
      // response stores null.
      return user != null && userPlans != null && plans != null;
    }

    @Override
    public int getCount() {
      if (!canShowData()) return 0;

      return 0;
    }

    @Override
    public Object getItem(int i) {
      return null;
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      return null;
    }

    @Override
    protected void generateViewModelDebounced() {
    }

    @Override
    public void selected(String action, String type, String value) {
      // Forwards the selection to the base class, which notifies the selection delegate given to
      // the constructor.
      super.notifySelectionDelegate(action, type, value);
    }
  }
}

/*
 * Shows the current user's conversations in a sticky-header list, with title, empty prompt and
 * menu label chosen by whether the user is a trainer or has one assigned. When the view is created
 * it reattaches an adapter that already holds data, or builds a ConversationsDataSource. That data
 * source fetches conversations shortly after it is built, then fetches the users whose ids appear
 * as conversation peers, and only then builds one section of rows pairing each conversation with
 * its peer. Taps on cells either delete a conversation on the server and drop it locally, open it
 * in ConversationFragment, or go to the base adapter.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.conversations.ConversationsConversationCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ConversationsFragment extends ContentFragment {
  private static final String TAG = "ConversationsFragment";

  /**
   * When this is non-null by the end of super.onCreate, the fragment opens this conversation
   * straight away instead of waiting for a tap.
   */
  @PIArg protected Long conversationId;

  @PIView private ImageView emptyImageView;
  @PIView private StickyListHeadersListView listView;

  // Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Called before super.onCreate, and conversationId is only read after that call, so the
    // argument loading this enables has already happened by the time it is checked.
    setLoadArgs(true);

    super.onCreate(savedInstanceState);

    // Trainers and users with an assigned trainer share one title, and everyone else gets the
    // default.
    if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
      mTitle = getString(R.string.menu_conversations_trainer);
    } else {
      mTitle = getString(R.string.menu_conversations_default);
    }

    mLayout = R.layout.fragment_conversations;

    if (conversationId != null) {
      // The 500 ms post runs the fragment replacement after this onCreate and the current
      // transaction have returned, rather than from inside them.
      showConversation(conversationId, 500);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The trainer check comes first, so a trainer who also has an assigned trainer gets the
    // trainer prompt, whereas the title treats both cases alike.
    if (User.currentUser().getIsTrainer()) {
      emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_trainer);
    } else if (User.currentUser().hasAssignedTrainer()) {
      emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_client);
    } else {
      emptyTextView.setText(R.string.ask_a_trainer_empty_prompt_default);
    }

    // An adapter that survived the old view still holds its lists and is attached again without
    // refetching; otherwise a new data source is built, which starts its own fetch.
    if (this.adapter != null && this.adapter.canShowData()) {
      listView.setAdapter(adapter);
      updateMainUi();
    } else {
      initDataSource();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (showBack) {
      showBackCaret();
    } else {
      hideBackCaret();
    }

    getMainActivity().hideBottomBar();

    TagManager tagManager = TagManager.getInstance(getContext());
    DataLayer dataLayer = tagManager.getDataLayer();
    // Logs a screen view to the Tag Manager data layer, using TAG as the screen name.
    dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));

    Crashlytics.log(TAG);
  }

  // Menu

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // While the navigation drawer is open, no actions are added to the toolbar.
    if (getMainActivity().isDrawerOpen()) {
      return;
    }

    if (User.currentUser().hasAssignedTrainer() || User.currentUser().getIsTrainer()) {
      // Both branches add the same R.id.ask item and differ only in its label.
      menu.add(0, R.id.ask, 0, getString(R.string.new_message)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    } else {
      menu.add(0, R.id.ask, 0, getString(R.string.ask)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    // Lets PowerInflater send clicks on these items to the @PIMenuMethod handlers in this class.
    PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
  }

  @Override
  public void selected(String type, String target, String value) {
    super.selected(type, target, value);
  }

  @PIMenuMethod
  private void onMenuItemClickAsk(MenuItem menuItem) {
    // Opens AskFragment with ShowBack set, then closes the drawer in case it is open.
    Bundle args = new Bundle();
    args.putBoolean("ShowBack", true);
    getMainActivity().getDrawerLayoutModule().replaceFragment(AskFragment.class, args, true, R.id.ContentView, getString(R.string.tag_ask));
    getMainActivity().getDrawerLayout().closeDrawers();
  }

  // UI

  @PIMethod
  private void setupEmptyImageView(ImageView imageView) {
    // SRC_ATOP tints only the opaque pixels of the drawable, so its shape and transparency are
    // kept.
    imageView.getDrawable().setColorFilter(getResources().getColor(R.color.main_chrome_color), PorterDuff.Mode.SRC_ATOP);
  }

  @Override
  protected void updateMainUi() {
    super.updateMainUi();

    if (this.adapter != null && this.adapter.canShowData()) {
      return;
    }
  }

  private void showConversation(final Long conversationId, Integer delay) {
    Runnable showConversation = new Runnable() {
      @Override
      public void run() {
        Bundle args = new Bundle();
        args.putBoolean("ShowBack", true);
        args.putLong("conversationId", conversationId);
        getMainActivity().getDrawerLayoutModule().replaceFragment(ConversationFragment.class, args, true, R.id.ContentView, getString(R.string.tag_conversation));
      }
    };
    // The Handler is bound to the calling thread's looper, so the Runnable runs on that thread
    // after the delay in milliseconds.
    new Handler().postDelayed(showConversation, delay);
  }

  // Data Source

  protected void initDataSource() {
    // The fragment is passed as both the screen-data delegate and the selection delegate.
    adapter = new ConversationsDataSource(listView.getContext(), this, this);
    listView.setAdapter(adapter);
  }

  /**
   * Keeps the fetched conversations and their peer users, tracks each request's loading, loaded
   * and failed state by key, and turns the data into sections of row maps for the cell views.
   */
  private class ConversationsDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {
    /**
     * Keys for the loading, loaded and failed flags of the base adapter, one per request type.
     */
    private static final int REQUEST_CONVERSATIONS = 1;
    private static final int REQUEST_TRAINERS = 2;

    private List<Conversation> conversations = new ArrayList<>();
    /**
     * Starts as an empty, non-null map, so canShowData does not wait for the trainer fetch; any
     * row built before it returns has a null trainer.
     */
    private Map<Long, User> trainers = new HashMap<>();

    public List<Conversation> getConversations() {
      return this.conversations;
    }

    public ConversationsDataSource(Context context, ScreenDataSourceAdapter.ScreenDataSourceDelegate screenDataSourceDelegate, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
      super(context, screenDataSourceDelegate, selectionDelegate);

      Runnable requestData = new Runnable() {
        @Override
        public void run() {
          requestData();
        }
      };
      // The first request is pushed back 10 ms so the constructor and listView.setAdapter finish
      // before any delegate callbacks fire.
      new Handler().postDelayed(requestData, 10);
    }

    @Override
    public void requestData() {
      requestConversations();
    }

    private void requestConversations() {
      // A call made while a fetch is already running is dropped, not queued.
      if (isLoading(REQUEST_CONVERSATIONS)) {
        return;
      }

      setLoading(REQUEST_CONVERSATIONS);
      clearLoaded(REQUEST_CONVERSATIONS);
      clearFailed(REQUEST_CONVERSATIONS);

      notifyDelegateRequestStarted("conversations");

      // Null params ask for the full list, and PriorityFresh is passed as the cache policy.
      Conversation.index(null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
        @Override
        public void onDone(Object result) {
          clearLoading(REQUEST_CONVERSATIONS);
          setLoaded(REQUEST_CONVERSATIONS);
          Api.ApiResponse apiResponse = (Api.ApiResponse) result;
          // The server result replaces the list outright; it is not merged, so a null result
          // leaves conversations null.
          processConversationsResponse((List) apiResponse.getResult());
          notifyDelegateDataUpdated("conversations");
        }
      }).fail(new FailCallback() {
        @Override
        public void onFail(Object result) {
          clearLoading(REQUEST_CONVERSATIONS);
          setFailed(REQUEST_CONVERSATIONS);
        }
      }).always(new AlwaysCallback() {
        @Override
        public void onAlways(Promise.State state, Object resolved, Object rejected) {
          // Runs for both success and failure, so every started notification gets a matching
          // resolved one.
          notifyDelegateRequestResolved("conversations");
        }
      });
    }

    private void requestTrainers(List trainerIds) {
      // If a trainer fetch is already running, this id list is dropped, so the map can reflect an
      // older set of conversations.
      if (isLoading(REQUEST_TRAINERS)) {
        return;
      }

      Map<String, Object> params = new HashMap<>();
      // The ids go under with_ids. They can repeat, since several conversations can share a peer.
      params.put("with_ids", trainerIds);

      setLoading(REQUEST_TRAINERS);
      clearLoaded(REQUEST_TRAINERS);
      clearFailed(REQUEST_TRAINERS);

      notifyDelegateRequestStarted("trainers");

      User.index(params, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback() {
        @Override
        public void onDone(Object result) {
          clearLoading(REQUEST_TRAINERS);
          setLoaded(REQUEST_TRAINERS);
          Api.ApiResponse apiResponse = (Api.ApiResponse) result;
          processTrainersResponse((List) apiResponse.getResult());
          notifyDelegateDataUpdated("trainers");
        }
      }).fail(new FailCallback() {
        @Override
        public void onFail(Object result) {
          clearLoading(REQUEST_TRAINERS);
          setFailed(REQUEST_TRAINERS);
        }
      }).always(new AlwaysCallback() {
        @Override
        public void onAlways(Promise.State state, Object resolved, Object rejected) {
          notifyDelegateRequestResolved("trainers");
        }
      });
    }

    @Override
    protected void generateViewModelDebounced() {
      // No sections are built until conversations are non-empty and the trainer map is non-null.
      if (!canShowData()) {
        return;
      }

      final List rows = new ArrayList<Object>();
      for (final Conversation conversation : conversations) {
        // Looks up the peer id in the map and gets null when that user was not returned.
        final User trainer = trainers.get(conversation.getPeerId());
        rows.add(new HashMap<String, Object>() {
          {
            put("type", ConversationsConversationCellView.class);
            put("conversation", conversation);
            put("trainer", trainer);
          }
        });
      }

      // All rows go into a single section under the key rows.
      sections = new ArrayList() {
        {
          add(new HashMap<String, Object>() {
            {
              put("rows", rows);
            }
          });
        }
      };

      notifyDataSetChanged();
    }

    private void processConversationsResponse(List<Conversation> input) {
      conversations = input;

      // A null or empty list stops here: no trainer request is made and canShowData stays false.
      if (conversations != null && conversations.size() > 0) {
        requestTrainers(extractTrainerIds(conversations));
      }
    }

    private void processTrainersResponse(List<User> input) {
      trainers = generateTrainerMap(input);
      // The view model is rebuilt only after trainers arrive, so rows appear together with their
      // peers.
      generateViewModel();
    }

    @Override
    public Boolean canShowData() {
      // For example, 3 conversations and an empty trainer map give true, while zero conversations
      // give false whatever the map holds.
      return conversations != null && conversations.size() > 0 && trainers != null;
    }

    // SelectionDelegate

    @Override
    public void selected(String type, String target, final String value) {
      if (type.equals("delete") && target.equals("conversation")) {
        // The value is the conversation id as text; a non-numeric value throws
        // NumberFormatException before any request is made.
        Conversation.delete(new Long(value)).done(new DoneCallback() {
          @Override
          public void onDone(Object result) {
            // The ids are compared as strings, and only the first match is removed. If the id is
            // no longer in the list, no notification or rebuild happens.
            for (int i = 0; i < conversations.size(); i++) {
              Conversation conversation = conversations.get(i);
              if (value.equals("" + conversation.getConversationId())) {
                conversations.remove(i);
                notifyDelegateDataUpdated("conversations");
                generateViewModel();
                break;
              }
            }
          }
        }).fail(new FailCallback() {
          @Override
          public void onFail(Object result) {
            // A failed delete leaves the local list untouched.
            showErrorAlert("Failed to delete conversation.");
          }
        });
      } else if (type.equals("view") && target.equals("conversation")) {
        Long conversationId = new Long(value);

        Bundle args = new Bundle();
        args.putBoolean("ShowBack", true);
        args.putLong("conversationId", conversationId);
        getMainActivity().getDrawerLayoutModule().replaceFragment(ConversationFragment.class, args, true, R.id.ContentView, getString(R.string.tag_conversation));
      } else {
        // Any type and target pair not handled above is passed on through the base adapter.
        super.notifySelectionDelegate(type, target, value);
      }
    }

    // Data Transforms

    private List extractTrainerIds(List<Conversation> conversations) {
      // Gives one peer id per conversation, in order, with duplicates kept; for example, peers 7,
      // 7 and 9 give [7, 7, 9].
      List output = new ArrayList();
      if (conversations == null || conversations.size() < 1) {
        return output;
      }
      for (Conversation conversation : conversations) {
        output.add(conversation.getPeerId());
      }
      return output;
    }

    private Map<Long, User> generateTrainerMap(List<User> trainers) {
      Map<Long, User> output = new HashMap<>();
      for (User trainer : trainers) {
        // If two users share an id, the later one overwrites the earlier.
        output.put(trainer.getUserId(), trainer);
      }
      return output;
    }

    private void showErrorAlert(String message) {
      String title = getString(R.string.alert_error);
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setMessage(message)
          .setCancelable(true)
          .setTitle(title)
          .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // The OK button only cancels the dialog, and setCancelable(true) also lets back or
              // an outside tap dismiss it.
              dialog.cancel();
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }
}

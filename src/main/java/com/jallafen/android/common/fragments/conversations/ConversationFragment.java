/*
 * Shows one conversation as a list of message cells, and lets the user post a new message or
 * delete the whole conversation. The fragment owns a nested data source. After a short delay it
 * fetches the conversation, then fetches the user named by the conversation's peer id. Only when
 * both are present does it build the rows. Posting a message replaces the data source, so the list
 * reloads from the server; a successful delete pops the back stack. The wording of the title and
 * the sending dialog depends on the current user's trainer status.
 */
package com.jallafen.android.common.fragments.conversations;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.LoadingDialog;
import com.jallafen.android.common.views.conversations.ConversationMessageCellView;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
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

/**
 * Show a conversation between the user and their trainer.
 */
public class ConversationFragment extends ContentFragment {

    private static final String TAG = "ConversationFragment";

    /**
     * Identifies the conversation for loading, posting and deleting alike.
     */
    @PIArg protected Long conversationId;
    @PIView private StickyListHeadersListView listView;
    @PIView private EditText commentTextView;

    private LoadingDialog mDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place while the base class's
        // onCreate runs.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        // The default wording is used only when the user neither has an assigned trainer nor is a
        // trainer; either condition alone selects the trainer wording.
        if (!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer()) {
            mTitle = getString(R.string.menu_conversations_default);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_default))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_default))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);;
        }
        else {
            mTitle = getString(R.string.menu_conversations_trainer);
            mDialog = new LoadingDialog(getMainActivity())
                    .setMessage(getString(R.string.conversations_alert_sending_trainer))
                    .setFinalMessage(getString(R.string.conversations_alert_sent_trainer))
                    .setTimeOut(AppRequest.LONG_TIMEOUT);;
        }
        mLayout = R.layout.fragment_conversation;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An adapter that already holds both the conversation and the trainer is reused, which
        // avoids a refetch when the view is recreated. Otherwise a new data source is created and
        // this returns before updateMainUi, since nothing can be shown yet.
        if (adapter == null || !adapter.canShowData()) {
            initDataSource();
            return;
        }

        listView.setAdapter(adapter);
        updateMainUi();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The back caret follows the showBack flag on every resume, and the bottom bar is hidden
        // for this screen.
        if (showBack) {
            showBackCaret();
        }
        else {
            hideBackCaret();
        }

        getMainActivity().hideBottomBar();

        // Each resume pushes a screen view event to the Tag Manager data layer and leaves a
        // Crashlytics log entry.
        TagManager.getInstance(getContext()).getDataLayer().pushEvent("screenView",
                DataLayer.mapOf("screenName", "ConversationFragment"));
        Crashlytics.log("ConversationFragment");
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The delete action is offered only while the navigation drawer is closed; the
        // PowerInflater call links the menu to this fragment's annotated menu methods such as
        // onMenuItemClickDelete.
        if (!getMainActivity().isDrawerOpen()) {
            MenuItem deleteMenuItem = menu.add(Menu.NONE, R.id.delete, Menu.NONE, getString(R.string.delete));
            deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
        }
    }

    @Override
    public void selected(String selectedIdentifier, String selectedType, String action) {
        super.selected(selectedIdentifier, selectedType, action);
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();
        if (adapter == null || !adapter.canShowData()) {
            return;
        }
    }

    /**
     * Asks for confirmation first; the conversation is deleted only when the positive button is
     * chosen, and cancel does nothing further.
     */
    @PIMenuMethod
    private void onMenuItemClickDelete(MenuItem item) {
        String title = getString(R.string.alert_warning);
        String message = getString(R.string.conversations_alert_delete);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The question dialog is closed before the chosen button is acted on, whichever
                // button it was.
                dialog.cancel();

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Conversation.delete(conversationId)
                            .done(new DoneCallback() {
                                @Override
                                public void onDone(Object o) {
                                    // The fragment manager is null once the fragment has detached,
                                    // in which case there is no screen to leave.
                                    FragmentManager fragmentManager = getFragmentManager();
                                    if (fragmentManager != null) {
                                        fragmentManager.popBackStack();
                                    }
                                }
                            })
                            .fail(new FailCallback() {
                                @Override
                                public void onFail(Object o) {
                                    // Like the success path, nothing is shown once the fragment
                                    // has detached.
                                    if (getMainActivity() == null) {
                                        return;
                                    }
                                    showErrorAlert("Failed to delete conversation.");
                                }
                            });
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        getMainActivity().getDialogModule().makeQuestion(message, title,
                getString(R.string.alert_ok), getString(R.string.cancel),
                clickListener);
    }

    @PIMethod
    private void onClickCommentButtonView() {
        // A message is sent only if the text is non-empty and the authentication and network check
        // passes; an empty box produces a toast instead.
        String comment = commentTextView.getText().toString();

        if (StringUtils.stringNullOrEmpty(comment)) {
            Toast.makeText(getMainActivity(), getString(R.string.alert_no_comment), Toast.LENGTH_LONG).show();
            return;
        }

        if (!canPerformActionWithAuthenticationAndNetwork()) {
            return;
        }

        Message.createMessage(conversationId, comment, new Api.ApiCallback<Conversation, String>() {

            @Override
            public void onBegan(){
                // The loading dialog stays up for the whole request and carries the sending and
                // sent texts chosen in onCreate.
                mDialog.show();
            }

            @Override
            public void onResolved(final String error, final Conversation obj){
                // Dismissed before the detach check, so the dialog is closed even when the
                // fragment is gone.
                mDialog.dismiss();
                if (getMainActivity() == null) {
                    return;
                }

                if (error == null) {
                    // The text is cleared only on success, so a failed message stays in the box
                    // for another try. A fresh data source replaces the old one instead of
                    // appending the message, and its constructor schedules a full reload that
                    // includes the new message.
                    commentTextView.setText("");
                    adapter = new ConversationDataSource(listView.getContext(), ConversationFragment.this, ConversationFragment.this);
                    listView.setAdapter(adapter);

                } else {
                    // An empty error string is replaced with a generic text, so the dialog never
                    // shows a blank message.
                    String errorMessage = error.length() < 1 ? "Unknown error" : error;
                    getMainActivity().getDialogModule().makeDialog(errorMessage, getString(R.string.alert_generic_error_title), null);
                }
            }

            @Override
            public void onCached(Conversation obj) {

            }
        });
    }

    /**
     * Builds a cancelable alert with a single OK button that only closes it; it is used for delete
     * failures.
     */
    private void showErrorAlert(String error) {
        String title = getString(R.string.alert_error);
        String message = error;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The new adapter starts loading by itself through its constructor.
     */
    protected void initDataSource(){
        adapter = new ConversationDataSource(listView.getContext(), this, this);
        listView.setAdapter(adapter);
    }

    /**
     * Loads the conversation and its peer user, tracks each request's loading, loaded and failed
     * flags under its own key, and turns the messages into list rows. Its selection callback
     * forwards to the delegate passed in, which is the fragment.
     */
    private class ConversationDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate{

        /**
         * Request keys are 1 and 2; they only need to differ.
         */
        private static final int REQUEST_CONVERSATION = 1;
        private static final int REQUEST_TRAINER = REQUEST_CONVERSATION + 1;

        private Conversation conversation;
        public Conversation getConversation() {
            return conversation;
        }

        private List<Message> messages;
        private User trainer;

        public ConversationDataSource(final Context context,
                                      final ScreenDataSourceDelegate screenDataSourceDelegate,
                                      final SelectionDelegate selectionDelegate){
            super(context, screenDataSourceDelegate, selectionDelegate);
            Runnable r = new Runnable() {
                public void run() {
                    requestData();
                }
            };
            // The load is posted 10 ms later on the current thread's looper. It therefore starts
            // after the constructor has returned and the caller has attached the adapter to the
            // list.
            new Handler().postDelayed(r, 10);
        }

        @Override
        public void requestData() {
            requestConversation();
        }

        private void requestConversation(){

            // A call made while this request is still loading is ignored, so at most one
            // conversation fetch runs at a time.
            if (isLoading(REQUEST_CONVERSATION)){
                return;
            }

            setLoading(REQUEST_CONVERSATION);
            // Loaded and failed flags are cleared, so after this call they describe only the new
            // attempt.
            clearLoaded(REQUEST_CONVERSATION);
            clearFailed(REQUEST_CONVERSATION);
            notifyDelegateRequestStarted("conversation");

            // The conversation is requested fresh, while the trainer below is requested
            // cache-first, so new messages show up but the peer's profile may come from cache.
            Conversation.show(conversationId,
                            null, Api.HTTPCachePolicy.PriorityFresh)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {
                            // Flags are updated before processing. Processing starts the trainer
                            // request, so the trainer notifications come before the conversation's
                            // data-updated notice.
                            clearLoading(REQUEST_CONVERSATION);
                            setLoaded(REQUEST_CONVERSATION);

                            Api.ApiResponse response = (Api.ApiResponse) o;
                            processConversationResponse((Conversation) response.getResult());
                            notifyDelegateDataUpdated("conversation");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            // A failure leaves the conversation as it was, so canShowData keeps
                            // whatever state it had.
                            clearLoading(REQUEST_CONVERSATION);
                            setFailed(REQUEST_CONVERSATION);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object o, Object o2) {
                            // Runs after both success and failure, so each started notification is
                            // matched by a resolved one.
                            notifyDelegateRequestResolved("conversation");
                        }
                    });
        }

        private void requestTrainer(Long trainerId){

            // Same guard and flag reset as the conversation request, under its own key.
            if (isLoading(REQUEST_TRAINER)){
                return;
            }

            setLoading(REQUEST_TRAINER);
            clearLoaded(REQUEST_TRAINER);
            clearFailed(REQUEST_TRAINER);
            notifyDelegateRequestStarted("trainer");

            User.show(trainerId, null, Api.HTTPCachePolicy.PriorityCache)
                    .done(new DoneCallback() {
                        @Override
                        public void onDone(Object o) {
                            clearLoading(REQUEST_TRAINER);
                            setLoaded(REQUEST_TRAINER);

                            Api.ApiResponse response = (Api.ApiResponse) o;
                            processTrainerResponse((User) response.getResult());
                            notifyDelegateDataUpdated("trainer");
                        }
                    })
                    .fail(new FailCallback() {
                        @Override
                        public void onFail(Object o) {
                            clearLoading(REQUEST_TRAINER);
                            setFailed(REQUEST_TRAINER);
                        }
                    })
                    .always(new AlwaysCallback() {
                        @Override
                        public void onAlways(Promise.State state, Object o, Object o2) {
                            notifyDelegateRequestResolved("trainer");
                        }
                    });
        }

        private void processConversationResponse(Conversation conversation){
            this.conversation = conversation;
            // The messages are taken from the same response, so whenever conversation is set,
            // messages is set with it.
            messages = this.conversation.getMessages();

            // The second request in the chain. The rows can only be built after it succeeds, since
            // canShowData needs the trainer.
            requestTrainer(this.conversation.getPeerId());
        }

        private void processTrainerResponse(User trainer){
            this.trainer = trainer;
            // Row building happens in generateViewModelDebounced, which is reached from here.
            generateViewModel();
        }

        @Override
        protected void generateViewModelDebounced() {

            // Guards against building rows before both responses have arrived, which also keeps
            // messages non-null in the loop below.
            if (!canShowData()){
                return;
            }

            // Each message becomes one row map holding the cell view class, the shared
            // conversation and trainer, and that message. For example, 3 messages give 3 rows in
            // the list's only section.
            final List<Object> conversationRows = new ArrayList<>();

            for (final Message message : messages) {

                conversationRows.add(new HashMap<String, Object>() {
                    {
                        put("type", ConversationMessageCellView.class);
                        put("conversation", conversation);
                        put("message", message);
                        put("trainer", trainer);
                    }
                });
            }

            // All rows go into a single section, under the key "rows".
            sections = new ArrayList<Map<String, Object>>(){
                {
                    add(new HashMap<String, Object>() {
                        {
                            put("rows", conversationRows);
                        }
                    });
                }
            };
            // Tells the list to redraw from the new sections.
            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData(){
            // True only after both the conversation and trainer responses have been processed.
            return conversation != null && trainer != null;
        }

        @Override
        public void selected(String selectedIdentifier, String selectedType, String action) {
            super.notifySelectionDelegate(selectedIdentifier, selectedType, action);
        }

    }

}

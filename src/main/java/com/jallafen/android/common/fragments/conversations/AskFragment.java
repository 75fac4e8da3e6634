/*
 * Builds a compose screen for sending one message, shown as a list whose rows are prebuilt input
 * views rather than data items. The fragment chooses its title and a send-progress dialog from the
 * current user's role, then installs the inner adapter, which loads trainers, clients and groups
 * after a short delay. Each response rebuilds the recipient options and the recipient, subject and
 * body rows. Edits and picker choices come back through selected(), which copies the adapter's
 * values into the fragment's four fields so they survive the adapter being recreated with the
 * view. Submitting reads the same values from the adapter, checks them, and posts them as a new
 * conversation.
 */
package com.jallafen.android.common.fragments.conversations;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.fragments.SelectFragment;
import com.jallafen.android.common.models.Client;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Group;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.views.AskSelectView;
import com.jallafen.android.common.views.AskTextView;
import com.jallafen.android.common.views.LoadingDialog;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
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

public class AskFragment extends ContentFragment {
	private static final String TAG = "AskFragment";

	private LoadingDialog mDialog;
	/**
	 * These four fields keep the last recipient, subject and body seen in the adapter; the view
	 * model reads them directly when it rebuilds its rows.
	 */
	private String recipientName;
	private String recipientValue;
	private String subject;
	private String body;

	@PIView
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Users with neither an assigned trainer nor the trainer role get the default title and
		// dialog strings; everyone else gets the trainer variant.
		if(!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer()) {
			this.mTitle = this.getString(R.string.menu_conversations_default);

			this.mDialog = (new LoadingDialog(getMainActivity()))
					.setMessage(this.getString(R.string.conversations_alert_sending_default))
					.setFinalMessage(this.getString(R.string.conversations_alert_sent_default))
					.setTimeOut(AppRequest.LONG_TIMEOUT);
		} else {
			this.mTitle = this.getString(R.string.menu_conversations_trainer);

			this.mDialog = (new LoadingDialog(getMainActivity()))
					.setMessage(this.getString(R.string.conversations_alert_sending_trainer))
					.setFinalMessage(this.getString(R.string.conversations_alert_sent_trainer))
					.setTimeOut(AppRequest.LONG_TIMEOUT);
		}

		this.mLayout = R.layout.fragment_ask;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.updateMainUi();

		// A new adapter is made each time the view is created, and the fragment is passed as both
		// delegates so data and selection events return here.
		this.adapter = new AskDataSource(
				this.listView.getContext(),
				this.recipientName,
				this.recipientValue,
				this.subject,
				this.body,
				this,
				this
		);
		this.listView.setAdapter(this.adapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Pushes a screenView event named after TAG on every resume, not only on first display.
		TagManager.getInstance(this.getContext()).getDataLayer()
				.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
		Crashlytics.log(TAG);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The submit item is only added while the drawer is closed, and it is added before the
		// menu is handed to PowerInflater.
		if(!getMainActivity().isDrawerOpen()) {
			MenuItem item = menu.add(Menu.NONE, R.id.submit, Menu.NONE, this.getString(R.string.submit));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			PowerInflater.setNativeOnMenuItemClicks(this, this.getActivity(), menu);
		}
	}

	@PIMenuMethod
	private void onMenuItemClickSubmit(MenuItem item) {
		// Values come from the adapter rather than the fragment's fields, so text typed since the
		// last change event is included.
		String recipientValue = ((AskDataSource) listView.getAdapter()).getRecipientValue();
		String subject = ((AskDataSource) listView.getAdapter()).getSubject();
		String body = ((AskDataSource) listView.getAdapter()).getBody();

		// Checks run in order recipient, subject, body; the first empty one shows its toast and
		// stops. With no non-default recipient the adapter returns the default trainer id as text,
		// so the recipient check passes.
		if(StringUtils.stringNullOrEmpty(recipientValue)) {
			Toast.makeText(this.getMainActivity(), this.getString(R.string.alert_no_recipient), Toast.LENGTH_LONG).show();
			return;
		} else if(StringUtils.stringNullOrEmpty(subject)) {
			Toast.makeText(this.getMainActivity(), this.getString(R.string.alert_no_subject), Toast.LENGTH_LONG).show();
			return;
		} else if(StringUtils.stringNullOrEmpty(body)) {
			Toast.makeText(this.getMainActivity(), this.getString(R.string.alert_no_body), Toast.LENGTH_LONG).show();
			return;
		}

		// The authentication and network check comes after validation, so field errors are
		// reported first.
		if(!this.canPerformActionWithAuthenticationAndNetwork()) {
			return;
		}

		JSONObject conversationObject = new JSONObject();
		conversationObject.put("subject", subject);
		conversationObject.put("body", body);
		// The receiver is a user id, or a group id with the suffix _g when a group was picked.
		conversationObject.put("receiver_id", recipientValue);

		JSONObject parameters = new JSONObject();
		parameters.put("message", conversationObject);

		Conversation.create(parameters).done(new DoneCallback<Object>() {
			public void onDone(Object result) {
				// The activity may be gone when the request finishes, so both callbacks check it
				// before using it.
				if (getMainActivity() != null) {
					getMainActivity().onBackPressed();
				}
			}
		}).fail(new FailCallback<Object>() {
			@Override
			public void onFail(Object result) {
				if (getMainActivity() == null) {
					return;
				}
				getMainActivity().getDialogModule().makeDialog("Failed to create a conversation", getString(R.string.alert_generic_error_title), null);
			}
		});
	}

	@Override
	public void selected(String event, String target, String value) {
		// Pressing the recipient button opens a SelectFragment seeded with the current option maps
		// and the current recipient value.
		if(event.equals("pressed") && target.equals("button") && value.equals("recipient")) {
			AskDataSource adapter = (AskDataSource) this.listView.getAdapter();
			if(adapter == null) {
				return;
			}

			Bundle bundle = new Bundle();
			bundle.putBoolean("ShowBack", true);
			bundle.putSerializable("options", adapter.getRecipients());
			bundle.putString("selection", adapter.getRecipientValue());

			SelectFragment fragment = new SelectFragment();
			fragment.setSelectionDelegate(this);
			fragment.setArguments(bundle);

			getMainActivity().getDrawerLayoutModule().replaceFragment(
					fragment, true, R.id.ContentView, this.getString(R.string.tag_select), false
			);
		} else if(event.equals("changed") && target.equals("text")) {
			// Any text change copies all four values out of the adapter.
			this.extractInstanceState();
		} else if(event.equals("selected") && target.equals("option")) {
			// Choosing an option closes the picker first, then applies the choice and copies only
			// the recipient fields back.
			this.getFragmentManager().popBackStack();

			((AskDataSource) this.adapter).setRecipientId(value);

			this.recipientName = ((AskDataSource) this.adapter).getRecipientName();
			this.recipientValue = ((AskDataSource) this.adapter).getRecipientValue();
		} else {
			super.selected(event, target, value);
		}
	}

	/**
	 * Does nothing when no adapter is installed yet, leaving the stored values unchanged.
	 */
	private void extractInstanceState() {
		AskDataSource adapter = (AskDataSource) this.listView.getAdapter();
		if(adapter == null) {
			return;
		}
		
		this.recipientName = adapter.getRecipientName();
		this.recipientValue = adapter.getRecipientValue();
		this.subject = adapter.getSubject();
		this.body = adapter.getBody();
	}

	/**
	 * Adapter whose rows are a list of up to three prebuilt views, regenerated whenever a
	 * trainers, clients or groups response arrives.
	 */
	private class AskDataSource extends ScreenDataSourceAdapter {
		/**
		 * Distinct keys for the base class's loading, loaded and failed bookkeeping of the three
		 * requests.
		 */
		private static final int REQUEST_TRAINERS = 1;
		private static final int REQUEST_CLIENTS = 2;
		private static final int REQUEST_GROUPS = 4;

		/**
		 * The lists start empty, not null, so canShowData holds before any response arrives.
		 */
		private List<User> trainers = new ArrayList<User>();
		private List<Client> clients = new ArrayList<Client>();
		private List<Group> groups = new ArrayList<Group>();
		/**
		 * Each recipient option is a map with label, value and prompt keys.
		 */
		private ArrayList<HashMap> recipients = new ArrayList<HashMap>();

		protected AskSelectView recipientView;
		protected AskTextView subjectView;
		protected AskTextView bodyView;
		protected List<View> views = new ArrayList<View>();

		/**
		 * The recipient, subject and body arguments are not stored; the view model reads the outer
		 * fragment's fields instead. The first load is posted 10 ms later on a Handler for the
		 * constructing thread's looper.
		 */
		public AskDataSource(Context context, String recipientName, String recipientValue, String subject, String body, ScreenDataSourceDelegate delegate, SelectionDelegate selectionDelegate) {
			super(context, delegate, selectionDelegate);

			Runnable refresh = new Runnable() {
				@Override
				public void run() {
					requestData();
				}
			};

			(new Handler()).postDelayed(refresh, 10);
		}

		public ArrayList<HashMap> getRecipients() {
			return this.recipients;
		}

		public String getRecipientName() {
			// With no non-default recipient there is no recipient row, so the default trainer id
			// is returned as text instead of reading a view.
			if(!this.hasNonDefaultRecipient()) {
				return "" + getInteger(R.integer.default_trainer_id);
			}

			return this.recipientView.getLabel();
		}

		public String getRecipientValue() {
			if(!this.hasNonDefaultRecipient()) {
				return "" + getInteger(R.integer.default_trainer_id);
			}

			return this.recipientView.getValue();
		}

		public String getSubject() {
			// Before the first view model is built, falls back to the fragment's saved subject.
			if(this.subjectView == null) {
				return AskFragment.this.subject;
			}
			return this.subjectView.getValue();
		}

		public String getBody() {
			if(this.bodyView == null) {
				return AskFragment.this.body;
			}
			return this.bodyView.getValue();
		}

		/**
		 * Applies every option whose value equals the id, so with duplicates the last one wins; an
		 * unknown id leaves the view unchanged.
		 */
		public void setRecipientId(String recipientId) {
			for(Map data : recipients) {
				if(data.get("value").equals(recipientId)) {
					this.recipientView.setData(data);
				}
			}
		}

		@Override
		public void requestData() {
			// All three requests start together and complete independently; each response
			// regenerates the rows on its own.
			this.requestTrainers(User.currentUser().getTrainerIds());
			this.requestClients();
			this.requestGroups();
		}

		private void requestTrainers(List trainerIds) {
			// Skips the call while a trainers request is already running, so repeated refreshes
			// don't stack up.
			if(this.isLoading(REQUEST_TRAINERS)) {
				return;
			}

			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("with_ids", trainerIds);

			this.setLoading(REQUEST_TRAINERS);
			this.clearLoaded(REQUEST_TRAINERS);
			this.clearFailed(REQUEST_TRAINERS);
			this.notifyDelegateRequestStarted("trainers");

			// On success the list is processed before listeners are told the data changed; the
			// always callback reports resolution on both success and failure.
			User.index(parameters, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					clearLoading(REQUEST_TRAINERS);
					setLoaded(REQUEST_TRAINERS);

					Api.ApiResponse response = (Api.ApiResponse) result;
					processTrainersResponse((List) response.getResult());
					notifyDelegateDataUpdated("trainers");
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object result) {
					clearLoading(REQUEST_TRAINERS);
					setFailed(REQUEST_TRAINERS);
				}
			}).always(new AlwaysCallback<Object, Object>() {
				@Override
				public void onAlways(Promise.State state, Object result, Object reject) {
					notifyDelegateRequestResolved("trainers");
				}
			});
		}

		private void requestClients() {
			if(this.isLoading(REQUEST_CLIENTS)) {
				return;
			}

			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("fetch_all", "true");

			this.setLoading(REQUEST_CLIENTS);
			this.clearLoaded(REQUEST_CLIENTS);
			this.clearFailed(REQUEST_CLIENTS);
			this.notifyDelegateRequestStarted("clients");

			Client.index(parameters, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					clearLoading(REQUEST_CLIENTS);
					setLoaded(REQUEST_CLIENTS);

					Api.ApiResponse response = (Api.ApiResponse) result;
					processClientsResponse((List) response.getResult());
					notifyDelegateDataUpdated("clients");
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object result) {
					clearLoading(REQUEST_CLIENTS);
					setFailed(REQUEST_CLIENTS);
				}
			}).always(new AlwaysCallback<Object, Object>() {
				@Override
				public void onAlways(Promise.State state, Object result, Object reject) {
					notifyDelegateRequestResolved("clients");
				}
			});
		}

		private void requestGroups() {
			if(this.isLoading(REQUEST_GROUPS)) {
				return;
			}

			// Groups are requested with fetch_all and reload set, using a different cache policy
			// from the other two requests.
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("fetch_all", "true");
			parameters.put("reload", "true");

			Group.index(parameters, Api.HTTPCachePolicy.XOR).done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					clearLoading(REQUEST_GROUPS);
					setLoaded(REQUEST_GROUPS);

					Api.ApiResponse response = (Api.ApiResponse) result;
					processGroupsResponse((List) response.getResult());
					notifyDelegateDataUpdated("groups");
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object result) {
					clearLoading(REQUEST_GROUPS);
					setFailed(REQUEST_GROUPS);
				}
			}).always(new AlwaysCallback<Object, Object>() {
				@Override
				public void onAlways(Promise.State state, Object result, Object reject) {
					notifyDelegateRequestResolved("groups");
				}
			});
		}

		/**
		 * Each process method replaces its list wholesale, then regenerates options and rows, so
		 * the picker fills in stages as responses arrive.
		 */
		private void processTrainersResponse(List<User> results) {
			this.trainers = results;

			this.generateRecipients();
			this.generateViewModel();
		}

		private void processClientsResponse(List<Client> results) {
			this.clients = results;

			this.generateRecipients();
			this.generateViewModel();
		}

		private void processGroupsResponse(List<Group> results) {
			this.groups = new ArrayList<Group>();
			// Premium groups are dropped; for example groups A (premium) and B (not premium) leave
			// only B as a recipient.
			for(Group group : results) {
				if(!group.getIsPremium()) {
					this.groups.add(group);
				}
			}

			this.generateRecipients();
			this.generateViewModel();
		}

		private void generateRecipients() {
			if(!this.canShowData()) {
				return;
			}

			this.recipients = new ArrayList<HashMap>();
			// Trainers can message their clients and whole groups; other users can only message
			// their trainers.
			if(User.currentUser().getIsTrainer()) {
				for(Client client : this.clients) {
					// Clients with a user id of zero or less are skipped, since they have no user
					// to message.
					if(client.getUserId() > 0L) {
						HashMap item = new HashMap();
						item.put("label", client.displayName());
						item.put("value", "" + client.getUserId());
						item.put("prompt", "Select recipient");

						this.recipients.add(item);
					}
				}

				for(Group group : this.groups) {
					HashMap item = new HashMap();
					item.put("label", group.getName() + " (All Members)");
					// A group with id 12 gets value 12_g, keeping group values apart from plain
					// user ids.
					item.put("value", group.getGroupId() + "_g");
					item.put("prompt", "Select recipient");

					this.recipients.add(item);
				}
			} else {
				for (User trainer : this.trainers) {
					HashMap item = new HashMap();
					item.put("label", trainer.getDisplayName());
					item.put("value", "" + trainer.getUserId());
					item.put("prompt", "Select recipient");

					this.recipients.add(item);
				}
			}
		}

		@Override
		protected void generateViewModelDebounced() {
			if(!this.canShowData()) {
				return;
			}

			Map recipientData = new HashMap();
			recipientData.put("label", AskFragment.this.recipientName);
			recipientData.put("value", AskFragment.this.recipientValue);
			recipientData.put("hint", this.getString(R.string.conversation_select_recipient));

			// When exactly one recipient exists it replaces the saved selection, so that option is
			// preselected.
			if(this.recipients != null && this.recipients.size() == 1) {
				recipientData = this.recipients.get(0);
			}

			this.views = new ArrayList<View>();

			// Without a non-default recipient only the subject and body rows are built.
			if(this.hasNonDefaultRecipient()) {
				this.recipientView = new AskSelectView(
						this.getContext(), this.getSelectionDelegate()
				);
				this.recipientView.setData(recipientData);
				this.views.add(this.recipientView);
			}

			this.subjectView = new AskTextView(this.getContext(), this.getSelectionDelegate());
			this.bodyView = new AskTextView(this.getContext(), this.getSelectionDelegate());

			this.views.add(this.subjectView);
			this.views.add(this.bodyView);

			HashMap subjectData = new HashMap();
			subjectData.put("value", AskFragment.this.subject);
			subjectData.put("hint", this.getString(R.string.conversation_subject_hint));
			subjectData.put("lines", 2);

			this.subjectView.setData(subjectData);

			HashMap bodyData = new HashMap();
			bodyData.put("value", AskFragment.this.body);

			if(!User.currentUser().hasAssignedTrainer() && !User.currentUser().getIsTrainer()) {
				bodyData.put("hint", this.getString(R.string.conversation_body_hint_default));
			} else {
				bodyData.put("hint", this.getString(R.string.conversation_body_hint_trainer));
			}

			bodyData.put("lines", 4);
			bodyData.put("minLines", 4);
			bodyData.put("maxLines", 2);

			this.bodyView.setData(bodyData);

			this.notifyDataSetChanged();
		}

		@Override
		public Boolean canShowData() {
			// Only fails if a response replaced one of the lists with null.
			return this.trainers != null && this.clients != null && this.groups != null;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public int getCount() {
			// Reports two or three rows once data can be shown, and none before then.
			if(!this.canShowData()) {
				return 0;
			}

			return this.views.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the stored view for the position and ignores convertView, since each row is
			// a distinct prebuilt view.
			if(position >= this.views.size()) {
				return null;
			}
			return this.views.get(position);
		}

		/**
		 * Zero options gives false and two or more give true. With exactly one, it is true unless
		 * that option's value equals the default trainer id as text.
		 */
		private Boolean hasNonDefaultRecipient() {
			if(this.recipients.size() < 1) {
				return false;
			} else if(this.recipients.size() > 1) {
				return true;
			} else if(this.recipients.size() > 0 && !this.recipients.get(0).get("value").equals(""+getInteger(R.integer.default_trainer_id))) {
				return true;
			}

			return false;
		}

		/**
		 * Reads integer resources through the application instance rather than the fragment.
		 */
		private int getInteger(int id) {
			return Application.getInstance().getResources().getInteger(id);
		}
	}
}

/*
 * Shows an HTML description passed as an argument inside a scroll view, with the title argument as
 * the screen title. Links in the text go through CustomLinkMovementMethod, and its callbacks show
 * the loading indicator when a link is clicked and hide it when the link is done. Both callbacks
 * post their change to a Handler rather than acting directly.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.utils.CustomLinkMovementMethod;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class PlanDescriptionFragment extends AppFragment implements CustomLinkMovementMethod.OnLinkClickListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = "PlanDescriptionFragment";

	/**
	 * Read only after super.onCreate, once argument loading has been switched on, and copied into
	 * mTitle.
	 */
	@PIArg(argName = "Title")
	private String title;

	@PIArg(argName = "Description")
	private String description;

	@PIView
    private ScrollView rootView;
	
	/**
	 * Created with the fragment, so posted runnables run on the looper of the thread that built
	 * it.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setLoadArgs(true);
		super.onCreate(savedInstanceState);

		mLayout = R.layout.view_empty_template;
		mTitle = title;
	}

	@Override
	public void onResume() {
		super.onResume();
		TagManager.getInstance(getContext()).getDataLayer().pushEvent(
				"screenView", DataLayer.mapOf("screenName", "PlanDescriptionFragment"));
		Crashlytics.log("PlanDescriptionFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Make sure the action bar is visible
		getActivity().getActionBar().show();
		return super.onCreateView(inflater, parent, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Nothing is loaded for this screen, so the indicator starts hidden and appears only when
		// a link is clicked.
		setShowLoad(false);

		TextView tv = new TextView(getMainActivity());
		// The listener is set on a shared instance from getInstance, so the last fragment to
		// register receives the link callbacks.
		CustomLinkMovementMethod cmm = CustomLinkMovementMethod.getInstance();
		cmm.setLinkListener(this);
		tv.setMovementMethod(cmm);
		tv.setText(Html.fromHtml(description));
		// These values are pixels, not density-independent units.
		tv.setPadding(30, 30, 30, 30);
		tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 
			TableRow.LayoutParams.WRAP_CONTENT));
		rootView.addView(tv);
		// Opaque white, with the alpha byte set to FF.
		rootView.setBackgroundColor(0xFFFFFFFF);
	}
	
	@Override
	public void onLinkClick(String url) {
		// Posted instead of called directly, so the indicator changes on the Handler's thread even
		// if the link callback comes from elsewhere.
		mHandler.post(new Runnable() {
			@Override public void run() {
				setShowLoad(true);
			}
		});
	}

	@Override
	public void onLinkDone() {
		mHandler.post(new Runnable() {
			@Override public void run() {
				setShowLoad(false);	
			}
		});
	}
}

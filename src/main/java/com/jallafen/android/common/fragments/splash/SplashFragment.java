/*
 * Shows the first screen with the action bar hidden: a walkthrough image pager with a line page
 * indicator, plus login and signup entries that open LoginSignupFragment in the matching mode.
 * onCreate subscribes to the settings-changed message. onViewCreated and handleMessage both call
 * updateButtons, which shows the signup entry only while registration is allowed. onResume hides
 * the action bar and keyboard again and sets up the pager each time the screen returns.
 */
package com.jallafen.android.common.fragments.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.walkthrough.WalkThroughImageAdapter;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.LinePageIndicator;
import com.jallafen.android.common.views.PagerContainer;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.KeyboardUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

public class SplashFragment extends Fragment implements ViewPager.OnPageChangeListener, Messenger.Observer {

    private static final String TAG = "SplashFragment";

    /**
     * Created on the first onResume and reused on later ones, so the pager keeps the same adapter.
     */
    private WalkThroughImageAdapter mAdapter;

    @PIView
    private ViewPager viewPager;

    @PIView
    private PagerContainer pagerContainer;

    @PIView
    private View signup;

    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public SplashFragment() {
        /* Empty on purpose */
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoginSignupFragment shows the action bar again, so it is hidden here and again in
        // onResume.
        getActivity().getActionBar().hide();

        Messenger.getInstance().register("services::settings::data::changed", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = PowerInflater.inflate(this, getActivity(), R.layout.fragment_splash);

        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden again here because Back from LoginSignupFragment returns to this fragment with
        // the action bar still showing.
        getActivity().getActionBar().hide();
        KeyboardUtils.hideKeyboard(getActivity());

        setupLinePageIndicator((LinePageIndicator)getView().findViewById(R.id.linePageIndicator));

        DataLayer dl = TagManager.getInstance(getContext()).getDataLayer();
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", "SplashFragment"));

        Crashlytics.log(TAG);
    }

    @Override
    public void handleMessage(final String message, final Map<String, ?> data) {
        // The view check is needed because the message can arrive before the view exists or after
        // it is gone, and updateButtons touches the signup view.
        if (message.equals("services::settings::data::changed") && getView() != null) {
            updateButtons();
        }
    }

    private void updateButtons() {
        if (Settings.getInstance().getAllowRegistration()) {
            signup.setVisibility(View.VISIBLE);
        } else {
            signup.setVisibility(View.GONE);
        }
    }

    private void setupLinePageIndicator(LinePageIndicator indicator) {
        if (mAdapter == null) mAdapter = new WalkThroughImageAdapter();
        viewPager.setAdapter(mAdapter);

        // The offscreen limit equals the page count, so every walkthrough page stays built while
        // swiping.
        pagerContainer.getViewPager().setOffscreenPageLimit(mAdapter.getCount());
        viewPager.setPageMargin(15);
        // With clipping off, neighbouring pages can draw outside the pager's bounds inside the
        // container.
        pagerContainer.getViewPager().setClipChildren(false);
        pagerContainer.getViewPager().setClipToPadding(false);

        indicator.setCentered(true);
        // The stroke and line sizes come from DeviceInfo.dip with 3 and 20.
        indicator.setStrokeWidth(DeviceInfo.dip(3, viewPager.getContext()));
        indicator.setLineWidth(DeviceInfo.dip(20, viewPager.getContext()));
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(this);

        // Each resume returns the walkthrough to its first page.
        viewPager.setCurrentItem(0, true);
        viewPager.invalidate();
    }

    /*
     * Events' methods
     */

    @PIMethod
    private void onClickLogin(View view) {
        goToLoginSignup(true);
    }

    @PIMethod
    private void onClickSignup(View view) {
        goToLoginSignup(false);
    }

    /**
     * Passes the mode under the "isLogin" key, which LoginSignupFragment reads in onCreate. The
     * back stack entry lets Back return to this splash screen, and the up arrow is enabled for the
     * same path.
     */
    private void goToLoginSignup(boolean login) {
        LoginSignupFragment fragment = new LoginSignupFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("isLogin", login);
        fragment.setArguments(extras);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.container, fragment, getString(R.string.tag_login_signup)).commit();
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}

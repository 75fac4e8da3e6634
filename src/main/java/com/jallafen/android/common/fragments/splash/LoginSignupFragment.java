/*
 * Runs the login and signup screen in one of two modes chosen by the isLogin argument, and also
 * offers Facebook login and password recovery. onCreate loads the arguments and builds the loading
 * dialogs. onCreateView inflates the login or signup layout. onViewCreated wires up the fields and
 * starts a Facebook login at once if a current access token exists. Email login, signup and
 * Facebook login each send a JSON request through User; on success they open MainActivity and
 * finish the host activity. From onCreate to onDestroy the fragment observes the settings-changed
 * message, so the register entry shows or hides as registration is allowed.
 */
package com.jallafen.android.common.fragments.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.TrialRequest;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.LoadingDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.lorretor.android.dialogs.DialogModule;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.views.EditTextDialogBuilder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * One class serves both modes: isLogin picks the title, the loading message, the layout and which
 * branch onClickLoginsignup takes.
 */
public class LoginSignupFragment extends Fragment implements Messenger.Observer {

    private static final String TAG = "LoginSignupFragment";
    /**
     * Created in setupFbLogin and fed by onActivityResult, so the Facebook callback registered
     * there receives the login outcome.
     */
    CallbackManager mCallbackManager;

    // This will be set by the Bundle
    @SuppressWarnings("FieldCanBeLocal")
    @PIArg
    private boolean     isLogin         = true;

    @PIView
    private EditText    email;

    @PIView
    private EditText    password;

    @PIView
    private EditText    passwordConfirm;

    @PIView
    private EditText    nickname;

    @PIView
    private TextView    signupTextView;

    @PIView
    private Button      loginsignup;

    @PIView
    private View        fbLogin;

    @PIView
    private View        orContainer;

    @PIView
    private View        registerButtonView;

    /**
     * Shared by email login, signup and Facebook login; its message is fixed in onCreate from
     * isLogin.
     */
    private LoadingDialog mLoginSignupDialog;
    /**
     * Used only by the forgot-password flow.
     */
    private LoadingDialog recoverDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any read of isLogin, because the title, dialog text and layout choice
        // below all depend on it.
        PowerInflater.loadBundle(this, getArguments());

        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        getActivity().getActionBar().setTitle(isLogin ? getString(R.string.login_title) : getString(
                R.string.signup_title));

        // Registered this early, a settings change can arrive before the views exist, which is why
        // updateRegistrationUi checks for a null view.
        Messenger.getInstance().register("services::settings::data::changed", this);

        // The message follows the mode, for example "logging in" when isLogin is true and "signing
        // up" otherwise.
        mLoginSignupDialog = new LoadingDialog(getActivity()).setMessage(isLogin ? getString(R.string.logging_in) :
                                                                                 getString(R.string.signing_up))
                                                             .setFinalMessage(
                                                                     getString(R.string.login_success_message));

        recoverDialog = new LoadingDialog(getActivity()).setMessage(getString(R.string.recovering))
                                                        .setFinalMessage(getString(R.string.recovery_email_sent_message));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard so it does not stay open after this screen leaves the
        // foreground.
        dismissKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports a screenView event to the Tag Manager data layer each time the screen comes
        // back, and leaves a Crashlytics breadcrumb.
        DataLayer dl = TagManager.getInstance(getContext()).getDataLayer();
        dl.pushEvent("screenView", DataLayer.mapOf("screenName", "LoginSignupFragment"));
        Crashlytics.log(TAG);
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate, so Messenger stops calling a destroyed
        // fragment.
        Messenger.getInstance().unregister("services::settings::data::changed", this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK learns the result of its login activity only through this forward;
        // setFragment in setupFbLogin routes that result to this fragment.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The splash screen hides the action bar, so it is shown again whenever this view is
        // built.
        getActivity().getActionBar().show();
        View v = PowerInflater.inflate(this,
                                       getActivity(),
                                       isLogin ? R.layout.fragment_login : R.layout.fragment_signup);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean fb = isLogin;
        fb = false;
        orContainer.setVisibility(fb ? View.VISIBLE : View.GONE);
        fbLogin.setVisibility(fb ? View.VISIBLE : View.GONE);

        // If this is signup, set the signup text
        if (!isLogin) {
            // The signup text holds the placeholder PRODUCT_DISPLAY_NAME, which is swapped for the
            // long app name before display.
            String signUpText = getResources().getString(R.string.wt_signup_text);
            signUpText = signUpText.replace("PRODUCT_DISPLAY_NAME",
                                            getResources().getString(R.string.app_name_long));
            signupTextView.setText(signUpText);
        }

        // When a user is already cached, only the email is prefilled; the password is always typed
        // again.
        if (UserInfoCache.isLoggedIn()) {
            UserInfoObject uio = UserInfoCache.getSharedInstance().getData();
            email.setText(uio.getEmail());
        }

        // A Facebook token left from an earlier session logs in without any input; startLogin
        // needs this token to be non-null.
        if (AccessToken.getCurrentAccessToken() != null) {
            startLogin();
        }

        // Pressing Done on the keyboard in the password field runs the same handler as the
        // login/signup button, so the validation and requests below stay in one place.
        this.password.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClickLoginsignup(loginsignup);
                    return true;
                }
                return false;
            }
        });

        // Called here because registerButtonView only exists once the view is created.
        updateRegistrationUi();
    }

    @PIMethod(id = R.id.fbLogin)
    private void setupFbLogin(final LoginButton loginButton) {
        // Email permission is requested because onSuccess refuses to continue without it.
        loginButton.setReadPermissions("email");

        // If using in a fragment
        loginButton.setFragment(this);

        // Callback registration
        mCallbackManager = CallbackManager.Factory.create();

        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Continues only when the granted permissions include email; if the user declined
                // it, a dialog offers to ask again or to log out.
                if (loginResult.getAccessToken().getPermissions().contains("email")) {
                    startLogin();
                } else {
                    final String alert_email_not_found = getString(R.string.alert_facebook_missing_email);
                    final String alert_title = getString(R.string.login_title);
                    new AlertDialog.Builder(getActivity()).setTitle(alert_title)
                                                          .setMessage(alert_email_not_found)
                                                          .setPositiveButton(R.string.alert_authorize,
                                                                             new DialogInterface.OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick(final DialogInterface dialog,
                                                                                                     final int which) {
                                                                                     List<String> permissionNeeds = Arrays.asList(
                                                                                             "email");
                                                                                     // Asks Facebook again for just the email permission;
                                                                                     // its result comes back through the same callback,
                                                                                     // so onSuccess runs again.
                                                                                     LoginManager.getInstance()
                                                                                                 .logInWithReadPermissions(
                                                                                                         loginButton.getFragment(),
                                                                                                         permissionNeeds);
                                                                                 }
                                                                             })
                                                          .setNegativeButton(R.string.alert_cancel,
                                                                             new DialogInterface.OnClickListener() {
                                                                                 @Override
                                                                                 public void onClick(final DialogInterface dialog,
                                                                                                     final int which) {
                                                                                     // Logging out here clears the current token, so
                                                                                     // onViewCreated will not start an automatic login
                                                                                     // with a token that lacks email.
                                                                                     LoginManager.getInstance()
                                                                                                 .logOut();
                                                                                 }
                                                                             })
                                                          .show();
                }
            }

            @Override
            public void onCancel() {
                // Clears any current token after a cancel, for the same reason as in the negative
                // button.
                LoginManager.getInstance().logOut();
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
    }

    /*
         * Events' methods
         */

    @PIMethod(id = R.id.loginsignup)
    private void onClickLoginsignup(Button v) {
        boolean error = false;
        String errorString = "";

        // The dialog gets a timeout of 10000 in the units LoadingDialog uses.
        mLoginSignupDialog.setTimeOut(10000);
        mLoginSignupDialog.show();

        String emailStr = email.getText().toString();
        final String passwordStr = password.getText().toString();

        if (this.isLogin) {
            // In login mode both fields go through one StringUtils check, and a failure shows an
            // error dialog without sending any request.
            if (StringUtils.stringNullOrEmpty(emailStr, passwordStr)) {
                mLoginSignupDialog.dismissSuper();
                errorString = getString(R.string.alert_login_empty_field);
                error = true;
                DialogModule.makeDialog(v.getContext(),
                                        errorString,
                                        getString(R.string.login_title),
                                        getString(R.string.close),
                                        null);
            } else {
                // Sends a flat body with email and password. On success the loading dialog closes
                // and MainActivity opens; on failure the dialog shows an error and a toast shows
                // the failure message.
                JSONObject params = new JSONObject();
                params.put("email", emailStr);
                params.put("password", passwordStr);
                User.login(params).done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        mLoginSignupDialog.dismiss();
                        startMainActivity();
                    }
                }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            mLoginSignupDialog.showError("Login Failed");
                            Toast.makeText(getActivity(),
                                           result.getMessage(),
                                           Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        } else {
            String nicknameStr = nickname.getText().toString();
            String passwordConfirmStr = passwordConfirm.getText().toString();
            // Checks run in a fixed order and only the first failure is reported. For example,
            // with nickname "ann", an empty email and mismatched passwords, the user sees only the
            // no-email alert.
            if (StringUtils.stringNullOrEmpty(nicknameStr)) {
                errorString = getString(R.string.alert_no_nickname);
                error = true;
            } else if (StringUtils.stringNullOrEmpty(emailStr)) {
                errorString = getString(R.string.alert_no_email);
                error = true;
            } else if (StringUtils.stringNullOrEmpty(passwordStr)) {
                errorString = getString(R.string.alert_no_password);
                error = true;
            } else if (StringUtils.stringNullOrEmpty(passwordConfirmStr)) {
                errorString = getString(R.string.alert_no_confirm);
                error = true;
            } else if (!passwordStr.equals(passwordConfirmStr)) {
                errorString = getString(R.string.alert_error_password_match);
                error = true;
            } else {
                // The register body nests the fields under "user", as in
                // {"user":{"email":…,"password":…,"nickname":…}}, unlike the flat login body.
                JSONObject params = new JSONObject();
                params.put("email", emailStr);
                params.put("password", passwordStr);
                params.put("nickname", nicknameStr);


                JSONObject params2 = new JSONObject();
                params2.put("user", params);
                User.register(params2).done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(final Object result) {
                        // After registration the user is put on a trial. MainActivity opens once
                        // the trial request answers, whatever Boolean it returns.
                        TrialRequest.startUserOnTrial(new ObjectReceiver<Boolean>() {
                            @Override
                            public void onObjectReceived(final Boolean obj) {
                                mLoginSignupDialog.dismiss();
                                startMainActivity();
                            }
                        });
                    }
                }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            mLoginSignupDialog.showError("Registration Failed");
                            Toast.makeText(getActivity(),
                                           result.getMessage(),
                                           Toast.LENGTH_SHORT)
                                 .show();
                        }
                    });
            }
            // Only the signup checks above set error; this single block closes the loading dialog
            // and shows the chosen message under the signup title.
            if (error) {
                mLoginSignupDialog.dismissSuper();
                DialogModule.makeDialog(v.getContext(),
                                        errorString,
                                        getString(R.string.signup_title),
                                        getString(R.string.close),
                                        null);
            }
        }
    }

    /**
     * Asks for an email address in a dialog; the address is checked against Android's email
     * pattern before any request is sent.
     */
    @PIMethod(id = R.id.forgot_password)
    private void onClickForgotPassword() {
        EditTextDialogBuilder editTextDialogBuilder = new EditTextDialogBuilder(getActivity(),
                                                                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                                                                                null);
        editTextDialogBuilder.setTitle(getString(R.string.alert_enter_email_address));
        editTextDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        editTextDialogBuilder.setPositiveButton(getString(R.string.date_time_done), null);
        editTextDialogBuilder.setValidityChecker(new EditTextDialogBuilder.ValidityChecker() {
            @Override
            public boolean isValid(String input) {
                return Patterns.EMAIL_ADDRESS.matcher(input).matches();
            }
        }).setInputCheckListener(new EditTextDialogBuilder.InputCheckListener() {
            @Override
            public void onFailure(String input) {
                Toast.makeText(getActivity(),
                               getString(R.string.alert_invalid_email),
                               Toast.LENGTH_SHORT)
                     .show();
            }

            @Override
            public void onSuccess(String input) {
                // Sends {"email": input} through User.recover. The recovery dialog closes on
                // success, or shows an error plus a toast of the failure message.
                recoverDialog.show();
                JSONObject params = new JSONObject();
                params.put("email", input);
                User.recover(params).done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        recoverDialog.dismiss();
                    }
                }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            recoverDialog.showError("Recovery Failed");
                            Toast.makeText(getActivity(),
                                           result.getMessage(),
                                           Toast.LENGTH_SHORT)
                                 .show();
                        }
                    });
            }
        });

        editTextDialogBuilder.show();
    }

    @PIMethod(id = R.id.fragment_signup_texbutton)
    private void onClickRegisterButtonView() {
        // Opens a new instance of this fragment in signup mode by passing isLogin false, the
        // argument that onCreate reads through loadBundle.
        LoginSignupFragment fragment = new LoginSignupFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("isLogin", false);
        fragment.setArguments(extras);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added to the back stack, so Back returns to this login screen.
        transaction.addToBackStack(null);
        transaction.replace(R.id.container,
                            fragment,
                            getString(R.string.tag_login_signup)).commit();
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void handleMessage(String message, Map<String, ?> data) {
        // Only the settings-changed message is handled; any other message is ignored.
        if (message.equals("services::settings::data::changed")) {
            updateRegistrationUi();
        }
    }

    private void updateRegistrationUi() {
        // Returns early when the view has not been inflated yet, since this can be called from
        // handleMessage after onCreate and before onCreateView.
        if (registerButtonView == null) {
            return;
        }

        if (Settings.getInstance().getAllowRegistration()) {
            registerButtonView.setVisibility(View.VISIBLE);
        } else {
            registerButtonView.setVisibility(View.GONE);
        }
    }

    /**
     * Logs in with the current Facebook token as {"fb_auth_token": token}; callers reach it only
     * when that token is non-null. On success it opens MainActivity like the email flow.
     */
    private void startLogin() {
        JSONObject params = new JSONObject();
        params.put("fb_auth_token", AccessToken.getCurrentAccessToken().getToken());

        mLoginSignupDialog.show();
        User.login(params).done(new DoneCallback<Object>() {
            @Override
            public void onDone(Object result) {
                mLoginSignupDialog.dismiss();
                startMainActivity();
            }
        }).fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        mLoginSignupDialog.showError("Login Failed");
                    }
                })
                .always(new AlwaysCallback<Object, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, Object resolved, Throwable rejected) {

                    }
                });
    }

    /* private method to open MainActivity */
    private void startMainActivity() {
        Activity activity = getActivity();
        // Promise callbacks can arrive after the fragment has detached, when getActivity returns
        // null; no navigation happens then.
        if (activity != null) {
            startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        }
    }

    protected void dismissKeyboard() {
        // Any failure here, such as getView returning null once the view is gone, is caught and
        // ignored, so hiding the keyboard never interrupts onPause.
        try {
            View view = getView().getRootView();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Throwable t) {

        }
    }
}

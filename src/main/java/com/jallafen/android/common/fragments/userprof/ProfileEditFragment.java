/*
 * Lets the user edit a profile held in mUser: first, last and nick names, gender, birthdate, zip
 * code, an about text capped at 85 characters, and a photo from the camera or the gallery. Each
 * setup method fills its view from mUser and attaches listeners that write edits back into mUser
 * and raise isChanged; a new photo is copied into the cache directory and raises isPictureChanged
 * instead. Done, or a yes to the unsaved-changes prompt on back, sends mUser through UserRequest,
 * refreshes the user data and leaves the screen. Edit state is saved and restored through Bundler,
 * after which the setup methods run again.
 */
package com.jallafen.android.common.fragments.userprof;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.TakePhotoActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.utils.CameraUtils;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.RoundedTransformation;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.jallafen.android.common.views.LoadingDialog;
import com.lorretor.android.camera.CameraActivity;
import com.lorretor.android.device.DeviceInfo;
import com.lorretor.android.powerinflater.bundle.Bundler;
import com.lorretor.android.powerinflater.bundle.PISave;
import com.lorretor.android.powerinflater.menuitem.PIMenuMethod;
import com.lorretor.android.powerinflater.menuitem.PowerMenu;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.util.FZLog;
import com.lorretor.android.util.StringUtils;
import com.lorretor.android.widget.PressStateRelativeLayout;
import com.lorretor.android.widget.StateImageView;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProfileEditFragment extends AppFragment {
	private final static String TAG = "ProfileEditFragment";
	
	/**
	 * Request code for the gallery pick; the camera pick uses the code 666 in
	 * onMenuItemClickTakePhoto and onActivityResult.
	 */
	public final int SELECT_PICTURE = 75;
	public final int CAMERA_REQUEST = 76;

	@PIView
	private StateImageView userImage;
	
	@PIView
	private TextView charactersLeft;

	@PISave
	private UserInfoObject mUser;
	/**
	 * Path of the copied photo in the cache directory; it is sent with the save only while
	 * isPictureChanged is set.
	 */
	private String mImagePath;
	
	/**
	 * Last item chosen in the gender spinner; it is copied into mUser only when Done is pressed.
	 */
	private String mGender;
	@PIView
	private EditText nickName;

	/**
	 * Raised by every edit listener; cleared only after a successful save or when the user
	 * declines to save on back.
	 */
	@PISave
	volatile private boolean isChanged = false;
	@PISave private volatile boolean isPictureChanged = false;
	
	/**
	 * Stops repeated taps from stacking birthdate pickers; it is set after show and cleared by the
	 * dismiss listener.
	 */
	private boolean isBirthdayDialogShowing = false;


	/**
	 * Static, so one rounded transformation serves every instance; it is built from the
	 * application instance, which exists before any fragment is attached.
	 */
	private static RoundedTransformation mTransformation = new RoundedTransformation (DeviceInfo.dip(5, Application.getInstance()), 0);

	private LoadingDialog mDialog;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		mLayout = R.layout.fragment_profile_edit;

		mTitle = UserInfoCache.getSharedInstance ().getData().getNickname();
		// An mUser that is already set is kept; otherwise the cached user data is used.
		if (mUser == null) mUser = UserInfoCache.getSharedInstance ().getData();


		// One loading dialog is reused for every save, with AppRequest.LONG_TIMEOUT as its
		// timeout.
		mDialog = new LoadingDialog (getMainActivity ())
				.setMessage (getString (R.string.alert_updating_user_profile))
				.setFinalMessage (getString (R.string.alert_user_profile_updated))
				.setTimeOut (AppRequest.LONG_TIMEOUT);

	}
	
	@Override
	public void actionBarForFragment (boolean rootFragment) {
		super.actionBarForFragment (rootFragment);

		if (!rootFragment) showBackCaret ();
	}

	@Override
	public void onCreateOptionsMenu (final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu (menu, inflater);
		// The Done item is offered only while the drawer is closed.
		if (!getMainActivity ().isDrawerOpen()) {
			menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			PowerMenu.setOnMenuItemClicks(this, getMainActivity (), menu);
		}
	}

	@Override
	public void onResume () {
		super.onResume ();

		showBackCaret ();

		TagManager tagManager = TagManager.getInstance(getContext());
		DataLayer dataLayer = tagManager.getDataLayer();
		dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", "ProfileEditFragment"));
		Crashlytics.log("ProfileEditFragment");
	}

	@Override
	public void onSaveInstanceState (Bundle bundle) {
		// Bundler's bundle for this fragment is merged into the saved state before super writes
		// its own.
		bundle.putAll (Bundler.createBundle (this));

		super.onSaveInstanceState (bundle);
	}

	@Override
	public void onViewStateRestored (Bundle savedInstanceState) {
		super.onViewStateRestored (savedInstanceState);

		// Restores the Bundler state, then reruns the PowerInflater setup methods so the views
		// show the restored mUser.
		Bundler.loadBundle (this, savedInstanceState);

		PowerInflater.invokeSetupMethods (this, getActivity (), getView ());
	}

	// section for setup methods for elements created via PowerInflater
	@PIMethod
	private void setupUserImage (StateImageView userImage) {
		// Falls back to the large default drawable when no profile image is set.
		if (StringUtils.stringNotNullOrEmpty (mUser.getProfile_image() )) {
			userImage.setImage (mUser.getProfile_image());
		} else {
			userImage.setImage(R.drawable.default_image_lg);
		}

		userImage
			.transform(mTransformation)
			.setPlaceHolder(R.drawable.default_image_lg)
			.resize ((int) Application.getDimension(R.dimen.edit_profile_image_width), (int) Application.getDimension(R.dimen.edit_profile_image_height)).load();
	}

	@PIMethod
	private void setupFirstName (EditText firstName) {
		firstName.setText(mUser.getFirst_name());

		firstName.addTextChangedListener (new SimpleTextWatcher () {
			@Override
			public void onTextChanged (String text) {
				// Only non-empty text that differs from the stored value is copied. Clearing the
				// field leaves the old name in mUser and isChanged untouched: editing "Ann" to ""
				// changes nothing, and then to "Anna" stores "Anna".
				if (!text.equals (mUser.getFirst_name()) && StringUtils.stringNotNullOrEmpty (text)) {
					mUser.setFirstName (text);
					isChanged = true;
				}
			}
		});
	}

	@PIMethod
	private void setupLastName (EditText lastName) {
		lastName.setText(mUser.getLast_name());

		lastName.addTextChangedListener (new SimpleTextWatcher () {
			@Override
			public void onTextChanged (String text) {
				if (!text.equals (mUser.getLast_name()) && StringUtils.stringNotNullOrEmpty (text)) {
					mUser.setLastName (text);
					isChanged = true;
				}
			}
		});
	}

	@PIMethod
	private void setupNickName (EditText nickName) {
		nickName.setText(mUser.getNickname());

		nickName.addTextChangedListener (new SimpleTextWatcher () {
			@Override
			public void onTextChanged (String text) {
				if (!text.equals (mUser.getNickname()) && StringUtils.stringNotNullOrEmpty (text)) {
					mUser.setNickName (text);
					isChanged = true;
				}
			}
		});
	}

	@PIMethod (id = R.id.gender_selector)
	private void setupGenderSelector (Spinner spGender) {

		if (StringUtils.stringNotNullOrEmpty (mUser.getGender())) {
			// Spinner index 0 means no gender, 1 is "Male", and any other non-empty value selects
			// 2.
			spGender.setSelection ((mUser.getGender().equals ("Male") ? 1 : 2) );
		} else {
			spGender.setSelection (0);
		}
	}
	
	@PIMethod(id = R.id.btn_birthday)
	private void setupBirthdate (final Button birthDate) {
		// The birthdate is kept in seconds, and 0 means it was never set, so the button shows the
		// prompt instead.
		if (mUser.getBirthdate () != 0) {
			birthDate.setText (DateUtils.getBirthday(mUser.getBirthdate ()));
		} else {
			birthDate.setText (R.string.select_birthdate);
		}
	}

	@PIMethod (id = R.id.text_zip)
	private void setupZipcode (EditText zipcode) {
		// The zip code follows the same rule as the names: empty text is never stored.
		if (StringUtils.stringNotNullOrEmpty (mUser.getZip_code ())) zipcode.setText (mUser.getZip_code ());

		zipcode.addTextChangedListener (new SimpleTextWatcher() {
			@Override
			public void onTextChanged(String text) {
				if (!text.equals(mUser.getZip_code()) && StringUtils.stringNotNullOrEmpty (text)) {
					mUser.setZipcode(text);

					isChanged = true;
				}
			}
		});
		
	}
	
	@PIMethod
	private void setupAboutMe (EditText aboutMe) {
		// stringSanitize cleans the stored about text before it is shown.
		aboutMe.setText (StringUtils.stringSanitize (mUser.getAboutMe()));
		
		aboutMe.addTextChangedListener (new SimpleTextWatcher() {
			@Override
			public void onTextChanged (String text) {

				// Unlike the names, empty about text is stored, so the field can be cleared; the
				// literal text "null" is rejected.
				if (text != null && !text.equals ("null") && !text.equals (mUser.getAboutMe())) {
					mUser.setAboutMe(text);
					isChanged = true;
				}
			}
		});

		// Remaining-character counter
		aboutMe.addTextChangedListener (new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The count is 85 minus the current length, e.g. 20 characters show
					// "Characters Left: 65".
					charactersLeft.setText("Characters Left: " + String.valueOf(85 - s.length()));
			}

			@Override
			public void afterTextChanged (Editable s) {
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {
			}
		});
		
		// The 85-character limit matches the counter above and applies to text entered after this
		// call.
		aboutMe.setFilters (new InputFilter[] { new InputFilter.LengthFilter (85) });
	}

	/**
	 * The chosen gender is applied first, with the spinner's prompt text stored as an empty
	 * gender. The nickname check then reads the EditText, not mUser. A save is sent only when
	 * logged in with a network and something changed; otherwise Done does nothing visible.
	 */
	@PIMenuMethod
	private void onMenuItemClickDone () {
		//Check nullability of gender
		if ((!StringUtils.stringNullOrEmpty(mGender)) && (!mGender.equals(getString(R.string.select_a_gender)))) {
			mUser.setGender(mGender);
		} else {
			mUser.setGender("");
		}

		//Nickname must not be empty
		if(StringUtils.stringNullOrEmpty(nickName.getText().toString())) {
			Toast.makeText(getMainActivity(), getString(R.string.alert_no_nickname), Toast.LENGTH_LONG).show();
			return;
		}

		if (canPerformActionWithLoggedInAndNetwork () && (isChanged || isPictureChanged)) {

			mDialog.show();

			RequestReceiver<JSONObject, String> receiver = new RequestReceiver<JSONObject, String>() {
				@Override
				public void onErrorReceived (String error) {

					// The error path closes the loading dialog with dismissSuper, while the
					// success path uses dismiss.
					mDialog.dismissSuper ();

					// The error dialog is skipped if the fragment no longer has its activity.
					if (getMainActivity () != null) getMainActivity().getDialogModule().makeDialog (error, getString (R.string.alert_generic_error_title), null);
				}

				@Override
				public void onObjectReceived (JSONObject response) {

					if (UserResponseHelper.isSuccess (response)) {

						// After a successful save the user data is fetched again; only then is the
						// dialog closed, isChanged cleared and the screen left.
						UserRequest.getUserData (new Runnable () {
							@Override
							public void run() {
								mDialog.dismiss ();

								isChanged = false;

								if (getMainActivity () != null) getMainActivity ().onBackPressed ();
							}
						});

					} else {
						// A response that arrives but isn't a success is routed through
						// onErrorReceived with the helper's edit-profile message.
						onErrorReceived (UserResponseHelper.getEditProfileErrorMessage (response));
					}
				}
			};

			// With a new photo, the upload request also carries mImagePath.
			if (!isPictureChanged) {
				UserRequest.saveUserData (mUser, receiver);
			} else {
				UserRequest.saveUserDataWithProfileData (mUser, mImagePath, receiver);
			}
		}
	}

	@PIMethod (id = R.id.gender_selector)
	private void onItemSelectedGenderSelector (AdapterView<?> parent, int position) {
		// Position -1 is ignored. mGender always takes the picked item, but isChanged is raised
		// only when it differs, ignoring case, from the stored gender and is non-empty.
		if (position != -1) {
			String gender = (String) parent.getAdapter().getItem(position);

			if (!gender.equalsIgnoreCase (mUser.getGender ()) && StringUtils.stringNotNullOrEmpty (gender)) {
				isChanged = true;
			}

			mGender = gender;
		}
	}

	@PIMethod (id = R.id.btn_birthday)
	private void onClickBirthdate (final Button birthDate) {
		if (!isBirthdayDialogShowing) {

			// The stored seconds are turned into milliseconds for Joda; an unset birthdate of 0
			// opens the picker on 1 January 1970 UTC.
			Calendar cal = new DateTime (mUser.getBirthdate() * 1000L, DateTimeZone.UTC).toCalendar (Locale.getDefault());

			DatePickerDialog d = new DatePickerDialog (getMainActivity (), new DatePickerDialog.OnDateSetListener () {
				@Override
				public void onDateSet (DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					// The calendar still holds the current time of day, which withMillisOfDay(0)
					// then resets to midnight.
					Calendar c = GregorianCalendar.getInstance();
					c.set (Calendar.YEAR, year);
					c.set (Calendar.MONTH, monthOfYear);
					c.set (Calendar.DAY_OF_MONTH, dayOfMonth);

					DateTime dt = new DateTime (c).withMillisOfDay (0);

					// Reject dates later than the minimum-age date
					if (dt.getMillis() > DateUtils.getAgeMinimumDate()) {
						Toast.makeText(getMainActivity(), getString(R.string.error_age_invalid), Toast.LENGTH_SHORT).show();
						return;
					}

					// The date is converted to UTC and stored as whole seconds, e.g. 86,400,000 ms
					// becomes 86400.
					DateTime dutc = DateUtils.toUTC (dt).toDateTime ();

					long birth = dutc.toDateTime ().getMillis () / 1000L;

					mUser.setBirthdate (birth);

					birthDate.setText (DateUtils.getBirthday(birth));

					isChanged = true;
				}
			}, cal.get (Calendar.YEAR), cal.get (Calendar.MONTH), cal.get (Calendar.DAY_OF_MONTH));
			d.getDatePicker().setMaxDate (DateUtils.getAgeMinimumDate ());
			d.setTitle (getString (R.string.select_birthdate));

			// Clearing the flag here lets the next tap open a picker again, however the dialog is
			// closed.
			d.setOnDismissListener (new DialogInterface.OnDismissListener () {
				@Override
				public void onDismiss (DialogInterface dialog) {
					isBirthdayDialogShowing = false;
				}
			});

			d.getDatePicker ().setMaxDate (System.currentTimeMillis ());

			d.show ();

			isBirthdayDialogShowing = true;
		}
	}

	@PIMethod (id = R.id.profile_image_container)
	private void onClickProfileImageContainer (PressStateRelativeLayout profileImage) {
		// Registering only around showContextMenu opens the menu on a plain click and leaves no
		// long-press menu on the view afterwards.
		registerForContextMenu (profileImage);
		profileImage.showContextMenu ();
		unregisterForContextMenu (profileImage);
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu (menu, view, info);

		menu.add (0, R.id.takePhoto, 0, getString (R.string.take_photo)).setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add (0, R.id.choosePhoto, 0, getString (R.string.choose_photo)).setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

		PowerMenu.setOnMenuItemClicks (this, getMainActivity (), menu);
	}

	@PIMenuMethod
	private void onMenuItemClickTakePhoto () {
		Intent intent = TakePhotoActivity.getCameraIntent(getMainActivity());
		// The camera result is matched in onActivityResult by this same code, 666.
		startActivityForResult(intent, 666);
	}

	@PIMenuMethod
	private void onMenuItemClickChoosePhoto () {
		Intent intent = new Intent (Intent.ACTION_PICK);
		intent.setType ("image/*");
		startActivityForResult (intent, SELECT_PICTURE);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		try {
			Uri selectedImageUri = null;
			// A camera request reads the photo from TakePhotoCache, and only if a bitmap is cached.
			// Any other result that is not OK is ignored.
			if (requestCode == 666) {
				if (TakePhotoCache.getSharedInstance().getBitMap() != null) {
					TakePhotoCache tpc = TakePhotoCache.getSharedInstance();
					selectedImageUri = Uri.fromFile(new File (tpc.getPhotoPath()));
				}
			} else if (resultCode == getMainActivity().RESULT_OK) {
				selectedImageUri = data.getData();
			}
			
			if (selectedImageUri != null) {
				// Every chosen photo overwrites the same profile.png in the cache directory.
				String path = getActivity().getCacheDir().toString() + "/profile.png";

				// Copy photo to temp location
				InputStream in = getActivity().getContentResolver().openInputStream(selectedImageUri);
				FileOutputStream out = new FileOutputStream (path);

				// copyFile leaves both streams open, so they are closed here.
				copyFile(in, out);
				in.close ();
				out.close ();

				if(path != null) {
					setImage(path);

					mImagePath = path;

					isPictureChanged = true;
				}
			}

		} catch (Throwable t) {
			// Any failure is only logged by its message, leaving the previous photo and flags as
			// they were.
			FZLog.d(TAG, t.getMessage());
		}
		// super runs for every result, whether or not a photo was taken.
		super.onActivityResult (requestCode, resultCode, data);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; a zero-length input writes nothing.
	 */
	private void copyFile (InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;

		while (true) {
			read = in.read(buffer);
			if (read == -1) break;
			out.write(buffer, 0, read);
		}
	}

	protected void setImage (String filePath) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass reads only the image bounds without decoding pixels, so the sample size
        // can be chosen before a full decode.
        bmOptions.inJustDecodeBounds = true;

        try {
        	FileInputStream fis = new FileInputStream (filePath);
            BitmapFactory.decodeStream (fis, null, bmOptions);
            fis.close ();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // CameraUtils picks a subsampling factor from those bounds aimed at about 200 by 200
            // pixels.
            options.inSampleSize = CameraUtils.calculateInSampleSize (bmOptions, 200, 200);
            
            Bitmap bm = null;
	        // A new stream is opened because the bounds pass has already consumed the first one.
	        FileInputStream fs = new FileInputStream (filePath);
	        bm = BitmapFactory.decodeStream (fs, null, options);
	        int degree = CameraActivity.getExifOrientation (filePath);
	        
	        // A positive EXIF angle rotates the decoded bitmap so the photo shows upright;
	        // filtering is on for smoother edges.
	        if (degree > 0) {
	        	
	        	int w = bm.getWidth ();
	        	int h = bm.getHeight ();
	        	
	        	Matrix matrix = new Matrix ();
	        	matrix.postRotate (degree);
	        	
	        	Bitmap sizedBM = Bitmap.createBitmap (bm, 0, 0, w, h, matrix, true);
	        	bm = sizedBM;
	        }

	        fs.close ();
            
	        // The decoded bitmap is shown with the shared rounded transformation at the workout
	        // summary image size.
	        userImage
	        	.transform(mTransformation)
	        	.resize ((int) getResources().getDimension(R.dimen.workout_summary_image_width), (int) getResources().getDimension(R.dimen.workout_summary_image_height))
	        	.setImageDrawable (new BitmapDrawable (getResources(), bm));
	        
        } catch (IOException e) {

        }
    }

	@Override
	public boolean onBackPressed () {
		// Unsaved field edits turn back into a yes/no prompt: yes runs the Done flow, while no
		// clears isChanged and passes back to the activity, so a back press that reaches this
		// fragment again goes to super instead of asking again.
		if (isChanged) {
			if (getMainActivity () != null) {
				getMainActivity ()
						.getDialogModule ()
						.makeQuestion (getString (R.string.alert_unfinished_changes), getString (R.string.yes), getString (R.string.no), new DialogInterface.OnClickListener () {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									onMenuItemClickDone ();
								} else {
									isChanged = false;
									getMainActivity ().onBackPressed ();
								}
							}
						});
			}
		} else {
			return super.onBackPressed ();
		}
		// Returns true, so the back press is consumed while the prompt is shown or when no
		// activity is attached.
		return true;
	}
}

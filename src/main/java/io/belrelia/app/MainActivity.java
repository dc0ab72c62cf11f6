/*
 * Turns lights reported by a tracking camera into on-screen content. onCreate builds the setting,
 * login, sign-up, release-note and bookmark sheets, loads the bookmarks stored in Realm, starts a
 * background Parse query for the LightBeacon rows and registers this activity for the camera
 * callbacks. When didTrackLight reports an identifier that matches a loaded beacon, the progress
 * ring fills and showLightContent opens a sheet with a preview image and link buttons, or it opens
 * "Web" links directly. Public beacons are saved as Realm bookmarks, which can be reopened offline
 * through showLightContentWithLocalData or cleared. The scannedLight field, the ring and the
 * rebuilt lightContent sheet are state that the callbacks share, and showing content or following
 * a link saves a Log object to Parse.
 */
package io.belrelia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.white.progressview.CircleProgressView;

import io.belrelia.R;
import io.belrelia.realm.BookmarkListAdapter;
import io.belrelia.realm.LocalBeacon;
import io.belrelia.realm.LocalContent;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import belrelia.io.liphysdk.LightFlyCamera;

/**
 * Receives two callbacks from the camera object made in onCreate: didTrackLight gets identifiers
 * of tracked lights, and updateProgress drives the circular ring. All UI work runs on the main
 * thread, because didTrackLight switches to it before touching any field.
 */
public class MainActivity extends AppCompatActivity implements LightFlyCamera.OnLightTrackedCallback, LightFlyCamera.OnStepCallBack {

    //button
    Button btn_setting;
    Button btn_login_belrelia;
    ImageButton btn_powerScan;
    Button btn_close_bookmark;
    Button btn_close_release;
    Button btn_go_releaseNote;
    Button btn_clear_bookmark;

    // realm
    Realm realm;

    /**
     * Set by showLightContent from the beacon's "privateContents" list and overwritten on every
     * show; addBookmarks receives it from there.
     */
    List<ParseObject> privateContents;
    /**
     * Realm results sorted by dateTime, newest first, and replaced by each
     * reloadLocalBookmarkListData call. The bookmark list adapter and the clear-all action both
     * read whichever results object is current.
     */
    RealmResults<LocalBeacon> localBeacons;
    ListView bookmarkListView;

    Switch showImgSwitch;
    /**
     * Preference key for the preview-image switch; both readers use true as the default, so images
     * show until the switch is turned off.
     */
    String showImageKey = "com.example.app.showPreviewImg";

    /**
     * Private preferences file, assigned in onCreate before initSettingDialog reads the switch
     * state from it.
     */
    SharedPreferences sharePrefs;

    //Attribute
    String scanMode;

    // Light Content Dialog
    Button closeLightContentBtn;
    /**
     * Null until the first content is shown, then replaced by initLightContentDialog on every
     * show; the checks in updateProgress and didTrackLight test for null first.
     */
    DialogPlus lightContent;
    /**
     * Holds the Handler from the latest updateProgress call so that showLightContent can cancel
     * the pending 3-second ring reset.
     */
    Handler timerHandler;

    Vibrator vibrator;

    // Setting View Dialog
    DialogPlus settingDialog;
    DialogPlus loginDialog;
    DialogPlus releaseNoteDialog;
    DialogPlus bookmarkDialog;
    DialogPlus signUpDialog;

    Button signUpBtn;
    Button btn_to_signup;
    Button btn_close_setting;
    EditText usernameInput;
    EditText passwordInput;
    EditText signup_usernameInput;
    EditText signup_passwordInput;
    EditText signup_confirmPasswordInput;
    EditText signup_emailInput;
    EditText emailInput;
    Button loginBtn;
    ImageView loginCancel;
    ImageView signUpCancel;
    ImageView previewImage;
    ProgressBar loadingImg;

    //Scanning Image
    ImageView scanningLine;

    // Light Fly SDK
    private LightFlyCamera lightFlyManager;
    CircleProgressView circleProgressView;

    /**
     * Stays null until the background query in onCreate succeeds, and stays null if it fails;
     * didTrackLight ignores every light while it is null.
     */
    List<ParseObject> lightBeacons;
    ParseObject lightBeacon;

    /**
     * Identifier of the last light handled, where "" means none. It is cleared when the content
     * sheet is dismissed and in onResume, so the same light can open content again.
     */
    String scannedLight = "";


    Button bookmarkBtn;


    /**
     * Steps run in an order that later code depends on: Realm and the preferences come first, the
     * dialogs are built before the buttons that show them, and the camera callbacks are registered
     * last, so the dialogs already exist when updateProgress or didTrackLight first reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_belrelia_main);

        // Used by reloadLocalBookmarkListData, addBookmarks and the clear action, so it must be
        // assigned before the reload below.
        realm = Realm.getDefaultInstance();

        // Assigned before initSettingDialog, which sets the switch from it at once.
        sharePrefs  = getSharedPreferences("io.belrelia.app", Context.MODE_PRIVATE);

        // The login sheet's sign-up button points to signUpDialog only when clicked, so building
        // the sign-up sheet on the next line is soon enough.
        initLoginDialog();
        initSignUpPage();

        // The release-note button in this sheet reads releaseNoteDialog only when clicked, so
        // building that sheet afterwards is fine.
        initSettingDialog();

        initReleaseNoteDialog();

        initBookmarkListView();

        ////////////////
        /// button init
        ///////////////
        scanMode = "normal";
        // The bookmark, setting and login buttons are bound here and given listeners further down.
        btn_setting = findViewById(R.id.btn_setting);
        btn_login_belrelia = findViewById(R.id.btn_login_belrelia);
        bookmarkBtn = findViewById(R.id.btn_bookmark);

        ////////////////
        /// text init
        ///////////////
        TextView belreliaTitle = findViewById(R.id.txt_belrelia);


        // The spans cover characters 0–2 (yellow) and 2–5 (blue), so txt_belrelia must hold at least
        // 5 characters or setSpan throws.
        Spannable styledWord = new SpannableString(belreliaTitle.getText());
        styledWord.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.belrelia_yellow)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledWord.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.belrelia_blue)), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The title shows the two-colour word, and the same spans are appended to the end of the
        // "point at" label.
        belreliaTitle.setText(styledWord);
        TextView pointAt = findViewById(R.id.txt_pointAt);
        pointAt.append(styledWord);


        ////////////////
        /// screen effect
        ///////////////
        circleProgressView = findViewById(R.id.circle_progress_normal);


        // Loads the bookmark results once at start; the bookmark button reloads them on every tap.
        reloadLocalBookmarkListData();

        ////////////////
        /// Login Stuff
        ///////////////
        if(ParseUser.getCurrentUser() != null) {
            // Shows the state of a session cached from an earlier run; the same button then logs
            // out or opens the login sheet.
            btn_login_belrelia.setText("Logout");
        }
        // The label decides nothing here, because each tap checks the live current user again.
        btn_login_belrelia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParseUser.getCurrentUser() != null) {
                    // The label returns to "Login" when the logout callback runs, whatever
                    // exception it receives.
                    ParseUser.logOutInBackground(new LogOutCallback() {
                        @Override
                        public void done(ParseException e) {
                            btn_login_belrelia.setText("Login");
                        }
                    });
                } else {
                    loginDialog.show();
                }
            }
        });

        ////////////////
        /// Show Local Data
        ///////////////

        bookmarkBtn.setOnClickListener(new View.OnClickListener() {
                // Each tap reloads the results and sets a new adapter on them, so the list shows
                // the newest bookmark first, including ones added since the last tap.
                @Override
                public void onClick(View v) {
                    //show local beacons
                    reloadLocalBookmarkListData();

                    while(!localBeacons.isLoaded() && !(localBeacons.size() > 0)) {

                    }

                    // The adapter wraps the results object that the reload just created.
                    BookmarkListAdapter adapter = new BookmarkListAdapter(MainActivity.this, localBeacons);
                    bookmarkListView.setAdapter(adapter);

                    bookmarkDialog.show();
                }
        });

        btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingDialog.show();
            }
        });

        // Fetches every LightBeacon row in the background; didTrackLight matches tracked
        // identifiers against this list.
        String parseClassName = "LightBeacon";
        ParseQuery<ParseObject> lightBeaconQuery = ParseQuery.getQuery(parseClassName);
        // Caps the download at 10000 rows; rows beyond that never enter lightBeacons.
        lightBeaconQuery.setLimit(10000);
        // The callback only assigns the field, so tracked lights are ignored until it runs with e
        // equal to null.
        lightBeaconQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    Log.d("Get lightBeacons", "success");

                    // Replaces the whole list at once; nothing else refreshes it while the
                    // activity lives.
                    lightBeacons = objects;

                } else {
                    Log.d("Get Objects", "fail" + e);
                }
            }
        });

        // Used for the 250 ms buzz whenever content opens.
        vibrator  = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Both callbacks and the preview view are set here, before onResume calls startTracking.
        lightFlyManager = LightFlyCamera.getCameraInstance(this);
        lightFlyManager.setLightTrackedCallback(this);
        lightFlyManager.setStepUpdateCallback(this);
        lightFlyManager.setTextureView(findViewById(R.id.textureView));

    }

    /**
     * Reads the ring's current value; didTrackLight uses it to skip refilling a ring that is
     * already full.
     */
    public int getProgress() {
        return circleProgressView.getProgress();
    }

    /**
     * Animates the ring from startProgress to endProgress over 500 ms, then schedules a reset to 0
     * after 3 s. For example, a call with (0, 100) on an empty ring fills it by 500 ms, and unless
     * showLightContent cancels the reset, the ring drops back to 0 at 3000 ms.
     */
    @Override
    public void updateProgress(int startProgress, int endProgress){

        // While content is open the ring stays as it is and no reset is queued; the sheet's
        // dismiss listener sets it to 0.
        if ((lightContent != null && lightContent.isShowing())) {
            return;
        }

        // Also ignored while any other sheet is up, so the ring does not move behind it.
        if (settingDialog.isShowing() || loginDialog.isShowing() || signUpDialog.isShowing() || bookmarkDialog.isShowing()) {
            return;
        }

        // Only moves forward: a ring at 100 with endProgress 100 gets no new animation, though a
        // reset is still scheduled.
        if (circleProgressView.getProgress() < endProgress) {
            circleProgressView.setProgressInTime(startProgress, endProgress, 500);
        }

        // Handler() binds to the calling thread's Looper; from didTrackLight this is the main
        // thread. Earlier handlers are not cancelled here, so their resets still fire.
        timerHandler = new Handler();
        // Resets the ring 3 s after the call unless showLightContent removes this callback first.
        timerHandler.postDelayed(new Runnable() {
            public void run() {
                Log.v("reset progress handler", "reset to 0");
                circleProgressView.setProgress(0);
            }
        }, 3000);


    }

    /**
     * Saves or updates a LocalBeacon keyed by the beacon's "identifier" in an asynchronous Realm
     * transaction.
     */
    private void addBookmarks(final ParseObject lightBeacon, final List<ParseObject> privateContents, final ParseObject publicContent) {
        // Any null argument means nothing is stored.
        if (lightBeacon == null || privateContents == null || publicContent == null) {
            return;
        }

        // The time is taken on the calling thread before the transaction is queued, so it records
        // when the content was shown.
        final Date currentTime  = Calendar.getInstance().getTime();


        // Runs on a background Realm instance (bgRealm); the UI Realm's results see the change
        // after commit, which fires the change listener set in reloadLocalBookmarkListData.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm bgRealm) {
                // findFirst returns null when no stored beacon has this identifier, which selects
                // the create branch.
                LocalBeacon localBeacon = bgRealm.where(LocalBeacon.class).equalTo("identifier", lightBeacon.getString("identifier")).findFirst();
                // Both branches write the same fields, so a rescanned beacon is overwritten rather
                // than duplicated, and its new dateTime moves it to the top of the newest-first
                // list.
                if (localBeacon == null) {
                    localBeacon = bgRealm.createObject(LocalBeacon.class);
                    localBeacon.setIdentifier(lightBeacon.getString("identifier"));
                    localBeacon.setLightId(lightBeacon.getInt("lightId"));
                    localBeacon.setLocation(lightBeacon.getString("location"));
                    localBeacon.setLocalName(lightBeacon.getString("localName"));
                    localBeacon.setPrivateBeacon(lightBeacon.getBoolean("isPrivate"));
                    localBeacon.convertListToRealmList(privateContents);
                    localBeacon.convertImageToData(publicContent.getParseFile("image"));
                    localBeacon.setDateTime(currentTime);
                } else {
                    localBeacon.setIdentifier(lightBeacon.getString("identifier"));
                    localBeacon.setLightId(lightBeacon.getInt("lightId"));
                    localBeacon.setLocation(lightBeacon.getString("location"));
                    localBeacon.setLocalName(lightBeacon.getString("localName"));
                    localBeacon.setPrivateBeacon(lightBeacon.getBoolean("isPrivate"));
                    localBeacon.convertListToRealmList(privateContents);
                    localBeacon.convertImageToData(publicContent.getParseFile("image"));
                    localBeacon.setDateTime(currentTime);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Transaction was a success.
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // Transaction failed and was automatically canceled.
            }
        });
    }


    ////////////////////////
    // Sign Up Dialog
    ///////////////////////
    private void initSignUpPage() {
        // Inflates the sign-up layout once; the fields bound below keep pointing at its views for
        // the life of the activity.
        View signupPage = getLayoutInflater().inflate(R.layout.signup_page, null);

        // Full-screen sheet anchored at the bottom, opened from the login sheet through showOver.
        signUpDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(signupPage))
                .setGravity(Gravity.BOTTOM)
                .setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .create();

        signUpCancel = signupPage.findViewById(R.id.signup_cancel);
        // Uses the input fields assigned a few lines below; they are set before any click can
        // arrive.
        signUpCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup_usernameInput.clearFocus();
                signup_passwordInput.clearFocus();
                signup_confirmPasswordInput.clearFocus();
                signup_emailInput.clearFocus();
                hideSoftKeyboard(MainActivity.this);
                signUpDialog.dismiss();
            }
        });
        // Four inputs: username, password, confirmation and email.
        signup_usernameInput = signupPage.findViewById(R.id.input_username);
        signup_passwordInput = signupPage.findViewById(R.id.input_password);
        signup_confirmPasswordInput = signupPage.findViewById(R.id.comfrim_password);
        signup_emailInput = signupPage.findViewById(R.id.input_email);
        signUpBtn = signupPage.findViewById(R.id.btn_signup);

        // Hides the keyboard and clears focus before checking, so a mismatch toast is not hidden
        // behind the keyboard.
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(MainActivity.this);
                signup_usernameInput.clearFocus();
                signup_passwordInput.clearFocus();
                signup_confirmPasswordInput.clearFocus();
                signup_emailInput.clearFocus();
                // Exact string comparison: "abc" and "abc " do not match, and signUp runs only on
                // a match. Two empty fields do match.
                if ( signup_passwordInput.getText().toString().equals(signup_confirmPasswordInput.getText().toString()) ) {
                    signUp(signup_usernameInput.getText().toString(), signup_passwordInput.getText().toString(), signup_emailInput.getText().toString());
                } else {
                    showToast("Password does not match the confirm password.");
                }
            }
        });
    }

    /**
     * Builds a new content sheet on each call and rebinds previewImage, closeLightContentBtn and
     * loadingImg to its views, so buttons added for one beacon never carry over to the next.
     */
    private void initLightContentDialog() {
        // Inflated fresh each time rather than reused.
        View lightContentView = getLayoutInflater().inflate(R.layout.light_content, null);

        lightContent = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(lightContentView))
                .setGravity(Gravity.BOTTOM)
                .setOnDismissListener(new OnDismissListener() {
                    // Dismissing in any way (the close button, back, or a tap outside, since the
                    // sheet is cancelable) clears scannedLight and empties the ring, which lets
                    // the same light open content again.
                    @Override
                    public void onDismiss(DialogPlus dialog) {
                        scannedLight = "";
                        circleProgressView.setProgress(0);
                    }
                })
                .setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentBackgroundResource(R.color.transparent_belrelia)
                .setOverlayBackgroundResource(android.R.color.transparent)
                .setCancelable(true)
                .create();

        // Looked up through the dialog, because the content view is placed inside the DialogPlus
        // container.
        previewImage = (ImageView) lightContent.findViewById(R.id.preview_img);

        closeLightContentBtn = (Button) lightContent.findViewById(R.id.btn_close_lightContent);

        // The close button only dismisses; the cleanup happens in the dismiss listener.
        closeLightContentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lightContent.dismiss();
            }
        });

        // The spinner stays visible until a preview bitmap is set, either by DownloadImageTask or
        // straight away in showLightContentWithLocalData.
        loadingImg = (ProgressBar) lightContent.findViewById(R.id.loading_image);
    }

    /////////////////////////
    // Setting Dialog
    ////////////////////////

    private void initSettingDialog() {

        // Built once in onCreate.
        View settingView = getLayoutInflater().inflate(R.layout.setting_view, null);

        // Sheet holding the preview switch, clear-bookmarks and release-note buttons.
        settingDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(settingView))
                .setGravity(Gravity.BOTTOM)
                .setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentBackgroundResource(R.color.dialogplus_card_shadow)
                .create();

        btn_close_setting = (Button) settingDialog.findViewById(R.id.btn_close_setting);
        btn_close_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingDialog.dismiss();
            }
        });

        // Switch
        showImgSwitch = (Switch)settingDialog.findViewById(R.id.showImgSwitch);
        // Default true, matching the default read in showLightContent.
        showImgSwitch.setChecked(sharePrefs.getBoolean(showImageKey, true));
        // Each toggle is written at once; the next content show reads the new value.
        showImgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // apply() writes the change in the background, and later reads on this thread see
                // it straight away.
                sharePrefs.edit().putBoolean(showImageKey, isChecked).apply();
            }
        });

        // Goes through a confirmation alert before deleting anything.
        btn_clear_bookmark = (Button) settingDialog.findViewById(R.id.btn_clear_bookmark);

        btn_clear_bookmark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //ask before clearing bookmarks
                    showClearBookmarkAlert();
                }
            });


        // Opens the release notes over the setting sheet, which stays open underneath.
        btn_go_releaseNote = (Button) settingDialog.findViewById(R.id.btn_go_releaseNote);

        // showOver is needed because the setting sheet is still on screen when this is clicked.
        btn_go_releaseNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show release note
                showOver(settingDialog, releaseNoteDialog);
            }
        });

    }

    /**
     * The list view belongs to the bookmark sheet; its adapter is set on each bookmark button tap,
     * not here.
     */
    private void initBookmarkListView() {
        View bookmarkView = getLayoutInflater().inflate(R.layout.bookmark_list, null);
        // Bound from the inflated view before the dialog wraps it.
        bookmarkListView = bookmarkView.findViewById(R.id.bookmarkListView);

        // A tap reopens that bookmark's content from stored data, with no Parse lookup.
        bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter returning LocalBeacon items.
                LocalBeacon localBeacon = (LocalBeacon)  parent.getItemAtPosition(position);
                showLightContentWithLocalData(localBeacon);
            }
        });

        // Sheet holding the bookmark list.
        bookmarkDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(bookmarkView))
                .setGravity(Gravity.BOTTOM)
                .setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentBackgroundResource(R.color.dialogplus_card_shadow)
                .create();

        // The close button only dismisses the sheet.
        btn_close_bookmark = (Button) bookmarkDialog.findViewById(R.id.btn_close_bookmark);


        btn_close_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkDialog.dismiss();
            }
        });

    }

    /**
     * Queries all bookmarks, newest first, at once, so the results are loaded when this returns.
     * The field is replaced on each call, and the new results get their own change listener.
     */
    private void reloadLocalBookmarkListData() {

        ///////////////////////////////
        //////////// Bookmarks
        //////////////////////////////
        localBeacons = realm.where(LocalBeacon.class).findAll().sort("dateTime", Sort.DESCENDING);
        // Fires after commits that change these results, for example the async bookmark save or
        // the clear-all delete.
        localBeacons.addChangeListener(new RealmChangeListener<RealmResults<LocalBeacon>>() {
            @Override
            public void onChange(RealmResults<LocalBeacon> localBeacons) {
                // An empty result after a change means every bookmark is gone, as after
                // showClearBookmarkAlert.
                if (localBeacons.size() == 0) {
                    showToast("All Bookmarks has been removed");
                }
            }
        });
    }


    ///////////////////////
    //Release Note Dialog
    ///////////////////////
    private void initReleaseNoteDialog() {
        // Inflated once; the sheet is opened from the setting sheet.
        View releaseNote = getLayoutInflater().inflate(R.layout.about_page, null);

        // Centred rather than bottom-anchored like the other sheets.
        releaseNoteDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(releaseNote))
                .setGravity(Gravity.CENTER)
                .setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentBackgroundResource(R.color.dialogplus_card_shadow)
                .create();

        btn_close_release = (Button) releaseNoteDialog.findViewById(R.id.btn_close_release);
        btn_close_release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseNoteDialog.dismiss();
            }
        });
    }


    /////////////////////
    // Login Dialog
    ////////////////////
    
    private void initLoginDialog() {

        // Built first in onCreate.
        View loginView = getLayoutInflater().inflate(R.layout.login_view, null);

        // Full-screen bottom sheet opened from the main login button.
        loginDialog = DialogPlus.newDialog(this)
                .setContentHolder(new ViewHolder(loginView))
                .setGravity(Gravity.BOTTOM)
                .setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .create();

        // Cancel hides the keyboard and closes the sheet; typed text is left in place.
        loginCancel = loginView.findViewById(R.id.login_cancel);
        loginCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(MainActivity.this);
                usernameInput.clearFocus();
                passwordInput.clearFocus();
                loginDialog.dismiss();
            }
        });

        // Credentials typed here are passed to login as username and password.
        usernameInput = loginView.findViewById(R.id.input_email);
        passwordInput = loginView.findViewById(R.id.input_password);
        loginBtn = loginView.findViewById(R.id.btn_login);
        btn_to_signup = loginView.findViewById(R.id.btn_to_signup);

        // The text is read before the keyboard is hidden; the result comes back later in the login
        // callback.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the background login; the sheet stays open until loginSuccessful.
                login(usernameInput.getText().toString(), passwordInput.getText().toString());
                hideSoftKeyboard(MainActivity.this);
                usernameInput.clearFocus();
                passwordInput.clearFocus();
            }
        });

        // Keeps the login sheet open under the sign-up sheet, so signUp can close only its own
        // sheet.
        btn_to_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(MainActivity.this);
                // Opens the sign-up sheet while the login sheet is still on screen.
                showOver(loginDialog, signUpDialog);
            }
        });
    }

    /**
     * Starts a background Parse login; the callback picks one of three outcomes.
     */
    private void login(String username, String password) {
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                // e null with a user means success. A null user means bad credentials, whether e
                // is set or not. A user with e set gets the generic message.
                if ( e == null && user != null) {
                    loginSuccessful();
                } else if (user == null) {
                    showToast("Username or Password Is Invalid");
                } else {
                    showToast("something Went Wrong");
                }
                // Logs any exception after the toast has been chosen.
                if ( e  != null ) {
                    Log.d("ParseException", "" + e);
                }
            }
        });
    }

    /**
     * Creates a Parse user with the three values, and on success logs in with the same username
     * and password.
     */
    private void signUp(final String username, final String password, String email) {
        ParseUser newUser = new ParseUser();
        newUser.setUsername(username);
        newUser.setPassword(password);
        newUser.setEmail(email);

        // Runs in the background; the callback handles both outcomes.
        newUser.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // The server's message is shown as the toast.
                if (e != null) {
                    showToast("" + e.getMessage());
                } else {
                    // Only the sign-up sheet closes here; the login sheet under it closes when
                    // loginSuccessful runs.
                    signUpDialog.dismiss();
                    // Reuses the typed credentials, so a new account ends up logged in without a
                    // second form.
                    login(username, password);
                }
            }
        });
    }

    /**
     * Closes the login sheet, wipes both inputs and relabels the main button.
     */
    private void loginSuccessful() {
        loginDialog.dismiss();
        usernameInput.getText().clear();
        passwordInput.getText().clear();
        // Relabels only when Parse holds a current user.
        if (ParseUser.getCurrentUser() != null) {
            btn_login_belrelia.setText("Logout");
        }
    }

    /**
     * Shows a dialog over another DialogPlus that stays open underneath. DialogPlus.show() does
     * nothing while any DialogPlus is on screen, as isShowing() looks for the container id that
     * they all share, so the views of the one underneath drop that id for the call.
     */
    private static void showOver(DialogPlus under, DialogPlus over) {
        // Collects the ancestors whose id is changed, so exactly those get it back.
        List<View> marked = new ArrayList<>();
        // Walks up from the holder view until a parent is not a View, which reaches the window
        // root.
        for (View view = under.getHolderView(); view != null;
             view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            // Every matching ancestor loses the id, not only the first one found.
            if (view.getId() == R.id.dialogplus_outmost_container) {
                view.setId(View.NO_ID);
                marked.add(view);
            }
        }
        // Shown while the sheet underneath carries no matching id.
        over.show();
        // The ids are put back right after, so the sheet underneath carries the id again.
        for (View view : marked) {
            view.setId(R.id.dialogplus_outmost_container);
        }
    }

    /**
     * Hides the soft keyboard for whichever view in the activity has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // Nothing to hide when no view has focus.
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }


    /**
     * Tracking restarts whenever the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Lets a light that was handled before the pause open content again.
        scannedLight = "";
        // Runs after onCreate has registered both callbacks.
        lightFlyManager.startTracking();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Tracking stops when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops camera tracking on pause.
        lightFlyManager.stopTracking();
    }

    /**
     * Tracking is also stopped on stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stops camera tracking again here.
        lightFlyManager.stopTracking();
    }

    /**
     * Matches a tracked identifier against the loaded beacons. It then fills the ring and opens
     * content 500 ms later, or closes content that is already showing.
     */
    @Override
    public void didTrackLight(final String light) {
        // Switches to the main thread, because the work below touches views, dialogs and shared
        // fields.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Nothing can match until the beacon query has finished.
                if ( lightBeacons == null ) {
                    return;
                }
                // DialogPlus.isShowing() is true while any DialogPlus is shown, the light content
                // too, so each dialog's own view is asked.
                if (settingDialog.getHolderView().isShown() || loginDialog.getHolderView().isShown() || signUpDialog.getHolderView().isShown() || bookmarkDialog.getHolderView().isShown()) {
                    return;
                }

                // Consecutive reports of one light collapse into one: "A","A","B" passes "A" once
                // and then "B".
                if ( scannedLight.equals(light) ) {
                    return;
                }
                // Recorded before the match loop, so a light with no matching beacon is also
                // suppressed until it changes.
                scannedLight = light;

                // Scans the whole list, and every beacon with this identifier is handled.
                for ( final ParseObject beacon: lightBeacons ) {
                    // Compares the identifier as a string against the row's "identifier" value.
                    if (light.equals(beacon.get("identifier"))) {

                        // With content open for "A", a matching "B" closes it. The dismiss
                        // listener then clears scannedLight, so the next "B" report opens its
                        // content.
                        if ( (lightContent != null && lightContent.isShowing()) ) {
                            lightContent.dismiss();
                            continue;
                        }

                        // A ring already at 100 is not animated again.
                        if ( getProgress() < 100 ) {
                            updateProgress(0, 100);
                        }

                        // Waits 500 ms, the length of the ring animation, before opening content.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.showLightContent(beacon);
                            }
                        }, 500);
                    }
                }
            }
        });

    }

    private List<ParseObject> fetchPrivateContents(List<ParseObject> privateContents) {

        List<ParseObject> newPrivateContents  = new List<ParseObject>() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public boolean contains(Object o) {
                return false;
            }

            @NonNull
            @Override
            public Iterator<ParseObject> iterator() {
                return null;
            }

            @NonNull
            @Override
            public Object[] toArray() {
                return new Object[0];
            }

            @NonNull
            @Override
            public <T> T[] toArray(@NonNull T[] a) {
                return null;
            }

            @Override
            public boolean add(ParseObject parseObject) {
                return false;
            }

            @Override
            public boolean remove(Object o) {
                return false;
            }

            @Override
            public boolean containsAll(@NonNull Collection<?> c) {
                return false;
            }

            @Override
            public boolean addAll(@NonNull Collection<? extends ParseObject> c) {
                return false;
            }

            @Override
            public boolean addAll(int index, @NonNull Collection<? extends ParseObject> c) {
                return false;
            }

            @Override
            public boolean removeAll(@NonNull Collection<?> c) {
                return false;
            }

            @Override
            public boolean retainAll(@NonNull Collection<?> c) {
                return false;
            }

            @Override
            public void clear() {

            }

            @Override
            public ParseObject get(int index) {
                return null;
            }

            @Override
            public ParseObject set(int index, ParseObject element) {
                return null;
            }

            @Override
            public void add(int index, ParseObject element) {

            }

            @Override
            public ParseObject remove(int index) {
                return null;
            }

            @Override
            public int indexOf(Object o) {
                return 0;
            }

            @Override
            public int lastIndexOf(Object o) {
                return 0;
            }

            @Override
            public ListIterator<ParseObject> listIterator() {
                return null;
            }

            @NonNull
            @Override
            public ListIterator<ParseObject> listIterator(int index) {
                return null;
            }

            @NonNull
            @Override
            public List<ParseObject> subList(int fromIndex, int toIndex) {
                return null;
            }
        };


        for (ParseObject privateContent : privateContents) {
            try {
                newPrivateContents.add(privateContent.fetchIfNeeded());
            } catch (ParseException e) {
                Log.e("ParseException", "" + e);
            }
        }

        return newPrivateContents;
    }

    /**
     * Opens content for a Parse beacon. It needs non-empty "publicContents" and "privateContents"
     * lists, uses the first public content as the preview, and either builds a sheet with one
     * button per private content or launches "Web" links directly. Public beacons are then
     * bookmarked.
     */
    private void showLightContent(final ParseObject light) {

        // Buzzes for 250 ms as soon as content is chosen.
        vibrator.vibrate(250);
        // Cancels the pending 3-second reset so the full ring stays while content is up; the
        // dismiss listener empties it later.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        // Cleared so a later show does not cancel a handler that has already been replaced.
        timerHandler = null;

        // A fresh sheet on each show, so no buttons remain from the previous beacon.
        initLightContentDialog();

        // getList returns null when the field is absent, which the check below treats as nothing
        // to show.
        List<ParseObject> publicContents = light.getList("publicContents");
        // Kept in the field as well; addBookmarks receives it from here.
        privateContents = light.getList("privateContents");

        // Read on each show, so a switch change applies from the next light on.
        boolean showPreImg = sharePrefs.getBoolean(showImageKey, true);


        // Both lists must be present and non-empty, otherwise the method returns without showing
        // anything or bookmarking.
        if ( publicContents != null && privateContents != null && !publicContents.isEmpty() && !privateContents.isEmpty() ) {
            try {

                // fetchIfNeeded loads the object's data from the server when it has none yet and
                // throws ParseException on failure, which skips everything down to the catch.
                final ParseObject previewContent = publicContents.get(0).fetchIfNeeded(); // fetch image file if needed don't retrieve it automatically

                // The sheet is used only when the preview has an image and the switch is on;
                // otherwise the else branch opens "Web" links directly.
                if ( previewContent.getParseFile("image") != null && showPreImg ) {
                    // if has image file
                    String imgURL = previewContent.getParseFile("image").getUrl();
                    // Downloads the preview off the main thread and hides the spinner when a
                    // bitmap arrives.
                    new DownloadImageTask(previewImage)
                            .execute(imgURL);

                    // Button row pinned to the bottom of the content layout.
                    RelativeLayout lightContentView = lightContent.getHolderView().findViewById(R.id.lightContent);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    // Built in the sheet's context, like the buttons added to it.
                    LinearLayout btnView = new LinearLayout(lightContent.getHolderView().getContext());
                    btnView.setOrientation(LinearLayout.VERTICAL);
                    btnView.setGravity(Gravity.BOTTOM);
                    // weightSum equals the button count and each button has weight 1, so three
                    // buttons each take a third of the row.
                    btnView.setWeightSum(privateContents.size());
                    // The later setOrientation call wins, so the buttons sit side by side.
                    btnView.setOrientation(LinearLayout.HORIZONTAL);

                    lightContentView.addView(btnView, layoutParams);

                    // One button per private content, in list order.
                    for (ParseObject object : privateContents) {
                        // A fetch failure here jumps to the catch, so the sheet is never shown
                        // even though some buttons were already added.
                        final ParseObject singlePrivateContent = object.fetchIfNeeded(); // fetch privateContents if needed don't retrieve it automatically

                        // Equal weight and 10 px margins on every button.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;
                        params.setMargins(10,10,10,10);

                        Button urlBtn = new Button(lightContent.getHolderView().getContext());
                        // The button label is the content's "message" value.
                        urlBtn.setText(singlePrivateContent.get("message").toString());
                        urlBtn.setTextColor(getResources().getColor(android.R.color.white));
                        urlBtn.setBackgroundResource(R.color.belrelia_yellow);
                        urlBtn.setPadding(10, 10, 10, 10);

                        // A tap opens the content's URL and saves a Log for it.
                        urlBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The URL is read when the button is tapped.
                                String url = singlePrivateContent.get("url").toString();
                                if (!url.startsWith("http://") && !url.startsWith("https://") && url.startsWith("www."))
                                    url = "http://" + url;
                                // With no app to handle the URI, ActivityNotFoundException gives a
                                // toast, and the Log is still saved below.
                                try {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    showToast("Content unavailable");
                                }

                                // One Log per tap with the beacon's identifier and location, the
                                // content's title, and the user when logged in. Save errors are
                                // only logged.
                                ParseObject log = new ParseObject("Log");
                                log.put("identifier", light.get("identifier"));
                                if (ParseUser.getCurrentUser() != null) {
                                    log.put("user", ParseUser.getCurrentUser());
                                }
                                log.put("location", light.get("location"));
                                log.put("title", singlePrivateContent.get("title"));
                                log.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            Log.d("Save log error: ", "" + e);
                                        }
                                    }
                                });
                            }
                        });
                        // Added in order, so the buttons appear in list order.
                        btnView.addView(urlBtn, params);
                    }

                    // The sheet is shown first, then a Log titled with the preview content is
                    // saved.
                    lightContent.show();
                    // Records that this beacon's content was viewed, separate from the Log saved
                    // for each link tap.
                    ParseObject log = new ParseObject("Log");
                    log.put("identifier", light.get("identifier"));
                    if (ParseUser.getCurrentUser() != null) {
                        log.put("user", ParseUser.getCurrentUser());
                    }
                    log.put("location", light.get("location"));
                    log.put("title", previewContent.get("title"));
                    log.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Log.d("Save log error: ", "" + e);
                            }
                        }
                    });

                    // Only beacons whose "isPrivate" is false become bookmarks.
                    if ( light.getBoolean("isPrivate") == false && previewContent != null ) {
                        addBookmarks(light, privateContents, previewContent);
                    }
                } else {

                    // Without a sheet, every private content whose message is "Web" opens straight
                    // away; other contents are skipped.
                    for (ParseObject privateContent : privateContents) {
                        final ParseObject singlePrivateContent = privateContent.fetchIfNeeded(); // fetch privateContents if needed don't retrieve it automatically

                        // Only the exact message "Web" counts.
                        if (privateContent.get("message").equals("Web")) {
                            //perform URL
                            String url = singlePrivateContent.get("url").toString();
                            if (!url.startsWith("http://") && !url.startsWith("https://") && url.startsWith("www."))
                                url = "http://" + url;
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                showToast("Content unavailable");
                            }

                            // A Log is saved for each "Web" content that is launched.
                            ParseObject log = new ParseObject("Log");
                            log.put("identifier", light.get("identifier"));
                            if (ParseUser.getCurrentUser() != null) {
                                log.put("user", ParseUser.getCurrentUser());
                            }
                            log.put("location", light.get("location"));
                            log.put("title", singlePrivateContent.get("title"));
                            log.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Log.d("Save log error: ", "" + e);
                                    }
                                }
                            });
                        }
                    }

                    // This branch bookmarks public beacons too.
                    if ( light.getBoolean("isPrivate") == false && previewContent != null ) {
                        addBookmarks(light, privateContents, previewContent);
                    }

                }

            } catch (ParseException e) {
                // Any fetch failure lands here; nothing more is shown and no bookmark is made.
                Log.e("ParseException", "" + e);
            }
        }

    }


    /**
     * Reopens a stored bookmark from Realm data alone: the stored image bytes and contents. It
     * shows the sheet over the open bookmark list, or opens "Web" links directly when no image was
     * stored.
     */
    private void showLightContentWithLocalData(final LocalBeacon localBeacon) {
        // Unlike showLightContent, it leaves the ring timer and scannedLight alone.
        vibrator.vibrate(250);

        // A fresh sheet, which also rebinds previewImage and loadingImg.
        initLightContentDialog();

        // The stored image bytes decide the branch; the preview switch is not read here.
        if ( localBeacon.getPreviewImage() != null ) {
            // if has image file
            Bitmap bmp = BitmapFactory.decodeByteArray(localBeacon.getPreviewImage(), 0, localBeacon.getPreviewImage().length);
            previewImage.setImageBitmap(bmp);

            //hide the progress bar
            loadingImg.setVisibility(View.GONE);

            // Button row built the same way as in showLightContent.
            RelativeLayout lightContentView = lightContent.getHolderView().findViewById(R.id.lightContent);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // Uses the sheet's context for the row.
            LinearLayout btnView = new LinearLayout(lightContent.getHolderView().getContext());
            btnView.setOrientation(LinearLayout.VERTICAL);
            btnView.setGravity(Gravity.BOTTOM);
            // The weights again share the row equally among the stored contents.
            btnView.setWeightSum(localBeacon.getContents().size());
            btnView.setOrientation(LinearLayout.HORIZONTAL);

            lightContentView.addView(btnView, layoutParams);


            // One button per stored content.
            for (final LocalContent localContent : localBeacon.getContents()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.setMargins(10, 10, 10, 10);

                Button urlBtn = new Button(lightContent.getHolderView().getContext());
                urlBtn.setText(localContent.getMessage());
                urlBtn.setTextColor(getResources().getColor(android.R.color.white));
                urlBtn.setBackgroundResource(R.color.belrelia_yellow);
                urlBtn.setPadding(10, 10, 10, 10);

                // A tap opens the stored URL and saves a Log.
                urlBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = localContent.getUrl();
                        if (!url.startsWith("http://") && !url.startsWith("https://") && url.startsWith("www."))
                            url = "http://" + url;
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            showToast("Content unavailable");
                        }

                        // Log for this tap, built from stored beacon data.
                        ParseObject log = new ParseObject("Log");
                        log.put("identifier", localBeacon.getIdentifier());
                        if (ParseUser.getCurrentUser() != null) {
                            log.put("user", ParseUser.getCurrentUser());
                        }
                        log.put("location", localBeacon.getLocation());
                        // The title here is the beacon's local name, not the content's title.
                        log.put("title", localBeacon.getLocalName());
                        log.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Log.d("Save log error: ", "" + e);
                                }
                            }
                        });
                    }
                });
                btnView.addView(urlBtn, params);
            }

            // The bookmark sheet is still open, so showOver is needed for the content sheet to
            // appear over it.
            showOver(bookmarkDialog, lightContent);
            // View Log built from the stored beacon, with its local name as the title.
            ParseObject log = new ParseObject("Log");
            log.put("identifier", localBeacon.getIdentifier());
            if (ParseUser.getCurrentUser() != null) {
                log.put("user", ParseUser.getCurrentUser());
            }
            log.put("location", localBeacon.getLocation());
            log.put("title", localBeacon.getLocalName());
            log.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.d("Save log error: ", "" + e);
                    }
                }
            });


        } else {

            // Without a stored image, every stored "Web" content opens directly, as in
            // showLightContent.
            for (final LocalContent localContent : localBeacon.getContents()) {
                // Only the exact message "Web" is launched.
                if (localContent.getMessage().equals("Web")) {
                    //perform URL
                    String url = localContent.getUrl();
                    if (!url.startsWith("http://") && !url.startsWith("https://") && url.startsWith("www."))
                        url = "http://" + url;
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        showToast("Content unavailable");
                    }

                    // One Log per launched link.
                    ParseObject log = new ParseObject("Log");
                    log.put("identifier", localBeacon.getIdentifier());
                    if (ParseUser.getCurrentUser() != null) {
                        log.put("user", ParseUser.getCurrentUser());
                    }
                    log.put("location", localBeacon.getLocation());
                    log.put("title", localBeacon.getLocalName());
                    log.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Log.d("Save log error: ", "" + e);
                            }
                        }
                    });
                }
            }

        }
    }


    /**
     * Confirms before deleting; Yes deletes the rows in the current bookmark results and Cancel
     * only closes the alert.
     */
    private void showClearBookmarkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm Clear");
        builder.setMessage("Are you sure you want to delete all the bookmarks ?");

        // The delete runs on the main Realm in a synchronous transaction.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // deleteAllFromRealm must run inside a write transaction, hence the begin and
                // commit around it.
                realm.beginTransaction();
                // The query has no filter, so every stored LocalBeacon row is removed; the change
                // listener then shows the empty-list toast.
                localBeacons.deleteAllFromRealm();
                realm.commitTransaction();
            }
        });

        // Cancel has no action beyond closing the alert.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * All messages use the long duration.
     */
    private void showToast(String msg) {
        // The application context keeps toasts independent of any open sheet.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Loads a bitmap from a URL on a background thread and puts it into the given ImageView on the
     * main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            // try-with-resources closes the stream whether decoding succeeds or fails.
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            // null when the download or decoding fails.
            return bitmap;
        }

        /**
         * Runs on the main thread; on failure the view and spinner stay as they are.
         */
        protected void onPostExecute(Bitmap result) {
            // The spinner is hidden only when a bitmap arrives; loadingImg is read at this point,
            // so it belongs to the sheet that is current when the task finishes.
            if ( result != null ) {
                bmImage.setImageBitmap(result);
                loadingImg.setVisibility(View.GONE);
            }
        }
    }


}

/*
 * Shows a campaign sign-up form and sends the entered name, email and mobile to a backend.
 * onCreate sets the background and shows a blocking loading dialog. It then starts a thread that
 * polls for a cached widget JSON file, picks the campaign matching the intent's campaignID or the
 * file's default, and either opens the inactive-campaign screen, finishes, or copies the
 * campaign's fields and posts buildLayout to the main thread. The register button and the keyboard
 * actions validate input by loginType and call submitForm, which runs loader 0 for a GET request.
 * onLoadFinished stores the returned profile, opens the campaign and finishes.
 */
package com.ixvora.ixvora.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixvora.ixvora.ActionBarBuilder;
import com.ixvora.ixvora.ImageDownloadTask;
import com.ixvora.ixvora.IxvoRaSdk;
import com.ixvora.ixvora.ResourceConfig;
import com.ixvora.ixvora.callbacks.BitmapCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the callback target for its single submission loader, id 0. Fields written
 * by the background thread in onCreate are read later on the main thread by buildLayout and the
 * click handlers.
 */
public class CampaignLogin extends androidx.fragment.app.FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {
    /**
     * Horizontal row of a spinner and a message, used as the content of loadingDialog.
     */
    LinearLayout loadingContainer;
    /**
     * Created non-cancelable and shown in onCreate. It is dismissed at the end of buildLayout, so
     * the screen stays covered until the form exists. onDestroy also dismisses it.
     */
    AlertDialog loadingDialog = null;
    /**
     * Looks up strings, ints, colors, typeface and resource ids by key, with a fallback value for
     * most lookups.
     */
    ResourceConfig settings;
    Typeface typeface;
    /**
     * Read from preferences with a default of "" and sent as the subscriptionID query parameter.
     */
    String subscriptionId;
    /**
     * The int fields default to 0, so any campaign flag that is never read behaves as "shown" or
     * "type 0".
     */
    private int campaignId, bid, hideName, hideEmail, hideMobile, loginType, mobileDigitLimit, loginFormType;
    /**
     * Most of these are filled by the background thread from the campaign JSON. userName,
     * userEmail and userMobile are copied from the fields at submission time and read by the
     * loader's background request.
     */
    private String encryptedBid, boxDescription, userName, userEmail, userMobile, headText, descText, bannerUrl, termsAndConditions, howItWorksText;
    /**
     * The "IxvoRa" preferences. They supply bid, bid_e, subscriptionID, backend_url and the
     * WidgetFileWritten flag, and receive email, fname, mobile, autoLogin and UserFileWritten
     * after a successful login.
     */
    SharedPreferences sessionStore;
    /**
     * The element of the widget file's "campaigns" array whose campaignID matches. It stays null
     * if no widget file was read.
     */
    private JSONObject campaign;
    /**
     * Set only when loginFormType is not 0, when "boxDesc" is an object rather than an HTML
     * string.
     */
    JSONObject boxDescJson;
    /**
     * All three fields are always created by buildLayout, even when hidden. The handlers can
     * therefore call getText() on each one, and a hidden field simply yields an empty string.
     */
    private AutoCompleteTextView userNameField, userEmailField, userMobileField;
    private Button registerButton;
    /**
     * Each of these is created only when its text (terms or how-it-works) is non-empty. Their
     * listeners are attached under the same condition.
     */
    private TextView termsButton, howItWorksButton;
    /**
     * Top-level vertical container. It is set as the content view in onCreate and set again,
     * filled, at the end of buildLayout.
     */
    LinearLayout rootLayout;
    /**
     * Small spinner made once by createProgressBar. It is appended during each submission and
     * removed in onLoadFinished.
     */
    ProgressBar progressBar;
    AlertDialog.Builder dialogBuilder;

    @SuppressLint("SetTextI18n")
    private void buildLayout() {
        int showActionBar;
        // The campaign's actionbar_enabled flag takes priority. If there is no campaign, or the
        // key is missing or not an int, the JSONException path falls back to the
        // ir_showActionbarOnScreen setting, which defaults to 1.
        try {
            if (campaign != null) {
                showActionBar = campaign.getInt("actionbar_enabled");
            } else {
                showActionBar = settings.getInt("ir_showActionbarOnScreen", 1);
            }
        } catch (JSONException e) {
            showActionBar = settings.getInt("ir_showActionbarOnScreen", 1);
        }
        // Only the exact value 1 adds the bar; 0 or 2 both leave it out.
        if (showActionBar == 1) {
            ActionBarBuilder actionBarView = new ActionBarBuilder(this);
            rootLayout.addView(actionBarView.build());
        }
        // An 8dp gap for field spacing and link margins, and twice that, 16dp, for the form
        // block's outer margins and the button's top margin.
        int small_left_right_padding = settings.dpToPx(8);
        int large_left_right_padding = 2 * small_left_right_padding;
        ScrollView scrollView = new ScrollView(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The scroll view is added after any action bar, so the bar stays fixed above the
        // scrolling content.
        rootLayout.addView(scrollView);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(linearLayout);
        // A transparent background lets the screen background set in onCreate show through the
        // header HTML.
        final WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        String bannerTag = "";
        String headTextTag = "";
        String descTextTag = "";
        // Form type 1 composes the header from banner, head text and description. Any other value
        // loads boxDescription unchanged.
        if (loginFormType == 1) {
            // Opening markup: a stylesheet link, a transparent body rule and a centered div, which
            // is closed when webData is assembled.
            String head = "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\">" + "<style>body{background: transparent;}</style>" +
                    "<div class=\"text-center\">";
            bannerTag = head;
            String simpleBanner = bannerUrl;
            // Exactly one of these flags ends true. loadWebView starts true and is cleared
            // whenever a banner image or a banner resource is found.
            boolean loadWebView = true, loadBanner = false, loadResource = false;
            if (simpleBanner != null && !simpleBanner.isEmpty()) {
                // The banner is chosen by suffix and the match is case-sensitive. "top.png"
                // becomes an img pointing at bannerUrl as given, while "top.PNG" falls through to
                // the resource lookup.
                if (simpleBanner.endsWith(".jpg") || simpleBanner.endsWith(".jpeg") || simpleBanner.endsWith(".png") || simpleBanner.endsWith(".gif")) {
                    bannerTag = head + "\n<img src=\"" + bannerUrl + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                    loadBanner = true;
                    loadWebView = false;
                } else {
                    // A name without an image suffix is treated as a drawable resource. A non-zero
                    // id adds an img under the android_res drawable path, and 0 leaves the header
                    // text-only.
                    int bannerId = settings.getResourceId(simpleBanner);
                    if (bannerId != 0) {
                        bannerTag = head + "\n<img src= \"file:///android_res/drawable/" + bannerUrl + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                        loadResource = true;
                        loadWebView = false;
                    }
                }
            }
            // Head text is appended as an h3 preceded by a line break. It is inserted as HTML
            // as-is, so any markup in it is rendered.
            if (headText != null && !headText.isEmpty()) {
                headTextTag = bannerTag + "\n<h3><br />" + headText + "</h3>";
            } else {
                headTextTag = bannerTag;
            }
            // The description is appended as a lead paragraph after the head text. When empty it
            // is skipped and the header ends with the head text or banner.
            if (descText != null && !descText.isEmpty()) {
                descTextTag = headTextTag + "\n<p class=\"lead\">" + descText + "</p>";
            } else {
                descTextTag = headTextTag;
            }
            String webData = descTextTag + "\n</div>";
            // The first two branches make the same call. Only a resolved drawable banner needs the
            // drawable directory as base URL.
            if (loadWebView) {
                webView.loadDataWithBaseURL(null, webData, "text/html", "UTF-8", null);
            } else if (loadBanner) {
                webView.loadDataWithBaseURL(null, webData, "text/html", "UTF-8", null);
            } else if (loadResource) {
                webView.loadDataWithBaseURL("file:///android_res/drawable/", webData, "text/html", "utf-8", null);
            }
        } else {
            webView.loadDataWithBaseURL(null, boxDescription, "text/html", "utf-8", null);
        }
        // Waits for the first draw where the WebView has a non-zero measured height. It then
        // installs a client that resets the height to WRAP_CONTENT and relayouts once the page
        // finishes, so the view sizes to its content. The listener removes itself, so the client
        // is installed only once.
        webView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        if (webView.getMeasuredHeight() != 0) {
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    webView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                    webView.requestLayout();
                                }
                            });
                            webView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // Returning true lets every draw go ahead, also while the height is still
                        // zero, as for an empty description.
                        return true;
                    }
                });
        linearLayout.addView(webView);
        settings.release();
        // Holds the input fields and the register button, with a 16dp margin on every side.
        LinearLayout webViewLayout = new LinearLayout(this);
        webViewLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(large_left_right_padding, large_left_right_padding, large_left_right_padding, large_left_right_padding);
        webViewLayout.setLayoutParams(layoutParams);
        webViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.addView(webViewLayout);
        // Single-line person-name input. IME_ACTION_NEXT moves focus on to the next field.
        userNameField = new AutoCompleteTextView(this);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(0, 0, 0, small_left_right_padding);
        userNameField.setLayoutParams(fieldParams);
        userNameField.setTextColor(Color.DKGRAY);
        userNameField.setHintTextColor(Color.GRAY);
        userNameField.setHint(settings.getString("ir_login_userNameHint", "Enter Name"));
        userNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        userNameField.setMaxLines(1);
        userNameField.setSingleLine(true);
        userNameField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Email input. It has no explicit IME action; its editor listener reacts to DONE or to the
        // Enter key.
        userEmailField = new AutoCompleteTextView(this);
        fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(0, 0, 0, small_left_right_padding);
        userEmailField.setLayoutParams(fieldParams);
        userEmailField.setTextColor(Color.DKGRAY);
        userEmailField.setHintTextColor(Color.GRAY);
        userEmailField.setHint(settings.getString("ir_login_userEmailHint", "Enter Email Address"));
        userEmailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        userEmailField.setMaxLines(1);
        userEmailField.setSingleLine();
        // The hint is a format string resource with mobileDigitLimit as its argument, so a limit
        // of 10 puts 10 into the hint.
        String mobileHint = getResources().getString(settings.getStringResId("ir_login_userMobileHint"), mobileDigitLimit);
        userMobileField = new AutoCompleteTextView(this);
        fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(0, 0, 0, small_left_right_padding);
        InputFilter[] filterArray = new InputFilter[1];

        // The length filter blocks typing past mobileDigitLimit characters, and validation rejects
        // fewer. With a limit of 10, a 9-character entry fails and an 11th character cannot be
        // entered, so an accepted number has exactly 10.
        filterArray[0] = new InputFilter.LengthFilter(mobileDigitLimit);
        userMobileField.setLayoutParams(fieldParams);
        userMobileField.setTextColor(Color.DKGRAY);
        userMobileField.setHintTextColor(Color.GRAY);
        userMobileField.setHint(mobileHint);
        userMobileField.setInputType(InputType.TYPE_CLASS_PHONE);
        userMobileField.setMaxLines(1);
        userMobileField.setSingleLine();
        userMobileField.setFilters(filterArray);
        // Enter or IME DONE on the email field runs the same validation as the register button and
        // then submits.
        userEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this reads as (an Enter key event) or (actionId
                // DONE). A null event only passes through the DONE test.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    userName = userNameField.getText().toString();
                    userEmail = userEmailField.getText().toString();
                    userMobile = userMobileField.getText().toString();
                    if (TextUtils.isEmpty(userName)) {
                        userName = "";
                    }
                    // loginType 2 checks only the mobile: non-empty, matching Patterns.PHONE and
                    // at least mobileDigitLimit characters. Every other loginType checks only the
                    // email pattern. The unchecked field is sent as typed, even if empty.
                    if (loginType == 2) {
                        if (TextUtils.isEmpty(userMobile) || !Patterns.PHONE.matcher(userMobile).matches() || userMobile.length() < mobileDigitLimit) {
                            showValidationToast();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(userEmail) || !Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                            showValidationToast();
                            return false;
                        }
                    }
                    submitForm();
                }
                // Returning false leaves the action unconsumed, so the default keyboard handling
                // still runs after a submission.
                return false;
            }
        });
        // The same logic as the email field's listener and the register click handler. All three
        // must be kept in step when the validation rules change.
        userMobileField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    userName = userNameField.getText().toString();
                    userEmail = userEmailField.getText().toString();
                    userMobile = userMobileField.getText().toString();
                    if (TextUtils.isEmpty(userName)) {
                        userName = "";
                    }
                    if (loginType == 2) {
                        if (TextUtils.isEmpty(userMobile) || !Patterns.PHONE.matcher(userMobile).matches() || userMobile.length() < mobileDigitLimit) {
                            showValidationToast();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(userEmail) || !Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                            showValidationToast();
                            return false;
                        }
                    }
                    submitForm();
                }
                return false;
            }
        });
        // A flag of 0 shows the field and any other value omits it. Fields are added in the order
        // name, mobile, email.
        if (hideName == 0) {
            webViewLayout.addView(userNameField);
        }
        if (hideMobile == 0) {
            webViewLayout.addView(userMobileField);
        }
        if (hideEmail == 0) {
            webViewLayout.addView(userEmailField);
        }
        // The click listener is not set here. onCreate attaches it right after buildLayout
        // returns.
        registerButton = new Button(this);
        LinearLayout.LayoutParams registerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        registerParam.setMargins(0, large_left_right_padding, 0, 0);
        registerButton.setLayoutParams(registerParam);
        registerButton.setText(settings.getString("ir_login_buttonText", "Register"));
        registerButton.setTypeface(typeface);
        registerButton.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        registerButton.setBackgroundColor(Color.parseColor("#4cae4c"));
        registerButton.setTextColor(Color.WHITE);
        registerButton.setImeOptions(EditorInfo.IME_ACTION_DONE);
        webViewLayout.addView(registerButton);
        // Row for the terms and how-it-works links, placed under the form block inside the scroll
        // content.
        LinearLayout linkLayout = new LinearLayout(this);
        linkLayout.setOrientation(LinearLayout.HORIZONTAL);
        linkLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linkLayout.setWeightSum(2);
        linearLayout.addView(linkLayout);
        // termsButton is created only for non-empty terms text, and stays null otherwise.
        if (!TextUtils.isEmpty(termsAndConditions)) {
            termsButton = new TextView(this);
            LinearLayout.LayoutParams termParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            termParams.setMargins(small_left_right_padding, small_left_right_padding, small_left_right_padding, small_left_right_padding);
            termsButton.setLayoutParams(termParams);
            termsButton.setText(settings.getString("ir_tnc", "Terms And Conditions"));
            termsButton.setTypeface(typeface);
            linkLayout.addView(termsButton);
        }
        // The "|" separator appears only when both links are present.
        if (!TextUtils.isEmpty(termsAndConditions) && !TextUtils.isEmpty(howItWorksText)) {
            TextView line = new TextView(this);
            LinearLayout.LayoutParams howItWorksParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            howItWorksParams.setMargins(small_left_right_padding, small_left_right_padding, small_left_right_padding, small_left_right_padding);
            line.setLayoutParams(howItWorksParams);
            line.setText("|");
            line.setTypeface(typeface);
            linkLayout.addView(line);
        }
        if (!TextUtils.isEmpty(howItWorksText)) {
            howItWorksButton = new TextView(this);
            LinearLayout.LayoutParams howItWorksParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            howItWorksParams.setMargins(small_left_right_padding, small_left_right_padding, small_left_right_padding, small_left_right_padding);
            howItWorksButton.setLayoutParams(howItWorksParams);
            howItWorksButton.setText(settings.getString("ir_how_it_works", "How It Works"));
            howItWorksButton.setTypeface(typeface);
            linkLayout.addView(howItWorksButton);
        }
        // Sets rootLayout again, now holding the built children. The loading dialog is then
        // dismissed to reveal the form.
        setContentView(rootLayout);
        loadingDialog.dismiss();
    }

    /**
     * Picks the mobile message for loginType 2 and the email message otherwise. The same toast is
     * shown when the server response is missing or not a success.
     */
    private void showValidationToast() {
        if (loginType == 2) {
            Toast.makeText(CampaignLogin.this, settings.getString("ir_Invalid_mobie", "Enter Mobile Number"), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(CampaignLogin.this, settings.getString("ir_valid_email", "Enter Valid Email ID"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the keyboard, starts the submission loader and shows the spinner at the bottom of the
     * screen. The user fields must already be copied from the inputs, since the loader reads them.
     */
    private void submitForm() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // getCurrentFocus() can be null when no view has focus. The resulting exception is
                // caught and logged, and submission continues.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception ex) {
            IxvoRaSdk.log("IR-CL", "Error3 = " + ex);
        }
        // Starting the loader is posted to the main looper, so it runs after the current click or
        // editor event finishes.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Id 0 is the only loader. onLoadFinished destroys it, so each submission creates
                // a fresh loader and sends a new request.
                getSupportLoaderManager().initLoader(0, null, CampaignLogin.this);
            }
        });
        // A view can have only one parent, so the spinner is detached first. Without this, a
        // second addView would throw IllegalStateException.
        if (progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
        // Appended after the scroll view, so it shows below the form in the vertical root.
        rootLayout.addView(progressBar);
        rootLayout.invalidate();
    }

    /**
     * Writes the user JSON to the app's file of that name, then sets "UserFileWritten"; a failed
     * write leaves the flag unchanged.
     */
    private void saveUserFile(String json, String fileName) {
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            OutputStreamWriter writer = new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE));
            writer.write(json);
            writer.close();
            // The flag is set only after the write and close both succeed.
            sessionStore.edit().putBoolean("UserFileWritten", true).apply();
        } catch (Exception e) {
            IxvoRaSdk.log("IR-CL", "File write failed: " + e);
        }
    }

    /**
     * Creates one indeterminate small spinner of 100 by 100 pixels. It is called once from
     * onCreate, and the same instance is reused for every submission.
     */
    public void createProgressBar() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(CampaignLogin.this, null, android.R.attr.progressBarStyleSmall);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<JSONObject>(this) {
            @Override
            public JSONObject loadInBackground() {
                JSONObject res = null;
                HttpURLConnection urlConnection = null;
                try {
                    // The base comes from the backend_url preference or a built-in default. path()
                    // replaces any path in that base.
                    Uri.Builder builder = Uri.parse(sessionStore.getString("backend_url", "https://www.campaign-host.example")).buildUpon();

                    // Values are percent-encoded by the builder. For example, bid 42 becomes
                    // "bid=42", and a name "Ann Lee" is encoded before sending.
                    builder.path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", encryptedBid)
                            .appendQueryParameter("email", userEmail)
                            .appendQueryParameter("mobile", userMobile)
                            .appendQueryParameter("fname", userName)
                            .appendQueryParameter("subscriptionID", subscriptionId);

                    // campaignID is sent only when non-zero. The background thread may already
                    // have replaced a 0 from the intent with the widget file's default.
                    if (campaignId != 0)
                        builder.appendQueryParameter("campaignID", campaignId + "");

                    String url = builder.build().toString();
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    // A 10 second read timeout and a 15 second connect timeout. Exceeding either
                    // throws IOException, which yields a null result.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    // For an HTTP error status this call throws, so error responses also end as
                    // null rather than being parsed.
                    InputStream inputStream = urlConnection.getInputStream();
                    Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    // Reads the body in 256-character chunks until read returns -1, then joins
                    // them.
                    char[] data = new char[256];
                    int charRead;
                    while ((charRead = reader.read(data)) != -1) {
                        sb.append(data, 0, charRead);
                    }
                    reader.close();
                    // A body that is not a JSON object throws JSONException. It is caught by the
                    // second handler and returns null.
                    res = new JSONObject(sb.toString());
                } catch (IOException e) {
                    IxvoRaSdk.log("IR-CL", "Error4 = " + e);
                } catch (Exception ex) {
                    IxvoRaSdk.log("IR-CL", "Error5 = " + ex);
                } finally {
                    // The connection is disconnected on every path, whether success or failure.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return res;
            }

            @Override
            protected void onStartLoading() {
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // Destroying the loader keeps a later initLoader(0) from redelivering this cached result
        // instead of sending a new request.
        getSupportLoaderManager().destroyLoader(loader.getId());
        rootLayout.removeView(progressBar);
        // Null means the request or parsing failed. The user sees the same toast as for invalid
        // input.
        if (data == null) {
            showValidationToast();
            return;
        }
        try {
            String message = data.getString("Authentication");
            int id = data.getInt("userID");
            // Success requires "Authentication" to be "success" and a non-zero userID. Missing
            // keys throw, and the catch shows the validation message.
            if (data != null && message.equals("success") && id != 0) {
                // Stores the email, fname and mobile from the server response, not the typed
                // values, and sets autoLogin. apply() writes asynchronously.
                sessionStore.edit().putString("email", data.getString("email"))
                        .putString("fname", data.getString("fname"))
                        .putString("mobile", data.getString("mobile"))
                        .putBoolean("autoLogin", true).apply();
                // The file name is keyed by the device's bid, not by the userID in
                // the response.
                String userFileName = "ir_user_" + bid + ".txt";
                // The whole response is saved as the user file before the campaign is opened.
                saveUserFile(data.toString(), userFileName);
                // Opens the campaign with the possibly defaulted campaignId, then closes this
                // screen.
                IxvoRaSdk.getInstance(CampaignLogin.this).openCampaign(campaignId);
                finish();
            } else {
                showValidationToast();
            }
        } catch (Exception e) {
            // Any exception here, including a missing email, fname or mobile in a success
            // response, ends with the validation toast.
            IxvoRaSdk.log("IR-CL", "Error6 = " + e);
            showValidationToast();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        settings = new ResourceConfig(this);
        // The background setting is tested in this order: an image suffix downloads the image, a
        // drawable name uses the resource, "rgba(" is parsed as a color, "#" with 7 characters is
        // a hex color, and anything else uses the fallback color, which defaults to white.
        int resourceKey = settings.getStringResId("ir_screenBackgroundImg");
        if (resourceKey != 0) {
            String resourceValue = getString(resourceKey);
            int resourceId = settings.getResourceId(resourceValue);
            if (resourceValue.endsWith(".jpg") || resourceValue.endsWith(".png")
                    || resourceValue.endsWith(".jpeg") || resourceValue.endsWith(".gif")) {
                // The download is asynchronous, so the background appears whenever the bitmap
                // arrives, possibly after the form is built.
                ImageDownloadTask task = new ImageDownloadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        rootLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                });
                task.execute(resourceValue);
            } else if (resourceId != 0) {
                Drawable resource = getResources().getDrawable(resourceId);
                rootLayout.setBackgroundDrawable(resource);
            } else if (resourceValue.startsWith("rgba(")) {
                // The four parsed values go to Color.argb in the order parseRgba returns them.
                int values[] = settings.parseRgba(resourceValue);
                rootLayout.setBackground(new ColorDrawable(Color.argb(values[0], values[1], values[2], values[3])));
            } else if (resourceValue.startsWith("#")) {
                // Only #RRGGBB is accepted. "#ff0000" passes, while "#f00" or an eight-digit code
                // logs a warning and uses the fallback color.
                if (resourceValue.length() == 7) {
                    rootLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(resourceValue)));
                } else {
                    IxvoRaSdk.log("IR-CL", "**Color Code Warning** Hex color code format is not correct. Correct format is: #RRGGBB");
                    rootLayout.setBackgroundColor(settings.getColor("ir_share_screen_background_color", "#ffffff"));
                }
            } else {
                rootLayout.setBackgroundColor(settings.getColor("ir_share_screen_background_color", "#ffffff"));
            }
        } else {
            rootLayout.setBackgroundColor(settings.getColor("ir_share_screen_background_color", "#ffffff"));
        }
        // Read before buildLayout, which uses it for the hint, the length filter and the mobile
        // validation. The default is 10.
        mobileDigitLimit = settings.getInt("ir_MobieNoDigitLimit", 10);
        setContentView(rootLayout);
        // A local spinner for the loading dialog only, separate from the progressBar field used
        // during submission.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
        progressBar.setIndeterminate(true);
        typeface = settings.getTypeface();
        settings.release();
        loadingContainer = new LinearLayout(this);
        loadingContainer.setOrientation(LinearLayout.HORIZONTAL);
        loadingContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        loadingContainer.setBackgroundColor(Color.WHITE);
        loadingContainer.setGravity(Gravity.CENTER);
        // The padding values are raw pixels, not dp.
        loadingContainer.setPadding(0, 30, 0, 30);
        loadingContainer.addView(progressBar);
        TextView loadingText = new TextView(this);
        loadingText.setText(settings.getString("ir_loading_message", "Please wait. Page is loading..."));
        loadingText.setTypeface(null, Typeface.BOLD);
        loadingText.setBackgroundColor(Color.WHITE);
        loadingText.setTextColor(Color.GRAY);
        loadingText.setPadding(30, 0, 0, 0);
        loadingText.setTextSize(14);
        loadingText.setGravity(Gravity.CENTER_VERTICAL);
        loadingText.setTypeface(typeface);
        loadingContainer.addView(loadingText);
        dialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the back key cannot dismiss it before the form is ready.
        dialogBuilder.setView(loadingContainer).setCancelable(false);
        loadingDialog = dialogBuilder.create();
        loadingDialog.show();
        createProgressBar();
        IxvoRaSdk.getInstance(this);
        sessionStore = getSharedPreferences("IxvoRa", MODE_PRIVATE);
        // bid defaults to 0. It names both the widget file read here and the user file written
        // after login, for example "ir_widget_0.txt".
        bid = sessionStore.getInt("bid", 0);
        encryptedBid = sessionStore.getString("bid_e", null);
        subscriptionId = sessionStore.getString("subscriptionID", "");
        Intent intent = getIntent();
        // The caller must supply this bundle. A campaignID missing from it reads as 0, which later
        // selects the widget file's default campaign.
        Bundle bundle = intent.getBundleExtra("com.ixvora.sdk.campaignlogin.params");
        campaignId = bundle.getInt("campaignID");
        // Polling, sleeping and file reading run off the main thread. Every UI change from here is
        // posted to the main looper.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                boolean inActive = false;
                try {
                    // Wait up to ten seconds for the widget file to be written
                    for (int i = 0; i < 10; i++) {
                        // The flag is checked up to ten times with one second sleeps in between.
                        // If it is set at 3.5 seconds, the check near 4 seconds, the fifth, reads
                        // the file. If it is never set, json stays null after about ten seconds.
                        if (sessionStore.getBoolean("WidgetFileWritten", false)) {
                            String fileName = "ir_widget_" + bid + ".txt";
                            json = IxvoRaSdk.getInstance(CampaignLogin.this).readFile(fileName);
                            break;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                IxvoRaSdk.log("IR-CL", "Error1 = " + e);
                            }
                        }
                    }
                    if (json != null) {
                        JSONArray campaigns = json.getJSONArray("campaigns");
                        // A 0 campaignId is replaced by default_campaign. If that key is missing,
                        // the throw reaches the catch below and the screen closes.
                        if (campaignId == 0)
                            campaignId = json.getInt("default_campaign");
                        // When the campaign list is non-empty and there is an id, the campaign is
                        // treated as inactive until an entry with a matching campaignID is found.
                        // An empty list or an id still 0 counts as inactive.
                        if (campaigns.length() > 0 && campaignId != 0) {
                            JSONObject campaignObj = null;
                            inActive = true;
                            for (int i = 0; i < campaigns.length(); i++) {
                                campaignObj = campaigns.getJSONObject(i);
                                if (campaignId == campaignObj.getInt("campaignID")) {
                                    campaign = campaignObj;
                                    inActive = false;
                                    break;
                                }
                            }
                        } else {
                            inActive = true;
                        }
                    } else {
                        // With no widget file, the campaign is not treated as inactive. campaign
                        // stays null, so the next branch marks the widget unavailable and
                        // finishes.
                        inActive = false;
                        IxvoRaSdk.log("IR-CL", "Some problem occurred. Widget file not written.");
                    }
                    if (inActive) {
                        // Starting an activity is posted to the main thread. The inactive screen
                        // receives the resolved campaignId.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(CampaignLogin.this, IRInActiveCampaign.class);
                                intent.putExtra("campaignID", campaignId);
                                startActivity(intent);
                                finish();
                            }
                        });
                        return;
                    } else {
                        if (campaign == null) {
                            settings.setWidgetUnavailable(true);
                            finish();
                            return;
                        } else {
                            // tnc, howItWorks, login_type and login_form_type are required. A
                            // missing one throws into the catch, which finishes the screen.
                            termsAndConditions = campaign.getString("tnc");
                            howItWorksText = campaign.getString("howItWorks");
                            loginType = campaign.getInt("login_type");
                            loginFormType = campaign.getInt("login_form_type");
                            // For form type 0, boxDesc is an HTML string. Otherwise it is an
                            // object with head_text, desc_text and simple_banner.
                            if (loginFormType == 0) {
                                boxDescription = campaign.getString("boxDesc");
                            } else {
                                boxDescJson = campaign.getJSONObject("boxDesc");
                                headText = boxDescJson.getString("head_text");
                                descText = boxDescJson.getString("desc_text");
                                bannerUrl = boxDescJson.getString("simple_banner");
                            }
                            // Name and email are shown unless the campaign hides them.
                            if (campaign.has("hide_name")) {
                                hideName = campaign.getInt("hide_name");
                            } else {
                                hideName = 0;
                            }
                            if (campaign.has("hide_email")) {
                                hideEmail = campaign.getInt("hide_email");
                            } else {
                                hideEmail = 0;
                            }
                            // With no hide_mobile key, the mobile field appears only for loginType
                            // 2. For example, loginType 1 without the key hides it.
                            if (campaign.has("hide_mobile")) {
                                hideMobile = campaign.getInt("hide_mobile");
                            } else {
                                if (loginType == 2) {
                                    hideMobile = 0;
                                } else {
                                    hideMobile = 1;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A campaign that lacks a field closes the screen, as a missing one does.
                    IxvoRaSdk.log("IR-CL", "Error2 = " + ex);
                    finish();
                    return;
                }
                // buildLayout creates the views that the listeners below attach to, so it must run
                // first within this posted task.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        buildLayout();
                        // Same validation as the two editor listeners in buildLayout. It reads all
                        // three fields, including hidden ones, which are empty.
                        registerButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                userName = userNameField.getText().toString();
                                userEmail = userEmailField.getText().toString();
                                userMobile = userMobileField.getText().toString();
                                if (TextUtils.isEmpty(userName)) {
                                    userName = "";
                                }
                                if (loginType == 2) {
                                    if (TextUtils.isEmpty(userMobile) || !Patterns.PHONE.matcher(userMobile).matches() || userMobile.length() < mobileDigitLimit) {
                                        showValidationToast();
                                        return;
                                    }
                                } else {
                                    if (TextUtils.isEmpty(userEmail) || !Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                                        showValidationToast();
                                        return;
                                    }
                                }
                                submitForm();
                            }
                        });
                        // This is the same test buildLayout used to create termsButton, so it is
                        // non-null here.
                        if (!TextUtils.isEmpty(termsAndConditions)) {
                            termsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Shows the terms HTML in a WebView inside an alert dialog.
                                    // The Close button's handler is empty because an alert dialog
                                    // button dismisses the dialog by itself.
                                    RelativeLayout webViewContainer = new RelativeLayout(CampaignLogin.this);
                                    RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView displayWebview = new WebView(CampaignLogin.this);
                                    displayWebview.loadDataWithBaseURL(null, termsAndConditions, "text/html", "UTF-8", null);
                                    webViewContainer.addView(displayWebview, webViewParams);
                                    AlertDialog.Builder adb = new AlertDialog.Builder(CampaignLogin.this);
                                    adb.setView(webViewContainer);
                                    adb.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    adb.create().show();
                                }
                            });
                        }
                        // Mirrors the terms link, showing the how-it-works HTML in the same kind
                        // of dialog.
                        if (!TextUtils.isEmpty(howItWorksText)) {
                            howItWorksButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RelativeLayout webViewContainer = new RelativeLayout(CampaignLogin.this);
                                    RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView displayWebview = new WebView(CampaignLogin.this);
                                    displayWebview.loadDataWithBaseURL(null, howItWorksText, "text/html", "utf-8", null);
                                    webViewContainer.addView(displayWebview, webViewParams);
                                    AlertDialog.Builder adb = new AlertDialog.Builder(CampaignLogin.this);
                                    adb.setView(webViewContainer);
                                    adb.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    adb.create().show();
                                }
                            });
                        }

                    }
                });
            }
        });
        // Started last, after the dialog, spinner and stored ids are ready for the thread to use.
        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }
}

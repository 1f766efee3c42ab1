/*
 * Shows a referral sharing screen for one campaign, built entirely in code on an Android activity.
 * onCreate sets the background and shows a loading dialog that cannot be cancelled. A worker
 * thread then waits for the cached widget file, picks the campaign and its texts, and either
 * applies the cached user details or starts a loader that fetches them over HTTP; after that it
 * posts buildContentView and the click handlers to the main thread. applyUserDetails fills the
 * placeholders in the campaign texts with the user's values. On the network path it also reloads
 * the page and refreshes the link and the shared Bundle read by the share buttons. Fields such as
 * shareText, referralLink and loadingPending are written on the worker or loader thread and read
 * on the main thread, and posts to the main looper run in the order they were made.
 */
package com.ixvora.ixvora;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixvora.ixvora.callbacks.BitmapCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the sharing screen; it is its own LoaderCallbacks, so the user-details loader
 * created in onCreateLoader reports back to it.
 */
public class ShareScreen extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {
    /**
     * The "userStats2" object from the cached user file; it stays null when that file was not
     * read.
     */
    private JSONObject userStats;
    /**
     * The entry of the widget's campaigns array whose campaignID equals campaignId; if none
     * matches it stays null and the worker thread closes the screen.
     */
    private JSONObject campaign;
    LinearLayout rootLayout = null;
    String subscriptionId;
    /**
     * True while the user details are still expected from the network; buildContentView dismisses
     * the loading dialog only when this is false. The cached path and a successful loader set it
     * to false.
     */
    private boolean loadingPending = true;
    /**
     * Copy of the UserFileWritten preference; applyUserDetails reads it to decide whether the page
     * must be reloaded with the filled-in texts.
     */
    boolean userFileWritten;
    private String description;
    private String shareText;
    private String whatsappText;
    private String referralLink;
    private String referralStats;
    private String inviteMailBody;
    private String inviteMailSubject = null;
    private String uniqueCode;
    private String email;
    private String firstName;
    private String referralCode;
    /**
     * 0 means the campaign description is one HTML string; any other value means it is an object
     * with head text, description text and banner, rendered through buildHomeHtml.
     */
    private int homeFormType;
    JSONObject homeDescription;
    String homeHeadText, homeDescText, homeBannerImage;

    /**
     * Static, so every instance of this activity shares them; a campaignId of 0 means the widget's
     * default_campaign is used.
     */
    static int userId, campaignId, bid;
    static String bidEncoded;
    /**
     * Created in onCreate before any data exists, so applyUserDetails can set its text even on the
     * network path.
     */
    TextView linkView;

    SharedPreferences prefs;
    /**
     * Button ids read from the campaign's shareBtns in buildContentView; id "9" decides whether
     * the referral link row is shown.
     */
    ArrayList<String> shareButtonIds = new ArrayList<>();
    JSONArray shareButtonsJson;
    JSONArray campaigns;
    Context context;

    /**
     * Shown from onCreate and dismissed by buildContentView, by the network-path runnable in
     * applyUserDetails or by onDestroy.
     */
    AlertDialog loadingDialog = null;
    Typeface typeface;
    WebView webView = null;
    private String tncText;
    private String howItWorksText;
    private TextView statsView;
    private TextView tncView;
    private TextView howItWorksView;
    LinearLayout loadingLayout;
    Bundle paramsBundle;
    AlertDialog.Builder dialogBuilder;
    /**
     * Helper giving dpToPx, parseRgba and getString with a default, used for sizes, colours and
     * the error text.
     */
    ResourceConfig settings;
    IxvoRaSdk referralSdk;
    /**
     * HTML for home_form_type 1, rebuilt by buildHomeHtml each time it is called from the current
     * head text, description text and banner.
     */
    String htmlContent;
    /**
     * One Bundle handed to ShareButtonsView in buildContentView; applyUserDetails later puts the
     * filled-in texts and link into this same instance.
     */
    final Bundle share = new Bundle();
    /**
     * Kept so that onDestroy can unregister the same listener from the clipboard service.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener;

    @Override
    public void onBackPressed() {
        // Marks the SDK as closed before the activity finishes, as every other exit path in this
        // class does.
        IxvoRaSdk.sdkClosed = true;
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        context = this;
        // Needed before the background is chosen, because the rgba branch uses its parseRgba.
        settings = new ResourceConfig(this);

        // The ir_screenBackgroundImg string is tried in this order: an image file name ending in
        // .jpg, .png, .jpeg or .gif, then a drawable of that name, then an rgba(...) string, then
        // a #RRGGBB code. Anything else, or a missing string, falls back to the
        // ir_share_screen_background_color colour resource or to white.
        int identifier = getResources().getIdentifier("ir_screenBackgroundImg", "string", getPackageName());
        if (identifier != 0) {
            String colorCode = getString(identifier);
            // Looked up before the branches, but used only when the name is not an image file
            // name.
            int resId = getResources().getIdentifier(colorCode, "drawable", getPackageName());
            if (colorCode.endsWith(".jpg") || colorCode.endsWith(".png") || colorCode.endsWith(".jpeg") || colorCode.endsWith(".gif")) {
                // The download runs asynchronously and the callback sets the bitmap as background
                // once it arrives, so the screen first shows without it.
                new ImageDownloadTask(new BitmapCallback() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onBitmapLoaded(Bitmap loadedBitmap) {
                        rootLayout.setBackgroundDrawable(new BitmapDrawable(loadedBitmap));
                    }
                }).execute(colorCode);
            } else if (resId != 0) {
                Drawable d = getResources().getDrawable(resId);
                rootLayout.setBackgroundDrawable(d);
            } else if (colorCode.startsWith("rgba(")) {
                // The four parsed numbers are passed in order to Color.argb, whose parameters are
                // alpha, red, green and blue; the colour is applied only on API 16 and up, where
                // setBackground exists.
                int rgba[] = settings.parseRgba(colorCode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.setBackground(new ColorDrawable(Color.argb(rgba[0], rgba[1], rgba[2], rgba[3])));
                }
            } else if (colorCode.startsWith("#")) {
                // Only seven characters are accepted, e.g. "#1A2B3C"; a short "#FFF" or an
                // eight-digit "#80FFFFFF" logs the warning and takes the colour-resource fallback.
                if (colorCode.length() == 7) {
                    rootLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorCode)));
                } else {
                    IxvoRaSdk.log("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
                    identifier = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                    if (identifier != 0) {
                        try {
                            // If reading the colour fails, the exception is logged and the layout
                            // keeps no background colour.
                            rootLayout.setBackgroundColor(getResources().getColor(identifier));
                        } catch (Exception e) {
                            Log.i("Exception", "Color Code is empty in Colors.xml file");
                        }
                    } else {
                        rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
            } else {
                identifier = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                if (identifier != 0) {
                    try {
                        rootLayout.setBackgroundColor(getResources().getColor(identifier));
                    } catch (Exception e) {
                        Log.i("Exception", "Color Code is empty in Colors.xml file");
                    }
                } else {
                    rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        } else {
            identifier = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
            if (identifier != 0) {
                try {
                    rootLayout.setBackgroundColor(getResources().getColor(identifier));
                } catch (Exception e) {
                    Log.i("Exception", "Color Code is empty in Colors.xml file");
                }
            } else {
                rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }
        // Set now so that the background is visible behind the loading dialog; buildContentView
        // adds the real content to this same layout later.
        setContentView(rootLayout);
        // Created early because applyUserDetails may set its text before or after buildContentView
        // adds it to the link row.
        linkView = new TextView(this);


        // An indeterminate spinner placed at the start of the loading dialog's row.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
        bar.setIndeterminate(true);

        // setting font style
        int resourceId = getResources().getIdentifier("ir_fontStyle", "string", getPackageName());
        // The ir_fontStyle string is an asset path for the typeface; an empty string or a missing
        // resource keeps the default typeface.
        String fontstyle;
        if (resourceId != 0) {
            fontstyle = getString(resourceId);
            if (fontstyle.equals("") || fontstyle.equals(null) || fontstyle.isEmpty()) {
                typeface = Typeface.DEFAULT;
            } else {
                typeface = Typeface.createFromAsset(this.getAssets(), fontstyle);
            }
        } else {
            typeface = Typeface.DEFAULT;
        }


        // creating loadingLayout
        loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        loadingLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingLayout.setBackgroundColor(Color.WHITE);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setPadding(0, 30, 0, 30);
        loadingLayout.addView(bar);

        // text Message in loading
        TextView loadingText = new TextView(this);
        // The ir_loading_message string replaces the built-in text when it exists and is not
        // empty.
        int messageId = getResources().getIdentifier("ir_loading_message", "string", getPackageName());
        if (messageId != 0) {
            String loadingMessage = getResources().getString(messageId);
            if (loadingMessage.equals(null) || loadingMessage.isEmpty()) {
                loadingText.setText("Please wait. Page is loading...");
            } else {
                loadingText.setText(loadingMessage);
            }
        } else {
            loadingText.setText("Please wait. Page is loading...");
        }
        loadingText.setTextColor(Color.GRAY);
        loadingText.setTypeface(null, Typeface.BOLD);
        loadingText.setBackgroundColor(Color.WHITE);
        loadingText.setPadding(30, 0, 0, 0);
        loadingText.setTextSize(14);
        loadingText.setGravity(Gravity.CENTER_VERTICAL);
        loadingText.setTypeface(typeface);
        loadingLayout.addView(loadingText);

        dialogBuilder = new AlertDialog.Builder(this);
        // Not cancellable, so the user cannot dismiss the dialog while the data is loading; the
        // back button goes to onBackPressed instead.
        dialogBuilder.setView(loadingLayout).setCancelable(false);
        loadingDialog = dialogBuilder.create();
        loadingDialog.show();

        referralSdk = IxvoRaSdk.getInstance(this);
        Intent intent = getIntent();
        // Parameters passed by the caller under this extra; getInt gives 0 when campaignID is
        // absent, which later selects the widget's default campaign.
        paramsBundle = intent.getBundleExtra("com.ixvora.sdk.sharescreen.params");
        campaignId = paramsBundle.getInt("campaignID");
        prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
        // bid defaults to 0 and names both cached files, e.g. bid 42 gives ir_widget_42.txt and
        // ir_user_42.txt.
        bid = prefs.getInt("bid", 0);
        bidEncoded = prefs.getString("bid_e", "");
        subscriptionId = prefs.getString("subscriptionID", "");

        // read the widget file and find the campaign matching campaignId
        new Thread(new Runnable() {
            // Runs off the main thread because it sleeps while polling and reads files; every view
            // change inside it is posted to the main looper.
            public void run() {
                try {


                    JSONObject widgetObj = null;
                    // Polls the WidgetFileWritten flag up to ten times with one-second sleeps, so
                    // it waits about ten seconds at most. Example: if the flag turns true after
                    // 3.5 s, checks at 0, 1, 2 and 3 s fail and the fifth check at 4 s reads the
                    // file; if it never turns true, widgetObj stays null.
                    for (int i = 0; i < 10; i++) {
                        if (prefs.getBoolean("WidgetFileWritten", false)) {
                            widgetObj = referralSdk.readFile("ir_widget_" + String.valueOf(bid) + ".txt");
                            break;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                    // Set once the widget file has been read, even if no campaign matches; the
                    // "not matched" log below is written only when it is still false.
                    boolean widgetFlag = false;
                    if (widgetObj != null) {
                        try {
                            campaigns = widgetObj.getJSONArray("campaigns");

                        } catch (JSONException je) {
                            // The toast must be shown on the main thread, so it is posted.
                            // finish() below is called from the worker thread directly, and the
                            // thread stops there.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    int identifier = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                                    if (identifier != 0) {
                                        String errMsg = getResources().getString(identifier);
                                        if (!(errMsg.isEmpty()) && !(errMsg.equals(null))) {
                                            Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            IxvoRaSdk.sdkClosed = true;
                            finish();
                            je.printStackTrace();
                            return;
                        }

                        if (campaigns != null) {
                            if (campaigns.length() > 0) {
                                // A campaignId of 0 is replaced by default_campaign; if that key
                                // is missing, getInt throws and the outer catch closes the screen.
                                if (campaignId == 0) {
                                    campaignId = widgetObj.getInt("default_campaign");
                                }
                                if (campaignId != 0) {

                                    // Linear search where the first entry with an equal campaignID
                                    // wins; later duplicates are ignored.
                                    for (int i = 0; i < campaigns.length(); i++) {
                                        JSONObject tempCampaign = campaigns.getJSONObject(i);
                                        if (campaignId == tempCampaign.getInt("campaignID")) {
                                            campaign = tempCampaign;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        widgetFlag = true;
                    } else {

                        IxvoRaSdk.log("InShrScrn", "widget file not writtenIR!!!!");
                    }

                    // Reached with no campaign when the file was never written, the array is
                    // empty, the id is still 0 or no entry matched; each case shows the error
                    // toast and closes.
                    if (campaign == null) {
                        if (!widgetFlag) {
                            IxvoRaSdk.log("InShrScrn", "Campaign Id not matchedIR!!!!");
                        }
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                int identifier = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                                if (identifier != 0) {
                                    String errMsg = getResources().getString(identifier);
                                    if (!(errMsg.isEmpty()) && !(errMsg.equals(null))) {
                                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        IxvoRaSdk.sdkClosed = true;
                        finish();
                        return;
                    }

                    // A missing key throws, and the catch below ends the screen with the error
                    // message instead of building it from the fields read so far.
                    shareText = campaign.getString("shareText");
                    whatsappText = campaign.getString("whatsapp");
                    tncText = campaign.getString("tnc");
                    howItWorksText = campaign.getString("howItWorks");
                    // Html.fromHtml turns the HTML mail body into styled text and String.valueOf
                    // keeps only its characters, so e.g. "<b>Hi</b>" becomes "Hi".
                    inviteMailBody = String.valueOf(Html.fromHtml(campaign.getString("inviteMail")));
                    inviteMailSubject = campaign.getString("inviteMailSubj");
                    shareButtonsJson = campaign.getJSONArray("shareBtns");
                    // getInt throws when home_form_type is missing, which ends the screen through
                    // the catch below.
                    homeFormType = campaign.getInt("home_form_type");

                    // for form type 0
                    if (homeFormType == 0) {
                        description = campaign.getString("description");
                    } else {
                        // for home_form_type = 1
                        homeDescription = campaign.getJSONObject("description");
                        // Form type 1 needs all three keys; a missing one throws, and the screen
                        // closes with the error toast.
                        homeHeadText = homeDescription.getString("home_head_text");
                        homeDescText = homeDescription.getString("home_desc_text");
                        homeBannerImage = homeDescription.getString("home_simple_banner");

                    }
                } catch (Exception e) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // settings.getString gives the ir_err_msg text, or "Something went
                            // wrong" as its default.
                            Toast.makeText(getApplicationContext(), settings.getString("ir_err_msg", "Something went wrong"), Toast.LENGTH_LONG).show();
                        }
                    });
                    IxvoRaSdk.sdkClosed = true;
                    finish();
                    return;
                }

                // saveUserFile sets this same preference after a successful network fetch, so a
                // later opening of the screen takes the cached path.
                userFileWritten = prefs.getBoolean("UserFileWritten", false);

                if (userFileWritten) {
                    // Cleared here so that buildContentView dismisses the dialog; the catch below
                    // sets it back when the cached data is incomplete.
                    loadingPending = false;
                    JSONObject userFileJson = null;
                    JSONObject stats = null;
                    try {
                        // The stats for this campaign are stored under its id as a string key,
                        // e.g. campaign 17 is read from "userStats2" → "17".
                        userFileJson = referralSdk.readFile("ir_user_" + String.valueOf(bid) + ".txt");
                        userStats = userFileJson.getJSONObject("userStats2");
                        stats = userStats.getJSONObject("" + campaignId);
                    } catch (JSONException e1) {
                        // The user file lacks this campaign: the network result refreshes the
                        // screen and closes the dialog, as when there is no user file.
                        userFileWritten = false;
                        loadingPending = true;
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getSupportLoaderManager().initLoader(0, paramsBundle, ShareScreen.this);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        IxvoRaSdk.sdkClosed = true;
                        finish();
                    }
                    // Only when both the user stats and this campaign's entry were found are the
                    // cached details applied; otherwise the loader supplies them.
                    if (userStats != null) {
                        if (stats != null) {
                            // Posted before buildContentView, so the texts are in place when the
                            // view is built on the main thread.
                            final JSONObject userJson = userFileJson;
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    applyUserDetails(userJson);
                                }
                            });
                        }
                    }
                } else {
                    loadingPending = true;
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            getSupportLoaderManager().initLoader(0, paramsBundle, ShareScreen.this);
                        }
                    });
                }

                // Posted after applyUserDetails on the cached path, and main-looper posts run in
                // order, so the page is built from the filled-in texts and link.
                new Handler(getMainLooper()).post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        buildContentView();

                        // Built by buildContentView just above, so the view is never null here.
                        statsView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    SharedPreferences preferences = getSharedPreferences("IxvoRa", MODE_PRIVATE);
                                    // A referral_stats preference holds a JSON object keyed by
                                    // campaign id; if it is absent, or has no key for this
                                    // campaign, referralStats keeps the value from
                                    // applyUserDetails.
                                    String statsJson = preferences.getString("referral_stats", null);
                                    if (statsJson != null) {
                                        JSONObject statsJsonObj = new JSONObject(statsJson);
                                        String campaignStats = statsJsonObj.getString(String.valueOf(campaignId));
                                        if (campaignStats != null) {
                                            referralStats = campaignStats;
                                        }
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                                // Shows the statistics HTML in a WebView inside a dialog; the
                                // empty listener is enough, because the dialog's positive button
                                // dismisses the dialog on click.
                                RelativeLayout wrapperLayout = new RelativeLayout(context);
                                RelativeLayout.LayoutParams boxParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                boxParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                WebView displayWebView = new WebView(ShareScreen.this);
                                displayWebView.loadDataWithBaseURL(null, referralStats, "text/html", "UTF-8", null);
                                displayWebView.setVerticalScrollBarEnabled(false);
                                displayWebView.setHorizontalScrollBarEnabled(false);
                                wrapperLayout.addView(displayWebView, boxParam);
                                new AlertDialog.Builder(ShareScreen.this)
                                        .setView(wrapperLayout)
                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        })
                                        .create().show();
                            }
                        });


                        // Same condition under which buildContentView creates tncView, so the view
                        // exists whenever the listener is set.
                        if (!TextUtils.isEmpty(tncText)) {
                            tncView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RelativeLayout wrapperLayout = new RelativeLayout(context);
                                    RelativeLayout.LayoutParams boxParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    boxParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView displayWebView = new WebView(ShareScreen.this);
                                    displayWebView.loadDataWithBaseURL(null, tncText, "text/html", "UTF-8", null);
                                    displayWebView.setVerticalScrollBarEnabled(false);
                                    displayWebView.setHorizontalScrollBarEnabled(false);
                                    wrapperLayout.addView(displayWebView, boxParam);
                                    new AlertDialog.Builder(ShareScreen.this)
                                            .setView(wrapperLayout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .create().show();
                                }
                            });
                        }

                        // Same condition under which buildContentView creates howItWorksView.
                        if (!TextUtils.isEmpty(howItWorksText)) {
                            howItWorksView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    RelativeLayout wrapperLayout = new RelativeLayout(context);
                                    RelativeLayout.LayoutParams boxParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    boxParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                    WebView displayWebView = new WebView(ShareScreen.this);
                                    displayWebView.loadDataWithBaseURL(null, howItWorksText, "text/html", "UTF-8", null);
                                    displayWebView.setVerticalScrollBarEnabled(false);
                                    displayWebView.setHorizontalScrollBarEnabled(false);
                                    wrapperLayout.addView(displayWebView, boxParam);
                                    new AlertDialog.Builder(ShareScreen.this)
                                            .setView(wrapperLayout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            })
                                            .create().show();
                                }
                            });
                        }

                        // The clipboard listener is registered only when a referral link is known
                        // at the moment the page is built.
                        if (!TextUtils.isEmpty(referralLink)) {
                            // put clipboard change listener
                            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                                    @Override
                                    public void onPrimaryClipChanged() {
                                        // The "" + turns a null clip text into a string before
                                        // comparing; an event is sent each time the clipboard
                                        // changes to exactly the referral link.
                                        if (("" + clipboard.getText()).equals(referralLink)) {
                                            Log.i("SS", "Clipboard changed to: " + clipboard.getText());
                                            IxvoRaSdk.getInstance(context).sendEvent("referral_link_invites_app");
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * This method is used to build content view only
     */
    private void buildContentView() {

        // ActionBar enabled or disabled on shareScreen
        int actionbar = 1;
        try {
            if (campaign != null) {
                actionbar = campaign.getInt("actionbar_enabled");
            } else {
                int resId = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
                if (resId != 0) {
                    actionbar = getResources().getInteger(resId);
                }
            }
        } catch (JSONException e) {
            int resId = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
            if (resId != 0) {
                actionbar = getResources().getInteger(resId);
            }
        }

        if (actionbar == 1) {
            ActionBarBuilder actionBar = new ActionBarBuilder(this);
            View parent = actionBar.build();
            rootLayout.addView(parent);
        }

        // Example: dpToPx(8) gives 8dp in pixels, so largeMargin is 16dp, and sideMargin further
        // down is 32dp.
        final int smallMargin = settings.dpToPx(8);
        final int largeMargin = smallMargin * 2;

        // Each entry of shareBtns is added as a string; an entry that cannot be read is logged and
        // skipped.
        for (int i = 0; i < shareButtonsJson.length(); i++) {
            try {
                shareButtonIds.add(shareButtonsJson.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the content to at least the screen height when it is shorter than
        // the screen.
        scrollView.setFillViewport(true);

        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(scrollView);

        LinearLayout canvasLayout = new LinearLayout(this);
        canvasLayout.setOrientation(LinearLayout.VERTICAL);
        canvasLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        canvasLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(canvasLayout);

        // WebView to show description of page
        webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Form type 1 renders buildHomeHtml's output and any other type renders the description
        // HTML; both may still contain placeholders on the network path until applyUserDetails
        // reloads them.
        if (homeFormType == 1) {
            boolean fromAssets = buildHomeHtml();

            // A banner that is one of the app's drawables needs the android_res drawable base URL;
            // in every other case the base is null.
            if (fromAssets) {
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
            } else {
                webView.loadDataWithBaseURL("file:///android_res/drawable/", htmlContent, "text/html", "utf-8", null);
            }

        } else {
            webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
        }

        // set layout after pageLoaded
        webView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (webView.getMeasuredHeight() != 0) {
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {

                            webView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            webView.requestLayout();
                        }
                    });

                    webView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        canvasLayout.addView(webView);


        LinearLayout referralLinkLayout = new LinearLayout(this);
        referralLinkLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams refParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // sideMargin is four times smallMargin, i.e. 32dp; the top margin of 90 and bottom margin
        // of 20 are raw pixels.
        int sideMargin = largeMargin * 2;
        refParams.setMargins(sideMargin, 90, sideMargin, 20);
        referralLinkLayout.setLayoutParams(refParams);
        //This bit is responsible for border
        int identifier = getResources().getIdentifier("dotted", "drawable", getPackageName());
        if (identifier != 0) {
            referralLinkLayout.setBackgroundResource(identifier);
        } else {
            GradientDrawable strokeBox = new GradientDrawable();
            strokeBox.setColor(Color.TRANSPARENT);
            strokeBox.setStroke(settings.dpToPx(1), Color.parseColor("#aaaaaa"), settings.dpToPx(3), settings.dpToPx(2));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                referralLinkLayout.setBackground(strokeBox);
        }
        referralLinkLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The weights 1.100 + 0.005 + 0.300 add up to this sum, so the link takes about 78% of the
        // row width, the divider about 0.4% and the share icon about 21%.
        referralLinkLayout.setWeightSum(1.405f);
        referralLinkLayout.setPadding(0, -7, 0, -7);


        linkView.setTextIsSelectable(true);
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.100f);
        linkView.setLayoutParams(linkParams);
        linkView.setTextColor(Color.DKGRAY);
        linkView.setText(referralLink);
        linkView.setGravity(Gravity.CENTER_HORIZONTAL);
        linkView.setPadding(10, 5, 10, 5);
        linkView.setTypeface(typeface);
        referralLinkLayout.addView(linkView);

        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.005f));
        divider.setBackgroundColor(Color.BLACK);
        referralLinkLayout.addView(divider);

        ImageView shareImg = new ImageView(this);
        LinearLayout.LayoutParams shareImgParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.300f);
        shareImg.setLayoutParams(shareImgParams);
        int resId = getResources().getIdentifier("share", "drawable", getPackageName());
        if (resId != 0) {
            shareImg.setImageResource(resId);
        } else {
            IxvoRaSdk.log("Image Unavailable", "No 'share.png' image is available in res/drawable folder.");
        }
        // onShareListener sends the link and share text through the system share chooser.
        shareImg.setOnClickListener(onShareListener);
        referralLinkLayout.addView(shareImg);

        // The row is built in every case but added to the page only when button id "9" is
        // configured.
        if (shareButtonIds.contains("9")) {
            canvasLayout.addView(referralLinkLayout);
        }

        // The share buttons read these values when pressed. If the user details are applied later,
        // through the network path, applyUserDetails puts the replaced texts and link here.
        share.putString("bid_e", bidEncoded);
        share.putInt("bid", bid);
        share.putInt("userID", userId);
        share.putInt("campaignID", campaignId);
        share.putString("referral_link", referralLink);
        share.putString("popup_shareText", shareText);
        share.putString("inviteMail", inviteMailBody);
        share.putString("whatsp_txt", whatsappText);
        share.putString("shareSubject", inviteMailSubject);
        // ShareButtonsView builds the share buttons from the configured ids and the share Bundle;
        // the buttons are added only when it returns a view.
        ShareButtonsView shareButtonsView = new ShareButtonsView(this, this.shareButtonIds, share);
        View shareButtons = shareButtonsView.getView();
        if (shareButtons != null) {
            canvasLayout.addView(shareButtons);
        }

        statsView = new TextView(this);
        LinearLayout.LayoutParams myStatsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myStatsParams.setMargins(largeMargin, largeMargin, largeMargin, largeMargin);
        statsView.setLayoutParams(myStatsParams);
        // The ir_stats string replaces the default label when it exists and is not empty.
        int resourceId = getResources().getIdentifier("ir_stats", "string", getPackageName());
        if (resourceId != 0) {
            String statsText = getResources().getString(resourceId);
            if (statsText.isEmpty() || statsText.equals(null)) {
                statsView.setText("My Referral Statistics");
            } else {
                statsView.setText(statsText);
            }
        } else {
            statsView.setText("My Referral Statistics");
        }
        statsView.setTextColor(Color.GRAY);
        statsView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        statsView.setTypeface(typeface);
        canvasLayout.addView(statsView);

        LinearLayout linearStatsLayout = new LinearLayout(this);
        linearStatsLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearStatsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Row holding the terms link, a "|" separator and the how-it-works link; the separator is
        // added only when both links are present.
        linearStatsLayout.setWeightSum(2f);
        canvasLayout.addView(linearStatsLayout);
        if (!TextUtils.isEmpty(tncText)) {

            tncView = new TextView(this);
            LinearLayout.LayoutParams myLinksParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            myLinksParams.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);
            tncView.setLayoutParams(myLinksParams);
            resourceId = getResources().getIdentifier("ir_tnc", "string", getPackageName());
            if (resourceId != 0) {
                String tncTv = getResources().getString(resourceId);
                if (tncTv.isEmpty() || tncTv.equals(null)) {
                    tncView.setText("Terms And Conditions");
                } else {
                    tncView.setText(tncTv);
                }
            } else {
                tncView.setText("Terms And Conditions");
            }
            tncView.setTextColor(Color.GRAY);
            tncView.setTypeface(typeface);
            linearStatsLayout.addView(tncView);
        }

        if (!TextUtils.isEmpty(tncText) && !TextUtils.isEmpty(howItWorksText)) {
            TextView separatorLabel = new TextView(this);
            LinearLayout.LayoutParams myLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            myLabelParams.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);
            separatorLabel.setLayoutParams(myLabelParams);
            separatorLabel.setText("|");
            separatorLabel.setTextColor(Color.GRAY);
            separatorLabel.setTypeface(typeface);
            linearStatsLayout.addView(separatorLabel);
        }

        if (!TextUtils.isEmpty(howItWorksText)) {
            howItWorksView = new TextView(this);
            LinearLayout.LayoutParams myLinksParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            myLinksParams.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);
            howItWorksView.setLayoutParams(myLinksParams);
            resourceId = getResources().getIdentifier("ir_how_it_works", "string", getPackageName());
            if (resourceId != 0) {
                String howItWorks = getResources().getString(resourceId);
                if (howItWorks.isEmpty() || howItWorks.equals(null)) {
                    howItWorksView.setText("How It Works");
                } else {
                    howItWorksView.setText(howItWorks);
                }
            } else {
                howItWorksView.setText("How It Works");
            }
            howItWorksView.setTextColor(Color.GRAY);
            howItWorksView.setTypeface(typeface);
            linearStatsLayout.addView(howItWorksView);
        }

        // Set again with the same root so that it now shows the action bar and the scroll view
        // added above.
        setContentView(rootLayout);
        // On the network path the dialog stays up here and is dismissed after applyUserDetails has
        // refreshed the texts.
        if (!loadingPending) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Builds htmlContent for home_form_type 1 from the texts as they are now; false when the
     * banner is one of the app's drawables, which needs the android_res base URL.
     */
    private boolean buildHomeHtml() {
        // Becomes true in every case except a banner name that resolves to one of the app's
        // drawables.
        boolean fromAssets = false;
        // Starts with a stylesheet link, a transparent body style and an open centred div, so the
        // page background lets the screen background show through.
        htmlContent = "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\"><style>body{background: transparent;}</style><div class=\"text-center\">";
        // home_form_type =1 => show banner image because data will come from banner
        // image param , head text and desc text
        if (homeBannerImage.equals("") || homeBannerImage.equals(null) || homeBannerImage.isEmpty()) {
            // no banner image addition
            fromAssets = true;
        } else if (homeBannerImage.endsWith(".jpg") || homeBannerImage.endsWith(".png") || homeBannerImage.endsWith("jpeg") || homeBannerImage.endsWith("gif")) {
            htmlContent = htmlContent + "\n<img src=\"" + homeBannerImage + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
            fromAssets = true;

        } else {
            // find resource from drwaable folder
            int identifier = getResources().getIdentifier(homeBannerImage, "drawable", getPackageName());
            if (identifier != 0) {
                htmlContent = htmlContent + "\n<img src= \"file:///android_res/drawable/" + homeBannerImage + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
            } else {
                fromAssets = true;
            }
        }

        // An empty head text adds nothing; a non-empty one is added as an h3 preceded by a line
        // break.
        if (homeHeadText.equals("") || homeHeadText.equals(null) || homeHeadText.isEmpty()) {
            // nothing

        } else {
            htmlContent = htmlContent + "\n<h3><br />" + homeHeadText + "</h3>";

        }

        if (homeDescText.equals("") || homeDescText.equals(null) || homeDescText.isEmpty()) {
            // nothing

        } else {
            // A non-empty description text is added as a paragraph with the "lead" class.
            htmlContent = htmlContent + "\n<p class=\"lead\">" + homeDescText + "</p>";

        }

        htmlContent = htmlContent + "\n</div>";
        return fromAssets;
    }

    /**
     * Writes the raw user-details response to ir_user_<bid>.txt in private app storage, then sets
     * UserFileWritten. If opening or writing throws, the flag is not set, so the next opening
     * fetches again; the error is only logged.
     */
    private void saveUserFile(String s, String bid) {
        try {
            String filename = "ir_user_" + bid + ".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(s);
            outputStreamWriter.close();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("UserFileWritten", true);
            editor.apply();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: !!!!!!!!!!!!" + e);
        }
    }

    /**
     * Loader results are not used here. The background task applies its data itself, and this
     * only destroys the loader.
     */
    @Override
    public void onLoadFinished(Loader<JSONObject> jsonObjectOrRequestLoader, JSONObject jsonObject) {
        getSupportLoaderManager().destroyLoader(jsonObjectOrRequestLoader.getId());
    }

    /**
     * Reads userID, email, fname and referral_code, then this campaign's referral_link,
     * unique_code and referral_stats. It then replaces the placeholders {unique code}, {referral
     * link}, {referrer code}, {customer name} and {customer email} in the mail body, mail subject,
     * share text, the whatsapp text and the page texts. A null value, or the string "null" that
     * org.json gives for a JSON null, becomes an empty string. Example: shareText "Use {referrer
     * code}" with referral_code "AB12" becomes "Use AB12". It runs on the main thread in both
     * paths.
     */
    public void applyUserDetails(JSONObject jsonObject) {
        try {
            userId = jsonObject.getInt("userID");
            email = jsonObject.getString("email");
            firstName = jsonObject.getString("fname");
            referralCode = jsonObject.getString("referral_code");
            JSONObject stats = null;


            try {
                // The campaign's stats are looked up by campaignId as a string key, as in the
                // cached read in onCreate.
                stats = jsonObject.getJSONObject("userStats2").getJSONObject("" + campaignId);
                referralLink = stats.getString("referral_link");
                uniqueCode = stats.getString("unique_code");
                referralStats = stats.getString("referral_stats");
            } catch (Exception e) {
                e.printStackTrace();
                IxvoRaSdk.log("INShrScrn", "Parameter missing in response from user details");
                // A missing stats entry or key shows the ir_err_msg text, or "Something went
                // wrong", then marks the SDK closed and finishes.
                int identifier = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                if (identifier != 0) {
                    String errMsg = getResources().getString(identifier);
                    if (errMsg.equals(null) || errMsg.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                }
                IxvoRaSdk.sdkClosed = true;
                finish();
            }

            if (uniqueCode == null || uniqueCode.equals("null")) {
                inviteMailBody = inviteMailBody.replace("{unique code}", "");
                inviteMailSubject = inviteMailSubject.replace("{unique code}", "");
                shareText = shareText.replace("{unique code}", "");
                whatsappText = whatsappText.replace("{unique code}", "");
                // Page texts are replaced only for the form type that was loaded: head and
                // description texts for type 1, the description string otherwise.
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{unique code}", "");
                        homeDescText = homeDescText.replace("{unique code}", "");
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{unique code}", "");
                    }
                }
            } else {
                inviteMailBody = inviteMailBody.replace("{unique code}", uniqueCode);
                inviteMailSubject = inviteMailSubject.replace("{unique code}", uniqueCode);
                shareText = shareText.replace("{unique code}", uniqueCode);
                whatsappText = whatsappText.replace("{unique code}", uniqueCode);
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{unique code}", uniqueCode);
                        homeDescText = homeDescText.replace("{unique code}", uniqueCode);
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{unique code}", uniqueCode);
                    }
                }
            }
            // The same replacement for the referral link, so the link appears in every text that
            // uses it.
            if (referralLink == null || referralLink.equals("null")) {
                inviteMailBody = inviteMailBody.replace("{referral link}", "");
                inviteMailSubject = inviteMailSubject.replace("{referral link}", "");
                shareText = shareText.replace("{referral link}", "");
                whatsappText = whatsappText.replace("{referral link}", "");
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referral link}", "");
                        homeDescText = homeDescText.replace("{referral link}", "");
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{referral link}", "");
                    }
                }
            } else {
                inviteMailBody = inviteMailBody.replace("{referral link}", referralLink);
                inviteMailSubject = inviteMailSubject.replace("{referral link}", referralLink);
                shareText = shareText.replace("{referral link}", referralLink);
                whatsappText = whatsappText.replace("{referral link}", referralLink);
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referral link}", referralLink);
                        homeDescText = homeDescText.replace("{referral link}", referralLink);
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{referral link}", referralLink);
                    }
                }
            }

            // referralCode comes from the user object, not from the campaign stats.
            if (referralCode == null || referralCode.equals("null")) {
                inviteMailBody = inviteMailBody.replace("{referrer code}", "");
                inviteMailSubject = inviteMailSubject.replace("{referrer code}", "");
                shareText = shareText.replace("{referrer code}", "");
                whatsappText = whatsappText.replace("{referrer code}", "");
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referrer code}", "");
                        homeDescText = homeDescText.replace("{referrer code}", "");
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{referrer code}", "");
                    }
                }
            } else {
                inviteMailBody = inviteMailBody.replace("{referrer code}", referralCode);
                inviteMailSubject = inviteMailSubject.replace("{referrer code}", referralCode);
                shareText = shareText.replace("{referrer code}", referralCode);
                whatsappText = whatsappText.replace("{referrer code}", referralCode);
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{referrer code}", referralCode);
                        homeDescText = homeDescText.replace("{referrer code}", referralCode);
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{referrer code}", referralCode);
                    }
                }
            }
            if (firstName == null || firstName.equals("null")) {
                inviteMailBody = inviteMailBody.replace("{customer name}", "");
                inviteMailSubject = inviteMailSubject.replace("{customer name}", "");
                shareText = shareText.replace("{customer name}", "");
                whatsappText = whatsappText.replace("{customer name}", "");
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer name}", "");
                        homeDescText = homeDescText.replace("{customer name}", "");
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{customer name}", "");
                    }
                }
            } else {
                inviteMailBody = inviteMailBody.replace("{customer name}", firstName);
                inviteMailSubject = inviteMailSubject.replace("{customer name}", firstName);
                shareText = shareText.replace("{customer name}", firstName);
                whatsappText = whatsappText.replace("{customer name}", firstName);
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer name}", firstName);
                        homeDescText = homeDescText.replace("{customer name}", firstName);
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{customer name}", firstName);
                    }
                }
            }
            if (email == null || email.equals("null")) {
                inviteMailBody = inviteMailBody.replace("{customer email}", "");
                inviteMailSubject = inviteMailSubject.replace("{customer email}", "");
                shareText = shareText.replace("{customer email}", "");
                whatsappText = whatsappText.replace("{customer email}", "");
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer email}", "");
                        homeDescText = homeDescText.replace("{customer email}", "");
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{customer email}", "");
                    }
                }
            } else {
                inviteMailBody = inviteMailBody.replace("{customer email}", email);
                inviteMailSubject = inviteMailSubject.replace("{customer email}", email);
                shareText = shareText.replace("{customer email}", email);
                whatsappText = whatsappText.replace("{customer email}", email);
                if (homeFormType == 1) {
                    if (homeDescription != null) {
                        homeHeadText = homeHeadText.replace("{customer email}", email);
                        homeDescText = homeDescText.replace("{customer email}", email);
                    }
                } else {
                    if (description != null) {
                        description = description.replace("{customer email}", email);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            IxvoRaSdk.sdkClosed = true;
            finish();
        }

        // This is only the network path. In that case buildContentView has already loaded the page
        // with unreplaced placeholders, so the page is reloaded here, for type 1 with htmlContent
        // built again from the replaced texts.
        if (!userFileWritten) {
            // If buildContentView has not yet created the page view, a new one is created here so
            // the reload below has a view to work on.
            if (webView == null)
                webView = new WebView(this);
            // Runs on the main thread; for type 1 htmlContent is rebuilt from the texts that now
            // have their placeholders replaced.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (homeFormType == 1) {
                        buildHomeHtml();
                        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                    } else {
                        webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
                    }
                    webView.reload();
                    // set layout after pageLoaded
                    webView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (webView.getMeasuredHeight() != 0) {
                                webView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        webView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        webView.requestLayout();
                                        webView.invalidate();
                                    }
                                });

                                webView.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });
                    webView.invalidate();
                }
            });

            // Puts the filled-in link and texts into linkView and the share Bundle, then dismisses
            // the loading dialog that buildContentView left up.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    linkView.setText(referralLink);
                    share.putString("referral_link", referralLink);
                    share.putString("popup_shareText", shareText);
                    share.putString("inviteMail", inviteMailBody);
                    share.putString("whatsp_txt", whatsappText);
                    share.putString("shareSubject", inviteMailSubject);
                    linkView.invalidate();
                    rootLayout.invalidate();
                    if (homeFormType == 1) {
                        if (webView != null) {
                            if (htmlContent != null) {
                                webView.invalidate();
                            }
                        }
                    } else {
                        if (webView != null) {
                            if (description != null) {
                                webView.invalidate();
                            }
                        }
                    }

                    loadingDialog.dismiss();
                }
            });
        }
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {
        // The loader's result is always null; loadInBackground itself saves the response and posts
        // applyUserDetails, so onLoadFinished only destroys the loader.
        return new AsyncTaskLoader<JSONObject>(this) {

            @Override
            public JSONObject loadInBackground() {
                Uri.Builder builder;
                // Reads the identifiers and stored user fields from the same preferences file
                // onCreate uses; missing email, fname, mobile and custom values are sent as empty
                // strings.
                SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
                int bid = prefs.getInt("bid", 0);
                String bid_e = prefs.getString("bid_e", null);
                String androidId = prefs.getString("android_id", null);
                String email = prefs.getString("email", "");
                String fname = prefs.getString("fname", "");
                String mobile = prefs.getString("mobile", "");
                String customValue = prefs.getString("customValues", "");
                HttpURLConnection urlConnection = null;
                try {
                    // path() replaces any path already in backend_url with
                    // campaign/mobile_app/userDetails, so only the scheme and host of that
                    // preference are kept.
                    builder = Uri.parse(prefs.getString("backend_url", "https://api.sharing-backend.example")).buildUpon()
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", "" + bid)
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("mobile", mobile)
                            .appendQueryParameter("fname", fname)
                            .appendQueryParameter("customValue", customValue)
                            .appendQueryParameter("subscriptionID", subscriptionId);
                    // The campaign id is omitted when it is still 0, and android_id only when one
                    // is stored.
                    if (campaignId != 0) {
                        builder.appendQueryParameter("campaignID", "" + campaignId);
                    }
                    if (androidId != null) {
                        builder.appendQueryParameter("android_id", androidId);
                    }
                    Uri uri = builder.build();
                    URL url = new URL(uri.toString());

                    urlConnection = (HttpURLConnection) url.openConnection();
                    // The timeouts are a 10-second read timeout and a 15-second connect timeout.
                    // If either expires, the IOException is logged and the screen closes.
                    urlConnection.setReadTimeout(10000 /* milliseconds */);
                    urlConnection.setConnectTimeout(15000 /* milliseconds */);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    // Retrieve the response body as an InputStream.
                    InputStream stream = urlConnection.getInputStream();

                    Reader reader = new InputStreamReader(stream, "UTF-8");
                    // Reads the body in chunks of up to 256 characters until read returns -1, then
                    // parses the whole text as one JSON object.
                    char[] rawBuffer = new char[256];
                    StringBuilder buffer = new StringBuilder();
                    int readSize;
                    while ((readSize = reader.read(rawBuffer)) != -1) {
                        buffer.append(rawBuffer, 0, readSize);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(buffer.toString());
                    String authentication = json.getString("Authentication");
                    int userId = json.getInt("userID");
                    // Accepted only when Authentication is "success" and userID is non-zero; any
                    // other response marks the SDK closed and finishes without saving.
                    if (authentication.equals("success") && userId != 0) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // commit writes the returned email, fname and mobile synchronously, so the
                        // next request sends these values.
                        editor.putString("email", json.getString("email"));
                        editor.putString("fname", json.getString("fname"));
                        editor.putString("mobile", json.getString("mobile"));
                        editor.commit();
                        // Saving the response sets UserFileWritten, so the next opening of the
                        // screen uses the cached path instead of this request.
                        saveUserFile(String.valueOf(json), String.valueOf(bid));
                        // Cleared before applyUserDetails is posted, so a buildContentView that
                        // runs after this point dismisses the dialog itself.
                        loadingPending = false;
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                applyUserDetails(json);
                            }
                        });
                    } else {
                        IxvoRaSdk.log("INShrScrn", "Improper response from user details");
                        IxvoRaSdk.sdkClosed = true;
                        finish();
                    }
                    // Returning here skips the closing code below; that code runs only after one
                    // of the catches.
                    return null;
                } catch (IOException e) {
                    Log.w(getClass().getName(), "IOException processing remote request ", e);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Exception processing remote request ", e);
                } finally {
                    // Closes the connection whether the request succeeded, was rejected or threw.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // A failed request closes the screen, as a rejected one does.
                IxvoRaSdk.sdkClosed = true;
                finish();
                return null;
            }

            @Override
            protected void onStartLoading() {
                // Every start of the loader runs a fresh request, since this loader keeps no
                // result to deliver.
                forceLoad();
            }
        };
    }

    /**
     * The loader holds no data, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectOrRequestLoader) {

    }

    /**
     * If the activity is destroyed while still loading, the dialog is dismissed, which avoids
     * leaking the window, and the SDK is marked closed. The clipboard listener goes with the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clipListener is set only when the referral link was known at build time.
        if (clipListener != null) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            IxvoRaSdk.sdkClosed = true;
        }
    }


    /**
     * Sends "<referralLink> <shareText>" as plain text with inviteMailSubject as subject, e.g.
     * link L and text T give "L T", through a chooser titled "Share via".
     */
    private View.OnClickListener onShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = referralLink + " " + shareText;
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, inviteMailSubject);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }
    };

}

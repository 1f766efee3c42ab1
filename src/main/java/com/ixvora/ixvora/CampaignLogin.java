/*
 * Shows a sign-up form for one campaign and, when the server accepts the entered details, opens
 * that campaign. onCreate sets the root background from app resources, shows a blocking loading
 * dialog, and starts a worker thread that waits for the SDK's widget file, picks the campaign and
 * copies its fields into this activity. The worker then posts buildLayout and the listener wiring
 * to the main thread, so those fields must be set before any view is built. Submitting checks the
 * email or the mobile number, depending on login type, and then starts loader 0, which sends the
 * entered values as a GET request. onLoadFinished saves the user data to preferences and a private
 * file, opens the campaign and finishes.
 */
package com.ixvora.ixvora;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for its own loader, always with ID 0, so each submission runs through
 * onCreateLoader and onLoadFinished on this same instance.
 */
public class CampaignLogin extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {
    LinearLayout loadingLayout, rootLayout;
    /**
     * Created and shown in onCreate. It is dismissed at the end of buildLayout, or in onDestroy if
     * the screen closes before the form is built.
     */
    AlertDialog loadingDialog = null;
    Typeface typeface;
    AlertDialog.Builder dialogBuilder;
    ProgressBar progressBar;
    SharedPreferences prefs;
    /**
     * Reads named string resources with a fallback value; it is used for the error toast on the
     * worker thread's exception path.
     */
    ResourceConfig settings;
    IxvoRaSdk sdk;
    String subscriptionId;
    JSONObject boxDescJson;
    private JSONObject campaign;
    /**
     * name, email and mobile are copied from the inputs just before submitForm. The loader's
     * background thread reads them when it builds the request.
     */
    private String boxDescHtml, termsText, howItWorksText, name, email, mobile, encryptedBid;
    private LinearLayout formLayout;
    private AutoCompleteTextView nameInput, emailInput, mobileInput;
    private Button submitButton;
    private TextView termsLink, howItWorksLink;
    /**
     * A hide flag of 0 means the field is added to the form. loginType 2 selects mobile-number
     * validation and any other value selects email validation. loginFormType 0 means boxDesc is
     * raw HTML. padding and margin stay 0 until buildLayout sets them.
     */
    private int bid, campaignId, hideName, hideEmail, hideMobile, loginType, loginFormType, padding, margin;
    /**
     * Serves as both the minimum accepted length and the hard input cap for the mobile field, so a
     * valid mobile entry has exactly this many characters.
     */
    private int mobileDigitLimit;

    /**
     * Filled from the boxDesc object when loginFormType is not 0. buildLayout reads them only when
     * loginFormType is 1.
     */
    private String headText, descText, bannerImage;
    private String htmlContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        settings = new ResourceConfig(this);
        // getIdentifier returns 0 when no string resource has this name, and that case falls to
        // the color-resource branch at the bottom.
        int bg = getResources().getIdentifier("ir_screenBackgroundImg", "string", getPackageName());
        if (bg != 0) {
            String bgDrawable = getString(bg);
            int imgBg = getResources().getIdentifier(bgDrawable, "drawable", getPackageName());
            // A value ending in an image extension is handed to ImageDownloadTask. The background
            // is applied later, from the callback, once a bitmap arrives.
            if (bgDrawable.endsWith(".jpg") || bgDrawable.endsWith(".png") || bgDrawable.endsWith(".jpeg") || bgDrawable.endsWith(".gif")) {
                new ImageDownloadTask(new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap result) {
                        rootLayout.setBackgroundDrawable(new BitmapDrawable(result));
                    }
                }).execute(bgDrawable);
            } else {
                // A value naming a drawable resource takes priority over the color formats checked
                // below.
                if (imgBg != 0) {
                    Drawable myImage = getResources().getDrawable(imgBg);
                    rootLayout.setBackgroundDrawable(myImage);
                } else if (bgDrawable.startsWith("rgba(")) {
                    // The parsed values go to Color.argb in array order, so element 0 becomes the
                    // alpha channel.
                    int[] rgba = settings.parseRgba(bgDrawable);
                    // setBackground needs API 16, so on older devices this branch leaves the
                    // background unset.
                    if (Build.VERSION.SDK_INT >= 16) {
                        rootLayout.setBackground(new ColorDrawable(Color.argb(rgba[0], rgba[1], rgba[2], rgba[3])));
                    }
                } else if (bgDrawable.startsWith("#")) {
                    // Only the seven-character #RRGGBB form is used directly. For example,
                    // "#80FFFFFF" has nine characters, logs the warning and falls back to the
                    // color resource.
                    if (bgDrawable.length() == 7) {
                        rootLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bgDrawable)));
                    } else {
                        IxvoRaSdk.log("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
                        int colorResId = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                        if (colorResId != 0) {
                            int color = getResources().getColor(colorResId);
                            // A resolved color of 0, which is fully transparent black, is treated
                            // as unset and replaced by white.
                            if (color != 0) {
                                rootLayout.setBackgroundColor(color);
                            } else {
                                rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                            }
                        } else {
                            rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                } else {
                    int colorResId = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                    if (colorResId != 0) {
                        int color = getResources().getColor(colorResId);
                        if (color != 0) {
                            rootLayout.setBackgroundColor(color);
                        } else {
                            rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    } else {
                        rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
            }
        } else {
            // With no background string at all, the color resource is used directly. An exception
            // while reading it is only logged, which leaves the default background.
            int bgColor = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
            if (bgColor != 0) {
                try {
                    rootLayout.setBackgroundColor(getResources().getColor(bgColor));
                } catch (Exception ex) {
                    Log.i("Exception", "Color Code is empty in Colors.xml file");
                }
            } else {
                rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }

        // A missing resource or a non-positive value gives 10. For example, a configured 0 gives
        // 10 and a configured 8 gives 8.
        int limit = getResources().getIdentifier("ir_MobieNoDigitLimit", "integer", getPackageName());
        if (limit != 0) {
            int digitlimit = getResources().getInteger(limit);
            mobileDigitLimit = digitlimit > 0 ? digitlimit : 10;
        } else {
            mobileDigitLimit = 10;
        }

        // The root is attached now so the loading dialog has a window behind it. It stays empty
        // until buildLayout adds the form.
        setContentView(rootLayout);
        // This spinner belongs only to the loading dialog. The spinner shown while a submission is
        // running is the separate progressBar field.
        ProgressBar pBar = new ProgressBar(CampaignLogin.this, null, android.R.attr.progressBarStyleInverse);
        pBar.setIndeterminate(true);

        // ir_fontStyle names a font file in assets. An empty value keeps the default typeface.
        int fontId = getResources().getIdentifier("ir_fontStyle", "string", getPackageName());
        if (fontId != 0) {
            String font = getString(fontId);
            if (!font.equals("") && !font.equals(null) && !font.isEmpty()) {
                typeface = Typeface.createFromAsset(getAssets(), font);
            } else {
                typeface = Typeface.DEFAULT;
            }
        } else {
            typeface = Typeface.DEFAULT;
        }

        loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        loadingLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingLayout.setBackgroundColor(Color.WHITE);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setPadding(0, 30, 0, 30);
        loadingLayout.addView(pBar);

        TextView loadingText = new TextView(this);
        int loading = getResources().getIdentifier("ir_loading_message", "string"
                , getPackageName());
        if (loading != 0) {
            String msg = getResources().getString(loading);
            if (!msg.isEmpty() && !msg.equals(null)) {
                loadingText.setText(msg);
            } else {
                loadingText.setText("Please wait. Page is loading...");
            }
        } else {
            loadingText.setText("Please wait. Page is loading...");
        }
        loadingText.setTypeface(null, Typeface.BOLD);
        loadingText.setBackgroundColor(Color.WHITE);
        loadingText.setTextColor(Color.GRAY);
        loadingText.setPadding(30, 0, 0, 0);
        loadingText.setTextSize(14);
        loadingText.setGravity(Gravity.CENTER_VERTICAL);
        loadingText.setTypeface(typeface);
        loadingLayout.addView(loadingText);
        dialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user cannot dismiss it with back while the
        // campaign is still loading.
        dialogBuilder.setView(loadingLayout).setCancelable(false);

        loadingDialog = dialogBuilder.create();
        loadingDialog.show();

        // This must run before any submission, because submitForm adds and removes progressBar
        // without checking it for null.
        createProgressBar();
        sdk = IxvoRaSdk.getInstance(this);

        // These preferences are read under the same "IxvoRa" name used by saveUserFile and
        // onLoadFinished. A missing bid gives 0 and a missing subscription ID gives an empty
        // string.
        prefs = this.getSharedPreferences("IxvoRa", MODE_PRIVATE);
        bid = prefs.getInt("bid", 0);
        encryptedBid = prefs.getString("bid_e", null);
        subscriptionId = prefs.getString("subscriptionID", "");
        // The launching intent must carry this bundle extra. A campaignID of 0, which is also what
        // a missing key returns, means the widget's default campaign is used.
        campaignId = getIntent().getBundleExtra("com.ixvora.sdk.campaignlogin.params").getInt("campaignID");

        // A worker thread is used because the wait below sleeps for up to ten seconds and reads a
        // file. Anything that touches views is posted back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Wait up to ten seconds for the widget file to be written
                    JSONObject widget = null;
                    // The flag is checked before each sleep, so a file that is already written is
                    // read at once. If the flag never appears, widget stays null after about ten
                    // seconds.
                    for (int n = 0; n < 10; ++n) {
                        if (prefs.getBoolean("WidgetFileWritten", false)) {
                            // The file name is derived from the bid; for example, bid 42 reads
                            // ir_widget_42.txt.
                            widget = sdk.readFile("ir_widget_" + String.valueOf(bid) + ".txt");
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, and the loop goes on to its next
                            // check.
                            e.printStackTrace();
                        }
                    }
            
                    if (null != widget) {
                        JSONArray campaignArr = widget.getJSONArray("campaigns");
                        if (campaignArr.length() > 0) {
                            // default_campaign is consulted only when the intent gave no ID. If it
                            // is also 0, campaign stays null.
                            if (campaignId == 0) {
                                campaignId = widget.getInt("default_campaign");
                            }
                            if (campaignId != 0) {
                                // The first entry whose campaignID matches is used, and any later
                                // duplicates are ignored.
                                for (int i = 0; i < campaignArr.length(); i++) {
                                    JSONObject cmp = campaignArr.getJSONObject(i);
                                    if (campaignId == cmp.getInt("campaignID")) {
                                        campaign = cmp;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        IxvoRaSdk.log("InCmpLogin", "widget file not writtenIR!!!!");
                    }
                    // campaign is null when the widget file never arrived, when its campaign list
                    // is empty, or when no entry matched the ID.
                    if (null == campaign) {
                        // The toast is posted to the main looper because this code runs on the
                        // worker thread. finish is called right after posting, without waiting for
                        // the toast.
                        new Handler(CampaignLogin.this.getMainLooper()).post(new Runnable() {
                            public void run() {
                                int id = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                                if (id != 0) {
                                    String errmsg = getResources().getString(id);
                                    if (!errmsg.equals(null) && !errmsg.isEmpty()) {
                                        Toast.makeText(getApplicationContext(), errmsg, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        finish();
                        return;
                    } else {
                        // getString and getInt throw JSONException when a key is missing, which
                        // sends control to the catch block below.
                        termsText = campaign.getString("tnc");
                        howItWorksText = campaign.getString("howItWorks");
                        loginType = campaign.getInt("login_type");
                        loginFormType = campaign.getInt("login_form_type");

                        // Type 0 keeps boxDesc as an HTML string. Any other type reads boxDesc as
                        // an object with head_text, desc_text and simple_banner, and a missing key
                        // there also ends in the catch block.
                        if (loginFormType == 0) {
                            boxDescHtml = campaign.getString("boxDesc");
                        } else {
                             boxDescJson = campaign.getJSONObject("boxDesc");
                             headText = boxDescJson.getString("head_text");
                             descText = boxDescJson.getString("desc_text");
                             bannerImage = boxDescJson.getString("simple_banner");
                        }

                        // A missing hide_name or hide_email key means the field is shown.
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
            
                        // Without hide_mobile, the mobile field is shown only for mobile login
                        // (type 2). Email-login campaigns therefore omit the mobile field by
                        // default.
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
            
                } catch (Exception e) {
                    // A widget file or campaign that lacks a field ends the screen as a missing
                    // campaign does, rather than building the form from the fields read so far.
                    e.printStackTrace();
                    new Handler(CampaignLogin.this.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), settings.getString("ir_err_msg", "Something went wrong"), Toast.LENGTH_LONG).show();
                        }
                    });
                    finish();
                    return;
                }

                // The view work is posted to the main thread. buildLayout has to run first in this
                // Runnable because it creates submitButton, termsLink and howItWorksLink, which
                // the listeners below are attached to.
                new Handler(CampaignLogin.this.getMainLooper()).post(new Runnable() {
                     public void run() {
                         buildLayout();
                         submitButton.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 // All three inputs are read even if hidden. A hidden input is
                                 // never added to the form, so its text is empty.
                                 name = nameInput.getText().toString();
                                 email = emailInput.getText().toString();
                                 mobile = mobileInput.getText().toString();
                                 if (TextUtils.isEmpty(name)) {
                                     name = "";
                                 }
                                 if (loginType == 2) {
                                     // For example, with a limit of 10, "98765" fails the length
                                     // check and "9876543210" passes. Longer input cannot be typed
                                     // because the length filter caps it at the limit.
                                     if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches() || mobile.length() < mobileDigitLimit) {
                                         showValidationError();
                                         return;
                                     }
                                 } else {
                                     // In email mode the mobile text is not checked and is sent as
                                     // typed.
                                     if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                         showValidationError();
                                         return;
                                     }
                                 }
                                 // name, email and mobile are already stored in fields, and
                                 // submitForm's loader reads them from there.
                                 submitForm();
                             }
                         });
                         // The listener is attached only when the terms text is present, which is
                         // the same condition under which buildLayout creates termsLink. Otherwise
                         // termsLink is null.
                         if (!TextUtils.isEmpty(termsText)) {
                             termsLink.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     RelativeLayout rl = new RelativeLayout(CampaignLogin.this);
                                     RelativeLayout.LayoutParams relPar = new RelativeLayout.LayoutParams(
                                             RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                     relPar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                     WebView terms = new WebView(CampaignLogin.this);
                                     // The campaign's terms HTML is loaded from a string with a
                                     // null base URL, so only absolute resource URLs in it can
                                     // resolve.
                                     terms.loadDataWithBaseURL(null, termsText, "text/html", "UTF-8", null);
                                     rl.addView(terms, relPar);
                                     new AlertDialog.Builder(CampaignLogin.this)
                                             .setView(rl)
                                             .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                 // The handler is empty on purpose. AlertDialog
                                                 // dismisses itself when any of its buttons is
                                                 // clicked.
                                                 public void onClick(DialogInterface dialog, int id) {}
                                             })
                                             .create().show();
                                 }
                             });
                         }
                         // This mirrors the terms link: the listener is attached only when
                         // buildLayout created howItWorksLink, and the dialog shows the
                         // how-it-works HTML.
                         if (!TextUtils.isEmpty(howItWorksText)) {
                             howItWorksLink.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     RelativeLayout rl = new RelativeLayout(CampaignLogin.this);
                                     RelativeLayout.LayoutParams relPar = new RelativeLayout.LayoutParams(
                                             RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                     relPar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                     WebView tnc = new WebView(CampaignLogin.this);
                                     tnc.loadDataWithBaseURL(null, howItWorksText, "text/html", "utf-8", null);
                                     rl.addView(tnc, relPar);
                                     new AlertDialog.Builder(CampaignLogin.this)
                                             .setView(rl)
                                             .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int id) {}
                                             })
                                             .create().show();
                                 }
                             });
                         }
                     }
                 });
            }
        }).start();
    }

    /**
     * Must run on the main thread after the worker thread has copied the campaign fields. It
     * appends everything to rootLayout, sets it as the content view again and dismisses the
     * loading dialog.
     */
    private void buildLayout() {
        // A campaign's actionbar_enabled value takes priority. If that key is missing, or no
        // campaign is set, the ir_showActionbarOnScreen resource is used, and without that
        // resource the default is 1. Only the value 1 adds the action bar.
        int showActionbarOnScreen = 0;
        try {
            if (null != campaign) {
                showActionbarOnScreen = campaign.getInt("actionbar_enabled");
            } else {
                int id = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
                if (id != 0) {
                    showActionbarOnScreen = getResources().getInteger(id);
                } else {
                    showActionbarOnScreen = 1;
                }
            }
        } catch (JSONException e) {
            int id = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
            if (id != 0) {
                showActionbarOnScreen = getResources().getInteger(id);
            } else {
                showActionbarOnScreen = 1;
            }
        }

        if (showActionbarOnScreen == 1) {
            ActionBarBuilder actionBar = new ActionBarBuilder(CampaignLogin.this);
            rootLayout.addView(actionBar.build());
        }
        
        // With a density of 2.0, padding is 16 px and margin is 32 px. Both are used for spacing
        // throughout the form below.
        padding = dpToPx(8);
        margin = padding * 2;

        ScrollView parentScrollView = new ScrollView(this);
        
        // The root's children appear in this order: the optional action bar, then one scroll view
        // that holds the description, the form and the links.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(parentScrollView);
        
        LinearLayout childLayout = new LinearLayout(this);
        childLayout.setOrientation(LinearLayout.VERTICAL);
        childLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        childLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        parentScrollView.addView(childLayout);
        
        final WebView webView = new WebView(this);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Only type 1 assembles HTML from the banner, heading and description parts. Every other
        // type loads boxDescHtml as given.
        if (loginFormType == 1) {
            htmlContent = "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\"><style>body{background: transparent;}</style><div class=\"text-center\">";
            boolean baseUrlAssets = true, baseUrlDrawable = false;
            if (!bannerImage.equals("") && !bannerImage.equals(null) && !bannerImage.isEmpty()) {
                if (bannerImage.endsWith(".jpg") || bannerImage.endsWith(".jpeg") || bannerImage.endsWith(".png") || bannerImage.endsWith(".gif")) {
                    htmlContent += "\n<img src=\"" + bannerImage + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                    baseUrlAssets = true;
                } else {
                    int bannerResId = getResources().getIdentifier(bannerImage, "drawable", getPackageName());
                    if (bannerResId != 0) {
                        htmlContent += "\n<img src= \"file:///android_res/drawable/" + bannerImage + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                        baseUrlAssets = false;
                        baseUrlDrawable = true;
                    }
                }
            }

            // The heading and description strings are inserted into the HTML as given, so any
            // markup inside them is rendered.
            if (!headText.equals("") && !headText.equals(null) && !headText.isEmpty()) {
                htmlContent += "\n<h3><br />" + headText + "</h3>";
            }

            if (!descText.equals("") && !descText.equals(null) && !descText.isEmpty()) {
                htmlContent += "\n<p class=\"lead\">" + descText + "</p>";
            }
            
            htmlContent += "\n</div>";
            // The two flags never both end up true, so exactly one of these loads runs.
            if (baseUrlAssets) {
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
            } else if (baseUrlDrawable) {
                webView.loadDataWithBaseURL("file:///android_res/drawable/", htmlContent, "text/html", "utf-8", null);
            }
            
        } else {
            webView.loadDataWithBaseURL(null, boxDescHtml, "text/html", "utf-8", null);
        }
    
        // Once measured, let the web view wrap its content after the page has loaded
        webView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The client is installed only after the view has a non-zero measured height. The
                // listener then removes itself, so this happens only once. Returning true lets the
                // current frame draw.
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
        
        childLayout.addView(webView);
        
        // Initializing formLayout and setting the layout parameters
        formLayout = new LinearLayout(this);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams mFormParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The form gets the larger margin on all four sides, while its inputs are spaced with the
        // smaller padding.
        mFormParams.setMargins(margin, margin, margin, margin);
        formLayout.setLayoutParams(mFormParams);
        formLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        childLayout.addView(formLayout);
        
        // Initializing the name input and setting layout parameters
        nameInput = new AutoCompleteTextView(this);
        LinearLayout.LayoutParams inputNameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputNameParams.setMargins(0, 0, 0, padding);
        nameInput.setLayoutParams(inputNameParams);
        nameInput.setTextColor(Color.DKGRAY);
        nameInput.setHintTextColor(Color.GRAY);
        
        // Setting hint and input type for name.
        int id = getResources().getIdentifier("ir_login_userNameHint", "string", getPackageName());
        if (id != 0) {
            String msg = getResources().getString(id);
            if (!msg.isEmpty() && !msg.equals(null)) {
                nameInput.setHint(msg);
            } else {
                nameInput.setHint("Enter Name");
            }
        } else {
            nameInput.setHint("Enter Name");
        }
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        nameInput.setMaxLines(1);
        nameInput.setSingleLine(true);
        // Next moves focus to the following field. The name field has no action listener of its
        // own, so the keyboard's action key never submits from it.
        nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        
        // Initializing the email input and setting layout parameters 
        emailInput = new AutoCompleteTextView(this);
        LinearLayout.LayoutParams inputEmailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputEmailParams.setMargins(0, 0, 0, padding);
        emailInput.setLayoutParams(inputEmailParams);
        emailInput.setTextColor(Color.DKGRAY);
        emailInput.setHintTextColor(Color.GRAY);
        
        // Setting Hint and input type for Email.
        id = getResources().getIdentifier("ir_login_userEmailHint", "string", getPackageName());
        if (id != 0) {
            String msg = getResources().getString(id);
            if (!msg.isEmpty() && !msg.equals(null)) {
                emailInput.setHint(msg);
            } else {
                emailInput.setHint("Enter Email Address");
            }
        } else {
            emailInput.setHint("Enter Email Address");
        }
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setMaxLines(1);
        emailInput.setSingleLine();
        
        // Initializing the mobile input and setting layout parameters.
        mobileInput = new AutoCompleteTextView(this);
        id = getResources().getIdentifier("ir_login_userMobileHint", "string", getPackageName());
        // The mobile hint is a format string filled with the digit limit. Unlike the other hints,
        // it has no fallback when the resource is missing.
        String msg = getResources().getString(id, mobileDigitLimit);
        LinearLayout.LayoutParams inputMobileParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputMobileParams.setMargins(0, 0, 0, padding);
        InputFilter[] filterArray = new InputFilter[1];
        // The length filter caps the number of characters that can be entered at the digit limit,
        // which matches the minimum checked at submit time.
        filterArray[0] = new InputFilter.LengthFilter(mobileDigitLimit);
        mobileInput.setLayoutParams(inputMobileParams);
        mobileInput.setTextColor(Color.DKGRAY);
        mobileInput.setHintTextColor(Color.GRAY);
        
        // Setting Hint and input type for mobile number.
        mobileInput.setHint(msg);
        mobileInput.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileInput.setMaxLines(1);
        mobileInput.setSingleLine();
        mobileInput.setFilters(filterArray);
        
        // Setting the action on keyboard on click of Return button.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    name = nameInput.getText().toString();
                    email = emailInput.getText().toString();
                    mobile = mobileInput.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        name = "";
                    }
                    if (loginType == 2) {
                        IxvoRaSdk.log("ir_logintype", "ir_logintype = Mobile Number");
                        if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches() || mobile.length() < mobileDigitLimit) {
                            showValidationError();
                            // false is returned on every path, including after a submit, so the
                            // system still performs its default handling for the key or action.
                            return false;
                        }
                    } else {
                        IxvoRaSdk.log("ir_logintype", "ir_logintype = Email Address");
                        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            showValidationError();
                            return false;
                        }
                    }
                    submitForm();
                }
                return false;
            }
        });
        
        // Same handling as the email field, but for Enter or Done in the mobile field. Both fields
        // validate by login type, not by which field triggered the action.
        mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    name = nameInput.getText().toString();
                    email = emailInput.getText().toString();
                    mobile = mobileInput.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        name = "";
                    }
                    if (loginType == 2) {
                        if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches() || mobile.length() < mobileDigitLimit) {
                            showValidationError();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            showValidationError();
                            return false;
                        }
                    }
                    submitForm();
                }
                return false;
            }
        });
        
        // Adding Views to LinearLayout if the fields are not hidden.
        if (hideName == 0) {
            formLayout.addView(nameInput);
        }
        
        if (hideMobile == 0) {
            formLayout.addView(mobileInput);
        }
        
        if (hideEmail == 0) {
            formLayout.addView(emailInput);
        }
        
        // Initializing the Submit Button and setting layout parameters.
        submitButton = new Button(this);
        LinearLayout.LayoutParams submitButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        submitButtonParams.setMargins(0, margin, 0, 0);
        submitButton.setLayoutParams(submitButtonParams);
        
        // Setting button text
        id = getResources().getIdentifier("ir_login_buttonText", "string", getPackageName());
        if (id != 0) {
            String txtButton = getString(id);
            if (!txtButton.equals(null) && !txtButton.isEmpty()) {
                submitButton.setText(txtButton);
            } else {
                submitButton.setText("Register");
            }
        } else {
            submitButton.setText("Register");
        }
        
        // Setting the theme for button
        submitButton.setTypeface(typeface);
        submitButton.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        // The button color and text color are fixed here and not read from resources, unlike the
        // labels and hints.
        submitButton.setBackgroundColor(Color.parseColor("#4cae4c"));
        submitButton.setTextColor(Color.WHITE);
        submitButton.setImeOptions(EditorInfo.IME_ACTION_DONE);
        formLayout.addView(submitButton);
        
        // Adding links layout 
        LinearLayout linkLayout = new LinearLayout(this);
        linkLayout.setOrientation(LinearLayout.HORIZONTAL);
        linkLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linkLayout.setWeightSum(2);
        childLayout.addView(linkLayout);
        
        // Adding termslink if available, Setting parameters.
        if (!TextUtils.isEmpty(termsText)) {
            termsLink = new TextView(this);
            LinearLayout.LayoutParams termsLinkParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            termsLinkParams.setMargins(padding, padding, padding, padding);
            termsLink.setLayoutParams(termsLinkParams);
        
            id = getResources().getIdentifier("ir_tnc", "string", getPackageName());
            if (id != 0) {
                String txtLink = getString(id);
                if (!txtLink.isEmpty() && !txtLink.equals(null)) {
                    termsLink.setText(txtLink);
                } else {
                    termsLink.setText("Terms And Conditions");
                }
            } else {
                termsLink.setText("Terms And Conditions");
            }
            termsLink.setTypeface(typeface);
            linkLayout.addView(termsLink);
        }
        
        // The "|" separator is added only when both links are present, and it sits between them.
        if (!TextUtils.isEmpty(termsText) && !TextUtils.isEmpty(howItWorksText)) {
            TextView separator = new TextView(this);
            LinearLayout.LayoutParams separatorParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            separatorParam.setMargins(padding, padding, padding, padding);
            separator.setLayoutParams(separatorParam);
            separator.setText("|");
            separator.setTypeface(typeface);
            linkLayout.addView(separator);
        }
        
        // Adding HowItWorks link if available, setting parameters
        if (!TextUtils.isEmpty(howItWorksText)) {
            howItWorksLink = new TextView(this);
            LinearLayout.LayoutParams howItWorksLinkParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            howItWorksLinkParams.setMargins(padding, padding, padding, padding);
            howItWorksLink.setLayoutParams(howItWorksLinkParams);
        
            id = getResources().getIdentifier("ir_how_it_works", "string", getPackageName());
            if (id != 0) {
                String txtLink = getString(id);
                if (!txtLink.isEmpty() && !txtLink.equals(null)) {
                    howItWorksLink.setText(txtLink);
                } else {
                    howItWorksLink.setText("How It Works");
                }
            } else {
                howItWorksLink.setText("How It Works");
            }
            howItWorksLink.setTypeface(typeface);
            linkLayout.addView(howItWorksLink);
        }
        setContentView(rootLayout);
        // This is the normal point where the loading dialog closes. If the screen finishes before
        // this line runs, onDestroy dismisses it instead.
        loadingDialog.dismiss();
    }

    /**
     * Chooses the message by login type. It also serves as the failure message for a rejected or
     * failed server request, and each string resource falls back to fixed English text when
     * missing or empty.
     */
    private void showValidationError() {
        if (loginType == 2) {
            int id = getResources().getIdentifier("ir_Invalid_mobie", "string", getPackageName());
            if (id != 0) {
                String str = getResources().getString(id);
                if (!str.isEmpty() && !str.equals(null)) {
                    Toast.makeText(CampaignLogin.this, str, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CampaignLogin.this, "Enter Mobile Number", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(CampaignLogin.this, "Enter Mobile Number", Toast.LENGTH_LONG).show();
            }
        } else {
            int id = getResources().getIdentifier("ir_valid_email", "string", getPackageName());
            if (id != 0) {
                String str = getResources().getString(id);
                if (!str.isEmpty() && !str.equals(null)) {
                    Toast.makeText(CampaignLogin.this, str, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CampaignLogin.this, "Enter Valid Email ID", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(CampaignLogin.this, "Enter Valid Email ID", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at a density of
     * 1.5 gives 4.5 + 0.5 = 5 px, not 4.
     */
    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The caller must already have stored name, email and mobile in their fields. This method
     * hides the keyboard, starts the request and shows the spinner at the bottom of the root.
     */
    private void submitForm() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // If no view has focus, getCurrentFocus returns null and the resulting exception is
            // swallowed, so submission goes ahead without hiding the keyboard.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }

        // Start the login loader
        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // initLoader reuses an existing loader with the same ID. The new request is sent
                // only because onLoadFinished destroys loader 0 after every result.
                getSupportLoaderManager().initLoader(0, null, CampaignLogin.this);
            }
        });

        // A view can have only one parent, so the spinner is detached from any earlier submission
        // before it is added again.
        if (progressBar.getParent() != null) {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
        rootLayout.addView(progressBar);
        rootLayout.invalidate();
    }

    /**
     * Overwrites the private file ir_user_<bid>.txt with the raw response; for example, bid 42
     * writes ir_user_42.txt. The UserFileWritten flag is set only after the write succeeds. On an
     * IOException the error is only logged and the flag is left unchanged.
     */
    private void saveUserFile(String sJson, String sBId) {
        try {
            String sFileName = "ir_user_" + sBId + ".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(sFileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(sJson);
            outputStreamWriter.close();
            SharedPreferences.Editor editor = getSharedPreferences("IxvoRa", Context.MODE_PRIVATE).edit();
            editor.putBoolean("UserFileWritten", true);
            editor.apply();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * The id and bundle are ignored. The loader runs loadInBackground off the main thread and
     * returns the parsed response, or null on any failure.
     */
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {
        return new AsyncTaskLoader<JSONObject>(this) {
            @Override
            public JSONObject loadInBackground() {
                HttpURLConnection conn = null;
                try {
                    // path() replaces any path already on the base URL. The entered values, the
                    // bid and the subscription ID are sent as query parameters.
                    Uri.Builder uriBuilder = Uri.parse(prefs.getString("backend_url", "https://www.campaign-service.example")).buildUpon()
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", "" + bid)
                            .appendQueryParameter("bid_e", encryptedBid)
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("mobile", mobile)
                            .appendQueryParameter("fname", name)
                            .appendQueryParameter("subscriptionID", subscriptionId);
                    // campaignId may already hold the widget's default campaign, chosen in
                    // onCreate's worker thread. A value of 0 omits the parameter.
                    if (campaignId != 0) {
                        uriBuilder.appendQueryParameter("campaignID", "" + campaignId);
                    }
                    Uri builtUri = uriBuilder.build();
                    URL url = new URL(builtUri.toString());
                    conn = (HttpURLConnection) url.openConnection();
                    // The connection may take up to 15 s to open, and each read may wait up to 10
                    // s.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // HttpURLConnection throws an IOException here for error status codes, so such
                    // responses also end as a null result.
                    InputStream is = conn.getInputStream();

                    Reader reader = new InputStreamReader(is, "UTF-8");

                    StringBuilder buf = new StringBuilder();
                    char[] buffer = new char[256];
                    // The body is read in chunks of up to 256 characters until read returns -1 at
                    // end of stream.
                    for (int n; (n = reader.read(buffer)) != -1; )
                        buf.append(buffer, 0, n);
                    reader.close();
                    // A body that is not a JSON object throws JSONException, which is caught by
                    // the general catch below and leads to null.
                    return new JSONObject(buf.toString());
                } catch (IOException e) {
                    Log.w(getClass().getName(), "IOException processing remote request ", e);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Exception processing remote request ", e);
                } finally {
                    if (conn != null) {
                        // The connection is released whether the request succeeded or failed.
                        conn.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onStartLoading() {
                // Without forceLoad an AsyncTaskLoader does not start its background work, so
                // every start triggers a new request.
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject result) {
        // Destroying loader 0 lets the next submitForm create a fresh loader instead of receiving
        // this same result again.
        getSupportLoaderManager().destroyLoader(loader.getId());
        rootLayout.removeView(progressBar);
        // A null result means a network or JSON failure and shows the validation message.
        if (result == null) {
            showValidationError();
            return;
        }
        try {
            // Missing keys end in the catch block, which shows the validation message too.
            String loginStatus = result.getString("Authentication");
            int userId = result.getInt("userID");
            // Both conditions are required. For example, {"Authentication":"success","userID":0}
            // shows the validation message, and the comparison is case-sensitive.
            if (null != result && loginStatus.equals("success") && userId != 0) {
                SharedPreferences.Editor editor = this.getSharedPreferences("IxvoRa", MODE_PRIVATE).edit();
                // If any of these three keys is missing, getString throws before apply runs, so
                // none of these values are saved.
                editor.putString("email", result.getString("email"));
                editor.putString("fname", result.getString("fname"));
                editor.putString("mobile", result.getString("mobile"));
                // autoLogin is saved together with the user details returned by the server.
                editor.putBoolean("autoLogin", true);
                editor.apply();
                // The whole response is stored as the user file, named after the bid that was read
                // in onCreate.
                saveUserFile(String.valueOf(result), String.valueOf(bid));

                IxvoRaSdk sdk = IxvoRaSdk.getInstance(this);
                // The campaign is opened before this screen finishes, so the user goes straight to
                // it.
                sdk.openCampaign(campaignId);
                finish();
            } else {
                showValidationError();
            }
        } catch (Exception exception) {
            Log.e(CampaignLogin.class.getName(), "Error processing Sharely API response", exception);
            showValidationError();
        }
    }

    /**
     * The loader is destroyed in onLoadFinished, and no cursor or data is held, so there is
     * nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }

    /**
     * The spinner is created once in onCreate and reused on every submission. It is 100 by 100 px,
     * small and indeterminate.
     */
    public void createProgressBar() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadingDialog is created in onCreate, so it is set here. Dismissing it when it is still
        // showing keeps the window from outliving a screen that finished before buildLayout ran.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

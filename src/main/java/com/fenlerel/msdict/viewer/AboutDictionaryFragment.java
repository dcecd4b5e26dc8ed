/*
 * Shows a dictionary's about screen, either as an AlertDialog built in onCreateDialog or embedded
 * in the main activity through onCreateView when the fragment is not shown as a dialog. Both paths
 * first check that the fragment's dictionary is the current one; if it is not, they queue a
 * DictionaryLoader whose onDone reloads state and rebuilds the screen once loading finishes.
 * loadDictionaryState copies values from DictionaryManager into the m* fields and has to run
 * before buildDocument, which turns those fields and the status text into an Element tree for the
 * ArticleView. With the registration prompt argument set, the dialog gains register and buy
 * buttons; a successful activation comes back through onActivationFinished, which updates the
 * status text and notifies the hosting activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.layout.Element;
import com.fenlerel.layout.TextStyle;
import com.fenlerel.msdict.LoadingIndicator;
import com.fenlerel.msdict.activation.ActivationTask;
import com.fenlerel.msdict.activation.ActivationThread;
import com.fenlerel.msdict.activation.RegistrationKeyDialog;
import com.fenlerel.msdict.activation.TextInputDialog;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.dictionary.FormatException;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryConfig;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.OperationErrorHandler;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.lang.reflect.Field;
import java.util.Locale;

public class AboutDictionaryFragment extends DialogFragment
        implements View.OnClickListener, ActivationTask.ActivationHost {
  /** Callback to notify license state changes. */
  public interface ActivityCallback {
    /**
     * Called from onActivationFinished after a successful registration; the hosting activity has
     * to implement this interface because getActivity() is cast to it.
     */
    void onStateChanged();
  }

  /** Task to load the dependent dictionary. */
  class DictionaryLoader extends OperationErrorHandler {
    /** Creates a new instance of the task. */
    DictionaryLoader(String dictionaryName) {
      // Built with the fragment's own dictionary id, which is handed to OperationErrorHandler.
      super(dictionaryName);

    }

    @Override
    protected Context getContext() {
      // Returns the hosting activity, which is null once the fragment is detached.
      return getActivity();

    }

    /**
     * Show article using new dictionary data.
     */
    @Override
    public void onDone() {
      // Refreshes only when the loaded dictionary is now the current one and the fragment is still
      // attached; otherwise the finished load changes nothing here.
      if (getDictionaryId().equals(DictionaryManager.getInstance(getActivity()).getCurrentDictionaryName())) {
        if (isAdded()) {
          try {
            loadDictionaryState();
          } catch (FormatException e) {
            handleError(e);
          }

          // In dialog mode the first dialog held only a loading title, so dismissing and showing
          // again runs onCreateDialog anew; this time the dictionary is current and the full
          // content is built.
          if (getDialog() != null) {
            // refresh the about dialog
            dismiss();
            show(getFragmentManager(), "AboutDictionaryFragment");
          } else {
            // Falls back to the view in the fragment's own layout when the field has not been set.
            if (articleView == null) {
              articleView = ((ArticleView) getView().findViewById(
                  R.id.about_dict));
            }
            
            try {
              // refresh view
              buildDocument(getActivity());
              articleView.refreshLayout();
              articleView.setBackgroundColor(0xFFFFFFFF);
            } catch (FormatException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  /** Dialog for entering the registration key. */
  RegistrationKeyDialog registrationDialog = null;
  TrialManager registration;
  ActivationThread dictHelper = null;

  ProgressDialog progressDialog = null;

  /** Number of times "Version" has been clicked */
  private int tapCount = 0;

  public AboutDictionaryFragment() {
    // Required empty constructor
  }

  /**
   * Reads one color attribute from the current theme and returns 0xFF0000 when it cannot be
   * resolved; the TypedArray is recycled before returning because it is a pooled resource.
   */
  static int resolveThemeColor(Context context, int attr) {
    int[] attrs = new int[] { attr };
    TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
    int color = ta.getColor(ta.getIndex(0),
        0xFF0000); // we expect to be found
    ta.recycle();
    return color;
  }

  /**
   * Stores the dictionary id and prompt flag as arguments, which survive fragment recreation;
   * getDictionaryId and isRegistrationPrompt read them back.
   */
  static AboutDictionaryFragment newInstance(String dictionary,
                                             boolean queryRegistration) {
    AboutDictionaryFragment fragment = new AboutDictionaryFragment();
    Bundle args = new Bundle();
    args.putString("dictionaryId", dictionary);
    args.putBoolean("registrationPrompt", queryRegistration);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Gets the identifier of the dictionary that the fragment is
   * associated with.
   */
  private String getDictionaryId() {
    // Refreshes the cached id from the arguments on every call; without arguments the last cached
    // value is returned, which is null until one has been read.
    if (getArguments() != null) {
      mDictionaryId = getArguments().getString("dictionaryId");
    }
    return mDictionaryId;
  }

  /** Determines if the articles should be displayed side by side with the dictionary list.*/
  private boolean isMultiPane() {
    // Treated as single-pane while the fragment is detached.
    boolean multiPane = false;
    if (getActivity() != null) {
      multiPane = getActivity().getResources().getBoolean(R.bool.multi_pane_layout);
    }

    return multiPane;
  }

  /** Creates the visual layout for the "About Dictionary" screen. */
  View createAboutView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View result;
    Context context = MSDictApp.asContext(getActivity());
    // One particular package name gets an alternate layout; either layout has to contain the
    // about_dict ArticleView, because it is looked up and cast below.
    if (context.getPackageName().
            contains("oxford.minibulgarian")) {
      result = inflater.inflate(
              R.layout.about_oxford_minibg_dict, container, false);
    } else {
      result = inflater.inflate(
              R.layout.about_dict, container, false);
    }

    final ArticleView articleView = (ArticleView) result
            .findViewById(R.id.about_dict);
    articleView.setNavigationMode(false);
    // One provider object serves as both the image loader and the image drawer of the article.
    AboutImageProvider aiprovider = new AboutImageProvider(
        getActivity(), getActivity().getWindowManager().getDefaultDisplay());
    articleView.setImageLoader(aiprovider);
    articleView.setImageDrawer(aiprovider);
    articleView.setOnLinkListener(new ArticleView.LinkListener() {
      @Override
      public void onLinkAction(String link, String label, LoadingIndicator.LoadingListener loadingListener) {
        if (link != null && link.startsWith("www.")) {
          // looks like a www address, no protocol given
          link = "http://" + link;
        }
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(browser);
      }
      
      // Plain clicks are ignored; only onLinkAction opens the browser.
      @Override
      public void onLinkClick(String link, String label){
      }
    });
    return result;
  }

  /**
   * Changes hyperlink colors for the about dialog.
   */
  void applyColor(int color) {
    // Walks every node from mTailNode onward in tree order and writes the color into the style's
    // pageBreak field of each node that passes the type and attribute test and has a style.
    // Nothing happens when mTailNode is null.
    Element node = mTailNode;
    while (node != null) {
      if (node.getType() == 7 && node.getAttribute(1) != null) {
        TextStyle style = node.getStyle();
        if (style != null) {
          style.pageBreak = color;
        }
      }
      node = node.getNextInTree();
    }
  }

  /** Creates the document that fills the screen. */
  void buildDocument(Context context) throws FormatException {
    // A fresh root is built on every call. The sections below are filled from mDeviceId, mHeadNode
    // and mTailNode, so loadDictionaryState has to have run first or these sections come out
    // empty.
    Element doc = Element.create(0);

    //
    // device id
    //
    Element para = doc.childAt(12);
    {
      TextStyle style = TextStyle.createDefault();
      style.opacity = 2;
      style.flags = 4;
      para.setStyle(style);
      Element span = para.childAt(13);
      // mDeviceId as copied from DictionaryManager in loadDictionaryState.
      span.setAttribute(4, mDeviceId);
    }

    //
    // Selected dictionary
    //
    para = doc.appendChild(mHeadNode);
    {
      TextStyle style = TextStyle.createDefault();
      style.decorationBits = 2;
      style.opacity = 2;
      style.ascent = 2;
      style.descent = 2;
      style.baselineShift = 2;
      style.kerning = 2;
      style.flags = 70;
      // Styles the dictionary's own head node, which was appended as a whole just above.
      para.setStyle(style);
    }

    //
    // Advisory
    //
    doc.childAt(10);
    para = doc.childAt(2);
    {
      TextStyle style = TextStyle.createDefault();
      style.opacity = 2;
      style.flags = 4;
      para.setStyle(style);
      Element span = para.childAt(1);
      // The status text depends on billing and trial state; see getStatusText.
      span.setText(getStatusText());
      // Kept so onActivationFinished can replace the status text in place without rebuilding the
      // whole document.
      mLastNode = span;
    }

    //
    // General information
    //
    doc.childAt(10);
    {
      TextStyle style = TextStyle.createDefault();
      style.ascent = 2;
      style.descent = 2;
      style.kerning = 2;
      style.baselineShift = 2;
      style.flags = 2;
      // The tail node is appended as a whole; applyColor later starts its walk from this same
      // node.
      para = doc.appendChild(mTailNode);
      para.setStyle(style);
    }

    //
    // Document style, adjusted to the theme
    //
    doc.childAt(10);
    {
      {
        TextStyle style = TextStyle.createDefault();
        // The base text color comes from mapColor for the current theme; on light themes it is
        // replaced below with the theme's secondary text color.
        style.pageBreak =
            BaseThemeActivity.mapColor(BaseThemeActivity.isDarkTheme(getActivity()), 0x00FFFFFFL);
        style.flags = 512;
        doc.setStyle(style);
      }

      if (!BaseThemeActivity.isDarkTheme(getActivity())) {
        doc.getStyle().pageBreak = resolveThemeColor(context, android.R.attr.textColorSecondary);
      }
      // articleView has to be set before this runs; onCreateDialog, onCreateView and
      // DictionaryLoader each set it first.
      articleView.setDocument(doc);
    }

    // Applied after setDocument because it edits the styles of nodes already in the displayed
    // tree.
    applyColor(resolveThemeColor(context, android.R.attr.textColorLink));
  }

  @Override
  public void onActivationFinished(boolean registered) {
    // Only a successful activation changes anything: the status span is rewritten, and the
    // register and buy buttons are disabled so activation cannot be started again from this
    // dialog.
    if (registered) {
      mLastNode.setText(getStatusText());
      articleView.refreshLayout();
      // getDialog() is null in embedded mode, so the button step is skipped there.
      AlertDialog dlg = (AlertDialog) getDialog();
      if (dlg != null) {
        Button pb = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        if (pb != null)
          pb.setEnabled(false);
        Button nb = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (nb != null)
          nb.setEnabled(false);
      }

      ((ActivityCallback) getActivity()).onStateChanged();
    }
  }

  boolean isRegistrationPrompt() {
    // Relies on the arguments that newInstance sets.
    return getArguments().getBoolean("registrationPrompt");
  }

  @Override
  public Activity getActivity2() {
    return getActivity();
  }

  protected void showInMainActivity() {
    // Only when the page is embedded in single-pane mode does it take over the main activity's
    // toolbar and title; this requires the host to be MainActivity.
    if (!isMultiPane() && getDialog() == null) {
      ((MainActivity)getActivity()).hideOfflineBar();
      ((MainActivity)getActivity()).setDrawerIndicator(true);
      ((MainActivity)getActivity()).requestStoragePermission().setVisibility(View.GONE);
      ((MainActivity)getActivity()).setToolbarEndMargin((int) DisplayUtils.dpToPx(72.0F));
      ((MainActivity)getActivity()).setToolbarTitleVisible(true);
      ((MainActivity) getActivity()).setTitle(R.string.drawer_about);
      ((MainActivity) getActivity()).getTitleRightImageView().setVisibility(View.GONE);
      ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }
  }

  /** Builds the url to access the product information page. */
  protected String buildProductUrl() {
    // Starts from the values copied by loadDictionaryState; ProductInfo, when DictionaryManager
    // has one, replaces the product and site ids.
    int productType = mProductType;
    int siteId = mSiteId;

    DictionaryConfig.ProductInfo info = DictionaryManager.getInstance(getActivity()).getProductInfo();
    if (info != null) {
      productType =  info.getProductId();
      siteId = info.getSiteId();

    }
    // Locale.US keeps the %d values in ASCII digits whatever the device locale is; %6$s and %7$s
    // pick the sixth and seventh arguments, and the version argument is always 7.
    return String.format(Locale.US, "http://www.dictionary-vendor.example/getproductname.asp?" +
            "PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s",
        productType, (byte) 7, siteId, "Android",
        RegistrationManager.fetchDeviceId(getActivity()),
        getDeviceName(), getManufacturer());
  }

  String getDeviceName() {
    String result = "Unknown";
    try {
      // Build.DEVICE is read through reflection; any failure leaves the result as Unknown.
      Field f = Build.class.getField("DEVICE");
      result = (String) f.get(null);
    } catch (Throwable t) {
      //ignore
    }

    return result;
  }

  String getManufacturer() {
    String result = "Unknown";
    try {
      // Same pattern for Build.MANUFACTURER, with Unknown on any failure.
      Field f = Build.class.getField("MANUFACTURER");
      result = (String) f.get(null);
    } catch (Throwable t) {
      //ignore
    }

    return result;
  }

  void openProductPage() {
    // The product URL is opened with ACTION_VIEW, which hands it to the browser.
    String url = buildProductUrl();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(intent);
  }

  void showRegistrationDialog() {
    // Does nothing once activated; registration is the TrialManager instance captured in onCreate.
    if (!registration.isActivated()) {
      class TextInputListener implements TextInputDialog.TextInputListener {
        @Override
        public void onInputConfirmed(int id, final String text) {
          // hide the keyboard
          View v = registrationDialog.findViewById(R.id.text_input_label);
          // The keyboard is hidden before the reference is dropped, because the window token comes
          // from a view inside registrationDialog.
          InputMethodManager imm = (InputMethodManager) getActivity()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          // Cleared before activation starts; ActivationTask reports back through
          // onActivationFinished.
          registrationDialog = null;

          // activate with the entered key
          new ActivationTask(AboutDictionaryFragment.this)
              .startActivation(text);
        }

        @Override
        public void onInputNeutral(int id) {
          // A neutral press only drops the dialog reference and leaves the keyboard as it is.
          registrationDialog = null;
        }

        @Override
        public void onInputCancelled(int id) {
          // hide the virtual keyboard
          View v = registrationDialog.findViewById(R.id.text_input_label);
          InputMethodManager imm = (InputMethodManager) getActivity()
              .getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          registrationDialog = null;
        }
      }

      class TextInputValidator
          implements TextInputDialog.TextInputValidator {
        @Override
        public boolean validate(int id, String text) {
          // Checks only the form of the key; the real activation happens later in ActivationTask.
          return TrialManager.isValidKey(text);
        }

        @Override
        public String getErrorMessage() {
          return getActivity().getString(
              R.string.reg_code_not_valid);
        }
      }

      TextInputDialog.TextInputListener listener = new TextInputListener();
      TextInputDialog.TextInputValidator validator = new TextInputValidator();
      // registrationDialog stays set while the dialog is showing, because the listeners above look
      // up the input view through it.
      registrationDialog = new RegistrationKeyDialog(getActivity(), 0, listener,
          validator);
      registrationDialog.show();
    }
  }

  /**
   * Determine current status text based on registration, license,
   * expiration and trial period.
   */
  String getStatusText() {
    RegistrationManager regman = RegistrationManager.getInstance(getActivity());

    String status;
    // Checked in priority order: a free build counts as registered, a free-tier dictionary shows
    // no status, a user who is neither premium nor allowed sees the trial state, and every other
    // case counts as registered.
    if (AppConfig.isFreeBuild()) {
      status = getString(R.string.label_about_registered_product);

    } else if (DictionaryManager.getInstance(getActivity()).isFreeTier()) {
      status = "";

    } else if (!Billing.isPremiumUser(getActivity())
            && !regman.isAllowed(mProductVersion, mSiteId)) {
      int days = regman.getTrialDays();
      // For example, 0 or fewer days gives the no-trial label, while 5 days formats the trial
      // label with 5.
      if (days <= 0) {
        status = getString(R.string.label_about_no_trial);
      } else {
        status = String.format(getString(
            R.string.label_about_trial_period), days);
      }
    } else {
      status = getString(R.string.label_about_registered_product);
    }

    return status;
  }

  /**
   * Fetches the user's activation state and list of dependencies.
   */
  void loadDictionaryState() throws FormatException {
    // Copies the manager's current values into the fields that buildDocument, getStatusText and
    // buildProductUrl read.
    DictionaryManager dictman = DictionaryManager.getInstance(getActivity());
    mProductType = dictman.getDictionaryVersion();
    mProductVersion = dictman.getMajorVersion();
    mSiteId = dictman.getMinorVersion();
    mPlatformId = dictman.getDictionaryCount();
    mHeadNode = dictman.getRemoteIndex();
    mTailNode = dictman.getRemoteArchive();
    mDeviceId = dictman.getDeviceId();

    // check that the registration manager is properly initialized
    if (TrialManager.getInstance() == null) {
      int prodId = mProductVersion;
      int siteId = mSiteId;

      DictionaryConfig.ProductInfo info = dictman.getProductInfo();
      if (info != null) {
        prodId =  info.getProductId();
        siteId = info.getSiteId();
      }
      TrialManager.createInstance(getActivity(), (short) mPlatformId,
              (short)prodId, (short) siteId, (short)7);
    }
  }

  /**
   * These fields stay zero or null until loadDictionaryState runs.
   */
  int mProductType;
  int mProductVersion;
  int mSiteId;
  int mPlatformId;
  String mDeviceId;
  Element mHeadNode;
  Element mTailNode;
  /**
   * The status span from buildDocument, rewritten by onActivationFinished.
   */
  Element mLastNode = null;
  ArticleView articleView;
  private String mDictionaryId;

  private TextView versionView;
  private Button consumeButton;

  @Override
  public void onClick(View v){
    // The hidden consume button appears only on exactly the tenth tap on the version label, and
    // only for a subscribed user; the count passes 10 once, so later taps never trigger it again.
    if(v == versionView){
      tapCount++;

      if(tapCount == 10 && Billing.isSubscribed() && consumeButton != null) {
        consumeButton.setVisibility(View.VISIBLE);
      }
    }else if(v == consumeButton){
      // Asks Billing to refresh its state.
      Billing.refreshState(getContext());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Captured once; showRegistrationDialog depends on this reference.
    registration = TrialManager.getInstance();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Context context = MSDictApp.asContext(getActivity());
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    // if the fragment is not showing the selected dictionary, load it
    DictionaryManager dmgr = DictionaryManager.getInstance(getActivity());
    // When another dictionary is current, the loader is queued and a bare loading dialog is
    // returned; DictionaryLoader.onDone later re-shows the fragment with full content.
    if (!getDictionaryId().equals(dmgr.getCurrentDictionaryName())) {
      // load the dictionary
      dmgr.queueTask(new DictionaryLoader(getDictionaryId()));

      builder.setTitle(R.string.label_loading);
      builder.setNeutralButton(R.string.btn_close, null);
      return builder.create();
    }

    //
    // Load license details
    //
    try {
      loadDictionaryState();
    } catch (FormatException e) {
      e.printStackTrace();
      // Gives up building the dialog when the dictionary state cannot be read.
      return null;
    }

    // Build the dialog UI.
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View root = createAboutView(inflater, null, savedInstanceState);
    articleView = ((ArticleView) root.findViewById(R.id.about_dict));
    articleView.setNavigationMode(false);

    String versionName;
    try {
      // The version text falls back to an empty string when the package cannot be found.
      versionName =   getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
    } catch (PackageManager.NameNotFoundException e1) {
      e1.printStackTrace();
      versionName = "";
    }

    versionView = root.findViewById(R.id.version);
    // The alternate package keeps whatever version text its layout already has.
    if (!context.getPackageName().contains("oxford.minibulgarian")) {
      versionView.setText( getString(R.string.label_version) + " " + versionName);
    }
    // The listener is set in both layouts so the tap counter always works.
    versionView.setOnClickListener(this);

    consumeButton = root.findViewById(R.id.buttonConsume);
    if(consumeButton != null) {
      consumeButton.setOnClickListener(this);
    }

    // hide the site label if no site is configured
    TextView msLabel = root.findViewById(R.id.fenlerel_site);
    // Hides the site label when no site URL is configured.
    if (DictionaryUrls.siteUrl == null) {
      msLabel.setVisibility(View.GONE);
    }

    builder.setView(root);

    //
    // Load display resources for the article
    //
    try {
      buildDocument(context);
    } catch (FormatException e) {
      e.printStackTrace();
      return null;
    }

    //
    // Create the dialog now if no registration is needed
    //
    if (!isRegistrationPrompt()) {
      builder.setNeutralButton(R.string.btn_close, null);
      return builder.create();
    }

    //
    // define registration buttons
    //
    builder.setPositiveButton(R.string.btn_register, null);
    builder.setNeutralButton(R.string.btn_buy, null);
    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The close button cancels the dialog, as the back key does.
            dialog.cancel();
        }
    };
    builder.setNegativeButton(R.string.btn_close, negativeClickListener);

    AlertDialog dlg = builder.create();
    // getButton returns null until the dialog has been shown, so the buttons are wired in the show
    // listener.
    dlg.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface dialog) {
        View.OnClickListener bl = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openProductPage();
          }
        };

        Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
        if (b != null)
          b.setOnClickListener(bl);

        bl = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showRegistrationDialog();
          }
        };

        b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null)
          b.setOnClickListener(bl);
      }
    });
    return dlg;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // When shown as a dialog, the content comes from onCreateDialog.
    if (getShowsDialog()) {
      // the fragment is dialog
      return super.onCreateView(inflater, container, savedInstanceState);

    } else {
      //
      // display this page within the main activity
      //
      container.removeAllViews();
      // Here the search view is hidden in multi-pane mode and onStart hides it in single-pane
      // mode, so an embedded page always hides it.
      View view = getActivity().findViewById(R.id.search_view);
      if (view != null && isMultiPane()) {
        view.setVisibility(View.GONE);
      }
      setHasOptionsMenu(false);

      // Clear the old toolbar menu
      ((MainActivity)getActivity()).clearToolbarMenu();

      View root = createAboutView(inflater, null, savedInstanceState);
      articleView = ((ArticleView) root.findViewById(R.id.about_dict));
      articleView.setNavigationMode(false);

      DictionaryManager dmgr = DictionaryManager.getInstance(getActivity());
      // A null dictionary id skips the check and uses whichever dictionary is current.
      if (getDictionaryId() == null ||
              getDictionaryId().equals(dmgr.getCurrentDictionaryName())) {
        // proceed if the right dictionary is loaded
        try {
          loadDictionaryState();
        } catch (FormatException e) {
          e.printStackTrace();
        }

      } else {
        // load the dictionary
        dmgr.queueTask(new DictionaryLoader(getDictionaryId()));
      }

      // Built even while another dictionary is still loading, so the page shows the previous state
      // until DictionaryLoader.onDone rebuilds it.
      try {
        buildDocument(getActivity());
      } catch (Exception e) {
        e.printStackTrace();
      }

      Context context = MSDictApp.asContext(getActivity());
      String versionName;
      try {
        versionName =   getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
      } catch (PackageManager.NameNotFoundException e1) {
        e1.printStackTrace();
        versionName = "";
      }

      versionView = root.findViewById(R.id.version);
      if (!context.getPackageName().contains("oxford.minibulgarian")) {
        versionView.setText( getString(R.string.label_version) + " " + versionName);
      }
      versionView.setOnClickListener(this);

      consumeButton = root.findViewById(R.id.buttonConsume);
      if(consumeButton != null) {
        consumeButton.setOnClickListener(this);
      }
      if (!context.getPackageName().contains("oxford.minibulgarian")) {
        versionView.setText( getString(R.string.label_version) + " " + versionName);
      }

      // hide the site label if no site is configured
      TextView msLabel = root.findViewById(R.id.fenlerel_site);
      if (DictionaryUrls.siteUrl == null) {
        msLabel.setVisibility(View.GONE);
      }

      return root;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume so the toolbar setup is applied again after returning to the page.
    showInMainActivity();
  }

  @Override
  public void onStart() {
    super.onStart();
    // In single-pane mode the search view is hidden every time the page starts.
    View view = getActivity().findViewById(R.id.search_view);
    if (view != null && !isMultiPane()) {
      view.setVisibility(View.GONE);
    }
  }
}

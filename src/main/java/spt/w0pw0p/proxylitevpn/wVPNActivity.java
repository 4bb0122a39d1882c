/*
 * Main screen of a VPN client. It builds the controls, restores the user's saved choices and
 * starts connecting or disconnecting through asynchronous helper tasks. It then follows the
 * connection state that VpnStatus pushes to it. onCreate runs in a fixed order: base setup and
 * view lookup, checks on the bundled server data (which may re-extract that data and restart the
 * process), listeners and list contents, and last the saved selections. Results come back through
 * callbacks: onFinished and onDisconnectResponse for the connection helpers, and onUpdateResponse
 * for updates, announcements, account duration and server status, told apart by a source code. The
 * listeners and dialogs share one SharedPreferences editor, the progress dialogs made by
 * createProgressDialog, and the DataRepository VPN status, which is set to 0, 1 or 2.
 */
package spt.w0pw0p.proxylitevpn;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.github.mikephil.charting.charts.LineChart;
import com.kyleduo.switchbutton.SwitchButton;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.varunest.sparkbutton.SparkButton;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import spt.w0pw0p.vpnlib.R;
import spt.w0pw0p.vpnlib.VpnProfile;
import spt.w0pw0p.vpnlib.core.ConnectionStatus;
import spt.w0pw0p.vpnlib.core.ProfileManager;
import spt.w0pw0p.vpnlib.core.VpnStatus;
import spt.w0pw0p.vpnmod.ExceptionHandler;
import spt.w0pw0p.vpnmod.activities.wVPNBaseActivity;
import spt.w0pw0p.vpnmod.adapters.ServerStatusAdapterP;
import spt.w0pw0p.vpnmod.core.wConnectionHelper;
import spt.w0pw0p.vpnmod.core.wDisconnectionHelper;
import spt.w0pw0p.vpnmod.core.wUpdateChecker;
import spt.w0pw0p.vpnmod.interfaces.UpdateResponse;
import spt.w0pw0p.vpnmod.objects.About;
import spt.w0pw0p.vpnmod.objects.GridButton;
import spt.w0pw0p.vpnmod.objects.PayloadNew;
import spt.w0pw0p.vpnmod.objects.ServerStatusP;
import spt.w0pw0p.vpnmod.objects.ServerWithID;
import spt.w0pw0p.vpnmod.objects.Sniffer;
import spt.w0pw0p.vpnmod.utils.DataRepository;
import spt.w0pw0p.vpnmod.utils.FileHelper;
import spt.w0pw0p.vpnmod.utils.GraphHelper;
import spt.w0pw0p.vpnmod.utils.IntentFactory;
import spt.w0pw0p.vpnmod.utils.MDManager;
import spt.w0pw0p.vpnmod.utils.Utils;
import spt.w0pw0p.vpnmod.utils.VPNPrefs;
import spt.w0pw0p.vpnmod.views.EasyFlipView;
import spt.w0pw0p.vpnmod.views.NetworkSpinner;
import spt.w0pw0p.vpnmod.views.ServerSpinner;

/**
 * The overrides below answer the state listener, the update checker and the two helper response
 * interfaces. Most inner classes are small listeners or runnables that call back into this
 * activity's methods.
 */
public class wVPNActivity extends wVPNBaseActivity implements VpnStatus.StateListener, UpdateResponse, wConnectionHelper.wHelperResponse, wDisconnectionHelper.wHelperResponse {

    /**
     * Compared with the integer stored in serverVersion.txt. A stored value below this one makes
     * onCreate extract the bundled server data again.
     */
    private final static int defaultServerVersion = 20180518;

    /**
     * These strings are passed to Utils.decodeString and used as defaults and comparison values.
     * spareEmptyLs is the default for saved credentials, and connect treats a trimmed credential
     * equal to it as not entered.
     */
    private static final String spareEmptyS = "";
    private static final String spareEmptyK = "";
    private static final String spareEmptyLs = "";
    private static final String spareEmptyLd = "";
    /**
     * File name passed with the raw resource id from getUpdateId() to every FileHelper extraction
     * call in this class.
     */
    private static final String updateFileName = "proxyliteupdate.w0p";

    private static String updateLinkNews = "";
    private static String pendingLinkValue = "";
    /**
     * Filled from the "Server Status" array in onUpdateResponse source 3. It backs
     * serverStatusAdapter in the status dialog.
     */
    ArrayList<ServerStatusP> serverStatusList;

    /**
     * Built in initVariables. It is started when the state becomes connected and stopped on
     * disconnect, not-connected and authentication failure.
     */
    GraphHelper graphHelper;

    SharedPreferences sharedPreferences;
    /**
     * One editor shared by every listener. connect saves with apply(), while the selection
     * listeners and callbacks save with commit().
     */
    SharedPreferences.Editor preferencesEditor;
    /**
     * Read from color resources in initVariables. baseColor also tints the graph and the exit
     * dialog's buttons.
     */
    int baseColor, disabledColor;
    TextView customStatusText;
    EditText usernameField, passwordField;
    /**
     * currentDialog holds the About dialog so its grid buttons can dismiss it. progressDialog
     * follows a connection attempt, and disconnectDialog stays open until onDisconnectResponse.
     */
    MaterialDialog currentDialog, progressDialog, disconnectDialog;
    /**
     * Each of these is dismissed by the matching case of onUpdateResponse, or by its error branch
     * for the same code.
     */
    MaterialDialog serverUpdatesDialog, serverStatusDialog, durationDialog;
    /**
     * With categories off, only serverSpinner1 is used. With categories on, each spinner holds one
     * category's servers, and switchCategory keeps only the selected category's spinner visible.
     */
    ServerSpinner serverSpinner1, serverSpinner2, serverSpinner3;
    NetworkSpinner networkSpinner;
    /**
     * The helper tasks started by connect and disconnect. Both are set back to null in
     * onDisconnectResponse.
     */
    wConnectionHelper.wHelperAsync connectTask;
    wDisconnectionHelper.wHelperAsync disconnectTask;
    AppCompatButton mainButton;
    LinearLayout categoriesLayout;
    AppCompatSpinner categorySpinner;
    BottomBar bottomBar;
    SparkButton facebookButton, switchButton1, switchButton2;
    SwitchButton customCheckBox;
    BottomBarTab accountTab, logsTab, aboutTab, exitTab;
    EasyFlipView bannerFlipView;
    LineChart lineChart;

    ServerStatusAdapterP serverStatusAdapter;
    String serverName;
    /**
     * Shared by both tab listeners. The first select or reselect event after creation only clears
     * this flag and runs nothing. Every later event runs its tab's action.
     */
    boolean startupFlag = true;

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.um");

        super.onCreate(savedInstanceState);
        // Installed after super.onCreate, so from here on an uncaught exception on any thread
        // without its own handler goes to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // The layout must be set before any findViewById below, including the owner text view on
        // the next line.
        setContentView(R.layout.vpn_main);

        Utils.prepare(spareEmptyS);
        Utils.prepare(spareEmptyS);

        ((TextView) findViewById(R.id.tvOwner)).setText(Utils.decodeString(spareEmptyS, this));
        Utils.initialize(this);

        Utils.verifyOwner(Utils.decodeString(spareEmptyS, this), this, this);

        // Theme, logo, update resource and context must be set before init() and before the
        // extraction calls, which read getUpdateId() and getThemeId().
        setThemeId(0);
        setLogoId(R.drawable.banner);
        setUpdateId(R.raw.proxyliteupdate);
        setContext(this);

        init();

        doBindService();
        // Assigns every view field. It must run before the listeners are attached below, or those
        // calls would act on null fields.
        initVariables();

        // loadSavedData, connect and the listeners all depend on these two fields, so they must be
        // set before any of them runs.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = sharedPreferences.edit();
        VPNPrefs.toggleLogWindowOnStart(preferencesEditor, false);

        MDManager.getManager().setTheme(getThemeId());

        // Any failure to read or parse serverVersion.txt counts as version 0 and triggers an
        // extraction. When extraction reports success, restartApp ends the process, so the rest of
        // onCreate does not run.
        int serverVersion;
        try {
            serverVersion = Integer.parseInt(FileHelper.getHelper().readFileFromAppDataFilesDir(this, "serverVersion.txt"));
        } catch (Exception e) {
            serverVersion = 0;
            if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), updateFileName))
                restartApp(this);
        }

        // This also catches the version 0 from the failed read above. Example: a stored 20180101
        // is lower and triggers extraction, while a stored value equal to defaultServerVersion
        // does not.
        if (serverVersion < defaultServerVersion)
            if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), updateFileName))
                restartApp(this);

        // readConfig failing to load wConfig.w0p is handled the same way: extract the bundled
        // data, then restart if that succeeds.
        if (!readConfig("wConfig.w0p"))
            if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), updateFileName))
                restartApp(this);

        bottomBar.setOnTabSelectListener(new MainTabSelectListener());
        bottomBar.setOnTabReselectListener(new MainTabReselectListener());
        mainButton.setOnClickListener(new MainButtonClickListener());
        customCheckBox.setOnCheckedChangeListener(new CustomCheckListener());
        // The order of these names gives category positions 0, 1 and 2. switchCategory, connect
        // and loadSavedData map those positions to serverSpinner1, 2 and 3.
        setCategoryNames(new String[]{"Premium", "VIP", "Free"});
        categorySpinner.setAdapter(getCategoriesAdapter());
        categorySpinner.setOnItemSelectedListener(new CategorySelectListener());
        // The saved server position is read here, before the spinners get their items and
        // listeners, and applied by loadSavedData at the end of onCreate.
        int preferredServer = sharedPreferences.getInt("serverChoice", 0);
        // Without categories, one flat server list goes into serverSpinner1. With categories, the
        // three lists go into the three spinners and the category row is shown.
        if (!getGuiOptionsCategories()) {
            serverSpinner1.setItems(getServers(), getGuiOptionsFlags());
            serverSpinner1.setOnItemSelectedListener(new ServerSelectListener());
        } else {
            serverSpinner1.setItems(getServers1(), getGuiOptionsFlags());
            serverSpinner1.setOnItemSelectedListener(new CategoryServerSelectListener1());
            serverSpinner2.setItems(getServers2(), getGuiOptionsFlags());
            serverSpinner2.setOnItemSelectedListener(new CategoryServerSelectListener2());
            serverSpinner3.setItems(getServers3(), getGuiOptionsFlags());
            serverSpinner3.setOnItemSelectedListener(new CategoryServerSelectListener3());
            categoriesLayout.setVisibility(View.VISIBLE);
        }
        networkSpinner.setItems(getPayloads());
        networkSpinner.setOnItemSelectedListener(new NetworkSelectListener());
        facebookButton.setOnClickListener(new FacebookClickListener());
        switchButton1.setOnClickListener(new SwitchButtonClickListener1());
        switchButton2.setOnClickListener(new SwitchButtonClickListener2());

        // Sets the button label and which inputs are enabled from whether the service is already
        // running, before the saved values are filled in.
        updateWidgets();

        loadSavedData(preferredServer);

        // Paired with removeStateListener in onDestroy. From here on, state changes arrive through
        // updateState.
        VpnStatus.addStateListener(this);

        // Made ahead of time so connect and ConnectionStateTask can use it. connect builds it
        // again if it is null.
        progressDialog = createProgressDialog(0);

        // Posted to the banner view's queue with a 100 ms delay, so the flip runs after onCreate
        // has returned.
        bannerFlipView.postDelayed(new FlipBannerOnStartTask(), 100);

    }

    /**
     * Shows only the spinner for categoryID 0, 1 or 2. Any other value leaves the visibility as it
     * was. The result is always true, and the only caller ignores it.
     */
    private boolean switchCategory(int categoryID) {
        switch (categoryID) {
            case 0:
                serverSpinner1.setVisibility(View.VISIBLE);
                serverSpinner2.setVisibility(View.GONE);
                serverSpinner3.setVisibility(View.GONE);
                break;
            case 1:
                serverSpinner1.setVisibility(View.GONE);
                serverSpinner2.setVisibility(View.VISIBLE);
                serverSpinner3.setVisibility(View.GONE);
                break;
            case 2:
                serverSpinner1.setVisibility(View.GONE);
                serverSpinner2.setVisibility(View.GONE);
                serverSpinner3.setVisibility(View.VISIBLE);
                break;
        }
        return true;
    }

    /**
     * Set by getAbout. The About grid's listeners read it back through getCurrentDialog to close
     * the dialog before acting.
     */
    private void setCurrentDialog(MaterialDialog dialog) {
        currentDialog = dialog;
    }

    private MaterialDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Starts a server status request with source code 3, which onUpdateResponse handles. The
     * progress dialog is built only after execute(). A malformed URL shows an error dialog and no
     * progress dialog.
     */
    private void getServerStatus() {
        try {
            URL serverStatusUrl = new URL(Utils.decodeString(spareEmptyS, this));
            // The arguments are the context, the JSON mapper, the target URL, the client id, the
            // response listener (this activity) and the source code that is passed back to
            // onUpdateResponse.
            new wUpdateChecker(this, getObjectMapper(), serverStatusUrl, Utils.getClientId(this), this, 3, true).execute();
            serverStatusDialog = createProgressDialog(4);
            serverStatusDialog.show();
        } catch (MalformedURLException ue) {
            MDManager.getManager().getErrorDialog(this, "An error has occurred.\n" + ue.toString()).show();
        }
    }

    /**
     * Asks for the account duration with source code 2. The broad catch covers both the encoding
     * failure from getDurationLink and a malformed URL. This request passes spareEmptyS where the
     * other checks pass the client id.
     */
    private void getDuration() {
        try {
            URL durationUrl = new URL(getDurationLink());
            new wUpdateChecker(this, getObjectMapper(), durationUrl, spareEmptyS, this, 2, true).execute();
            durationDialog = createProgressDialog(2);
            durationDialog.show();
        } catch (Exception e) {
            MDManager.getManager().getErrorDialog(this, "An error has occurred.\n" + e.toString()).show();
        }
    }

    /**
     * Adds the current credentials to the decoded base address as UTF-8 URL-encoded query
     * parameters. Example: username "a b" and password "p&q" give "?username=a+b&password=p%26q".
     */
    private String getDurationLink() throws UnsupportedEncodingException {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        return Utils.decodeString(spareEmptyS, this) + "?username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8");
    }



    /**
     * Looks up the views and bottom-bar tabs into fields. It also checks that a stored config
     * exists and configures the graph helper with baseColor, the chart and the theme.
     */
    public void initVariables() {
        baseColor = Utils.getColor(this, R.color.green_500);
        disabledColor = Utils.getColor(this, R.color.grey_700);
        mainButton = findViewById(R.id.btnMain);
        categoriesLayout = findViewById(R.id.mainLinearLayout5);
        categorySpinner = findViewById(R.id.spCategories);
        serverSpinner1 = findViewById(R.id.spServers1);
        serverSpinner2 = findViewById(R.id.spServers2);
        serverSpinner3 = findViewById(R.id.spServers3);
        networkSpinner = findViewById(R.id.spNetworks);
        usernameField = findViewById(R.id.etUsername);
        passwordField = findViewById(R.id.etPassword);
        bottomBar = findViewById(R.id.bottomBar);
        customCheckBox = findViewById(R.id.cbxCustom);
        facebookButton = findViewById(R.id.fb_button);
        switchButton1 = findViewById(R.id.switch_button);
        switchButton2 = findViewById(R.id.switch_button1);
        customStatusText = findViewById(R.id.tvCustom);
        bannerFlipView = findViewById(R.id.efvBannerGraph);
        lineChart = findViewById(R.id.chart);

        accountTab = bottomBar.getTabWithId(R.id.bb_menu_account);
        logsTab = bottomBar.getTabWithId(R.id.bb_menu_logs);
        aboutTab = bottomBar.getTabWithId(R.id.bb_menu_about);
        exitTab = bottomBar.getTabWithId(R.id.bb_menu_exit);

        // A missing stored config is handled like a failed read in onCreate: extract the bundled
        // data, then restart the process if that succeeds.
        if (Utils.getStoredConfig(this) == null)
            if (FileHelper.getHelper().extractServersFromRawRes(this, getUpdateId(), updateFileName))
                restartApp(this);

        graphHelper = GraphHelper.getHelper().with(this).color(baseColor).chart(lineChart).theme(getThemeId());

        Utils.initialize(this);
        // DataRepository receives this activity as its context, and the activity sets the VPN
        // status there throughout.
        DataRepository.getDataRepo().setContext(this);
    }

    /**
     * Purpose 0 is the connection dialog, with Stop and View Logs. Purpose 1 is the disconnect
     * dialog, with no buttons. Purposes 2, 3 and 4 are the duration, update and status checks,
     * each with a Minimize button. Any other value returns null. None can be cancelled with back
     * or an outside touch, so only their buttons or code close them.
     */
    private MaterialDialog createProgressDialog(int purpose) {
        switch (purpose) {
            case 0:
                return new MaterialDialog.Builder(this).content("Please wait...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false).positiveText("Stop").neutralText("View Logs").onPositive(new StopConnectionCallback()).onNeutral(new ViewLogsCallback()).build();
            case 1:
                return new MaterialDialog.Builder(this).content("Disconnecting...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false).build();
            case 2:
                return new MaterialDialog.Builder(this).content("Checking duration.\nPlease wait...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false).positiveText("Minimize").onPositive(new MinimizeDurationCallback()).build();
            case 3:
                return new MaterialDialog.Builder(this).content("Checking server updates.\nPlease wait...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false).positiveText("Minimize").onPositive(new MinimizeUpdatesCallback()).build();
            case 4:
                return new MaterialDialog.Builder(this).content("Checking server status.\nPlease wait...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false).positiveText("Minimize").onPositive(new MinimizeStatusCallback()).build();
            default:
                return null;
        }
    }

    /**
     * Restores credentials, category, server, network and custom toggle. A saved position at or
     * beyond the list size falls back to 0. Example: saved server 5 with three servers gives 0.
     */
    private void loadSavedData(int preferredServer) {
        usernameField.setText(sharedPreferences.getString("userName", spareEmptyLs));
        passwordField.setText(sharedPreferences.getString("passWord", spareEmptyLs));
        if (!getGuiOptionsCategories()) {
            preferredServer = preferredServer >= serverSpinner1.getAdapter().getCount() ? 0 : preferredServer;
            serverSpinner1.setSelection(preferredServer);
        } else {
            // The category is selected first, and the switch reads back the position just set to
            // choose which spinner gets the saved server position.
            categorySpinner.setSelection(sharedPreferences.getInt("categoryChoice", 0));
            switch (categorySpinner.getSelectedItemPosition()) {
                case 0:
                    preferredServer = preferredServer >= serverSpinner1.getAdapter().getCount() ? 0 : preferredServer;
                    serverSpinner1.setSelection(preferredServer);
                    break;
                case 1:
                    preferredServer = preferredServer >= serverSpinner2.getAdapter().getCount() ? 0 : preferredServer;
                    serverSpinner2.setSelection(preferredServer);
                    break;
                case 2:
                    preferredServer = preferredServer >= serverSpinner3.getAdapter().getCount() ? 0 : preferredServer;
                    serverSpinner3.setSelection(preferredServer);
                    break;
            }
        }
        // The saved network position is clamped the same way as the server position, against the
        // number of payloads.
        int preferredNetwork = sharedPreferences.getInt("networkChoice", 0);
        preferredNetwork = preferredNetwork >= networkSpinner.getAdapter().getCount() ? 0 : preferredNetwork;
        networkSpinner.setSelection(preferredNetwork);
        // CustomCheckListener is already attached, so restoring a checked state runs that
        // listener, which opens the custom payload dialog and commits the value again.
        customCheckBox.setChecked(sharedPreferences.getBoolean("useCustom", false));
        if (customCheckBox.isChecked())
            customStatusText.setText("Custom payload enabled");
        else
            customStatusText.setText("Custom payload disabled");
    }

    /**
     * The service's running state alone decides the layout. While running, every input is locked
     * and the button reads DISCONNECT. While stopped, the inputs are unlocked, but the network
     * spinner stays disabled whenever the custom payload toggle is on.
     */
    public void updateWidgets() {
        boolean running = Utils.isServiceRunning(getServiceOA());
        if (running) {
            mainButton.setText("DISCONNECT");
            categorySpinner.setEnabled(false);
            serverSpinner1.setEnabled(false);
            serverSpinner2.setEnabled(false);
            serverSpinner3.setEnabled(false);
            usernameField.setEnabled(false);
            passwordField.setEnabled(false);
            customCheckBox.setEnabled(false);
            networkSpinner.setEnabled(false);
            customStatusText.setText("Custom payload disabled");
            if (customCheckBox.isChecked())
                customStatusText.setText("Custom payload enabled");
            else
                customStatusText.setText("Custom payload disabled");
        } else {
            mainButton.setText("CONNECT");
            categorySpinner.setEnabled(true);
            serverSpinner1.setEnabled(true);
            serverSpinner2.setEnabled(true);
            serverSpinner3.setEnabled(true);
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            customCheckBox.setEnabled(true);
            if (customCheckBox.isChecked()) {
                networkSpinner.setEnabled(false);
                customStatusText.setText("Custom payload enabled");
            } else {
                networkSpinner.setEnabled(true);
                customStatusText.setText("Custom payload disabled");
            }
        }
    }

    /**
     * Takes the server from serverSpinner1 by default, or from the spinner of the selected
     * category when categories are on. The checks run in order: both credentials non-blank, then
     * network connectivity, then a stored VPN profile. Each failure disconnects if needed, resets
     * the status to 0 and shows an error.
     */
    public void connect() {
        String proxyUserName = usernameField.getText().toString();
        String proxyPassword = passwordField.getText().toString();
        int serverChoice = serverSpinner1.getSelectedItemPosition();
        int payloadChoice = networkSpinner.getSelectedItemPosition();
        int categoryID = categorySpinner.getSelectedItemPosition();
        boolean useCustom = customCheckBox.isChecked();
        ServerWithID usedServer = serverSpinner1.getSelectedItemDetails();
        PayloadNew usedPayload = networkSpinner.getSelectedItemDetails();


        if (getGuiOptionsCategories())
            switch (categoryID) {
                case 0:
                    usedServer = serverSpinner1.getSelectedItemDetails();
                    serverChoice = serverSpinner1.getSelectedItemPosition();
                    break;
                case 1:
                    usedServer = serverSpinner2.getSelectedItemDetails();
                    serverChoice = serverSpinner2.getSelectedItemPosition();
                    break;
                case 2:
                    usedServer = serverSpinner3.getSelectedItemDetails();
                    serverChoice = serverSpinner3.getSelectedItemPosition();
                    break;
            }


        if (!proxyUserName.trim().equals(spareEmptyLs) && !proxyPassword.trim().equals(spareEmptyLs)) {
            if (Utils.isConnectionAvailable(this)) {
                VpnProfile vpnProfile = null;
                // When several profiles exist, the loop keeps the last one returned. When there
                // are none, only the config is extracted again; vpnProfile stays null, so this
                // attempt falls into the "Error on VPN Config" branch.
                Collection<VpnProfile> profiles = ProfileManager.getInstance(this).getProfiles();
                if (profiles == null)
                    FileHelper.getHelper().extractConfigOnlyFromRawRes(this, getObjectMapper(), getUpdateId(), updateFileName);
                if (profiles != null)
                    for (VpnProfile vp : profiles)
                        vpnProfile = vp;
                if (vpnProfile != null) {
                    // All choices are saved before the connection starts, so they survive even if
                    // the attempt then fails.
                    preferencesEditor.putString("userName", proxyUserName);
                    preferencesEditor.putString("passWord", proxyPassword);
                    preferencesEditor.putInt("serverChoice", serverChoice);
                    preferencesEditor.putInt("networkChoice", payloadChoice);
                    preferencesEditor.putInt("categoryChoice", categoryID);
                    preferencesEditor.putBoolean("useCustom", useCustom);
                    preferencesEditor.apply();
                    // Four fixed OpenVPN directives are added to the config text. reneg-sec 86400
                    // sets key renegotiation to 24 hours.
                    String config = spareEmptyS;
                    config += "tun-mtu 1500\n";
                    config += "resolv-retry infinite\n";
                    config += "tun-mtu-extra 32\n";
                    config += "reneg-sec 86400\n";

                    // Only payloads with Format 7 change the server host: a decoded prefix is
                    // added to the front of DomainOrIP before the task is built.
                    if (usedPayload.Format == 7) {
                        String preName = Utils.decodeString(spareEmptyS, this);
                        usedServer.DomainOrIP = preName + usedServer.DomainOrIP;
                    }

                    // The task is only created here, with the config, server, port 1194 and
                    // payload. It is started in one of the branches below or by
                    // RetryConnectCallback.
                    connectTask = new wConnectionHelper.wHelperAsync(this, config, usedServer, 1194, usedPayload, this, spareEmptyS);

                    if (progressDialog == null)
                        progressDialog = createProgressDialog(0);
                    // A custom payload or a payload without ShowText starts at once. A payload
                    // with ShowText first shows its Text, and Continue starts the same task. The
                    // ShowText check reads getPayloads() at payloadChoice, not usedPayload.
                    if (useCustom) {
                        connectTask.execute();
                        progressDialog.setContent("Preparing...");
                        progressDialog.show();
                    } else if (getPayloads().get(payloadChoice).ShowText) {
                        MDManager.getManager().getDialog(this, "Continue", new RetryConnectCallback(), "Cancel", new CancelConnectCallback(), spareEmptyS, null, 2, getThemeId(), getPayloads().get(payloadChoice).Text).show();
                    } else {
                        connectTask.execute();
                        progressDialog.setContent("Preparing...");
                        progressDialog.show();
                    }
                } else {
                    disconnect();
                    DataRepository.getDataRepo().setVPNStatus(0);
                    updateWidgets();
                    MDManager.getManager().getErrorDialog(this, "Error on VPN Config").show();
                }
            } else {
                DataRepository.getDataRepo().setVPNStatus(0);
                updateWidgets();
                MDManager.getManager().getErrorDialog(this, "No internet connection detected").show();
            }
        } else {
            disconnect();
            DataRepository.getDataRepo().setVPNStatus(0);
            updateWidgets();
            MDManager.getManager().getErrorDialog(this, "Please check authentication details " + Utils.getEmoji(9888)).show();
        }
    }

    /**
     * The main button stays disabled until onDisconnectResponse re-enables it. The disconnect
     * dialog is created once and reused.
     */
    public void disconnect() {
        mainButton.setEnabled(false);
        mainButton.setText("Disconnecting...");
        disconnectTask = new wDisconnectionHelper.wHelperAsync(this, getServiceOA(), this);
        disconnectTask.execute();
        if (disconnectDialog == null)
            disconnectDialog = createProgressDialog(1);
        disconnectDialog.show();
    }

    /**
     * Loads the activity class by the name in spareEmptyS. Request code 0 is matched in
     * onActivityResult. A missing class is thrown again as NoClassDefFoundError, an unchecked
     * Error that callers do not catch.
     */
    private void startImportActivity() {
        try {
            Intent intent = new Intent(this, Class.forName(spareEmptyS));
            startActivityForResult(intent, 0);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Runs CheckUpdatesTask after 5000 ms, which requests the announcement with source code 1.
     */
    private void getAnnouncements() {
        Handler handler = new Handler();
        handler.postDelayed(new CheckUpdatesTask(this), 5000);
    }

    /**
     * Builds the About dialog with five grid buttons and an empty extra list, showing the version
     * from getConfigVersion. It is stored as the current dialog so each button's listener can
     * close it first.
     */
    public void getAbout() {
        ArrayList<GridButton> buttons = new ArrayList<>();
        ArrayList<GridButton> extraButtons = new ArrayList<>();
        String version = "Version " + getConfigVersion();
        String app = getResources().getString(spt.w0pw0p.vpnmod.R.string.app);
        buttons.add(new GridButton("Server updates", R.drawable.ic_server_white, new ServerUpdatesClickListener()));
        buttons.add(new GridButton("Server status", R.drawable.ic_server_white, new ServerStatusClickListener()));
        buttons.add(new GridButton("Changelogs", R.drawable.ic_clipboard_text, new ChangelogsClickListener()));
        buttons.add(new GridButton("Open Sources", R.drawable.ic_message_text, new LicensesClickListener(this)));
        buttons.add(new GridButton("Introduce this app", R.drawable.ic_book_open, new ShowcaseClickListener(this)));
        About about = new About(app, version, buttons, extraButtons);
        MaterialDialog dialog = MDManager.getManager().getAboutDialog(this, getThemeId(), about);
        setCurrentDialog(dialog);
        dialog.show();
    }

    /**
     * Parses the named file from the app data files directory and shows its "Changelogs" text as
     * HTML at text size 14. An IOException is only logged, and no dialog appears.
     */
    private void showChangeLogs(String fileName) {
        try {
            JsonNode config = getObjectMapper().readTree(FileHelper.getHelper().openFileFromAppDataFilesDir(this, fileName));
            MaterialDialog md = MDManager.getManager().getNoIconDialog(this, "Ok", null, spareEmptyS, null, getThemeId(), "Changelogs", Html.fromHtml(config.get("Changelogs").asText()), getLogo());
            TextView tv = md.getCustomView().findViewById(R.id.bodyMessage);
            tv.setTextSize(14);
            md.show();
        } catch (IOException ex) {
            Log.e("wVPNActivity", ex.toString());
        }
    }

    /**
     * The dialog cannot be cancelled, so only No or Yes closes it. The button colors are set in
     * the show listener because AlertDialog buttons exist only once the dialog is shown.
     */
    private void showExitDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage("Are you sure you want to exit?");
        adb.setCancelable(false);
        adb.setNegativeButton("No", new CancelExitListener());
        adb.setPositiveButton("Yes", new ConfirmExitListener());
        AlertDialog dialog = adb.create();
        dialog.setOnShowListener(new ExitDialogShowListener(dialog));
        dialog.show();
    }

    /**
     * Picks the current server the same way connect does and passes its host to the custom payload
     * dialog. CustomDialogCallback handles that dialog's button.
     */
    private void showCustomDialog() {
        ServerWithID currentServer = serverSpinner1.getSelectedItemDetails();
        if (getGuiOptionsCategories())
            switch (categorySpinner.getSelectedItemPosition()) {
                case 0:
                    currentServer = serverSpinner1.getSelectedItemDetails();
                    break;
                case 1:
                    currentServer = serverSpinner2.getSelectedItemDetails();
                    break;
                case 2:
                    currentServer = serverSpinner3.getSelectedItemDetails();
                    break;
            }
        MDManager.getManager().getCustomFixedPayloadDialog(this, new CustomDialogCallback(), getThemeId(), currentServer.DomainOrIP).show();
    }

    /**
     * Item 0 (Check Online) and item 1 (Import Json) must stay in this order, because
     * SimpleListCallback switches on the index. Theme 0 uses the black icons; any other theme uses
     * the white ones.
     */
    private void showServerUpdates() {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new SimpleListCallback(this, this));
        if (getThemeId() == 0) {
            adapter.add(new MaterialSimpleListItem.Builder(this).content("Check Online").icon(R.drawable.ic_web_black).build());
            adapter.add(new MaterialSimpleListItem.Builder(this).content("Import Json").icon(R.drawable.ic_zip_box_black).build());
        } else {
            adapter.add(new MaterialSimpleListItem.Builder(this).content("Check Online").icon(R.drawable.ic_web_white).build());
            adapter.add(new MaterialSimpleListItem.Builder(this).content("Import Json").icon(R.drawable.ic_zip_box_white).build());
        }
        new MaterialDialog.Builder(this).title("Server Updates").adapter(adapter, null).show();
    }

    /**
     * Brings up the home screen in a new task without finishing this activity, so the connection
     * and this screen stay alive.
     */
    public void minimizeApp() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Schedules this activity to start one second later with an RTC alarm. FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent with the same request code. The process then ends, so no
     * code after a call to this method runs.
     */
    private void restartApp(Context context) {
        PendingIntent intent = PendingIntent.getActivity(context, 123456, new Intent(context, wVPNActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        finish();
        System.exit(0);
    }

    /**
     * Undoes the binding and listener registration done in onCreate, so VpnStatus no longer calls
     * back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        VpnStatus.removeStateListener(this);
    }

    /**
     * Status 0 means ready: the VPN intent starts as an activity and the proxy intent, if present,
     * as a service. A missing VPN intent is reported as an error. Statuses 1 to 3 each disconnect,
     * reset the status to 0 and explain the refusal. Other values are ignored.
     */
    @Override
    public void onFinished(int status, Intent vpnIntent, Intent proxyIntent, ArrayList<Sniffer> sniffers) {
        switch (status) {
            case 0:
                if (vpnIntent != null) {
                    startActivity(vpnIntent);
                    if (proxyIntent != null) startService(proxyIntent);
                } else {
                    disconnect();
                    DataRepository.getDataRepo().setVPNStatus(0);
                    updateWidgets();
                    MDManager.getManager().getErrorDialog(this, "An error has occured. Please contact app developer.").show();
                }
                break;
            case 1:
                disconnect();
                DataRepository.getDataRepo().setVPNStatus(0);
                updateWidgets();
                MDManager.getManager().getErrorDialog(this, "Torrenting is only allowed at torrent servers.").show();
                break;
            case 2:
                disconnect();
                DataRepository.getDataRepo().setVPNStatus(0);
                updateWidgets();
                // The sniffer list and its dialog appear only when the list is non-empty. Choosing
                // an entry opens that app's system settings page.
                SnifferAdapter adapter = new SnifferAdapter(this, android.R.layout.select_dialog_item, android.R.id.text1, sniffers, sniffers);
                if (sniffers.size() > 0) {
                    new AlertDialog.Builder(this).setTitle("Uninstall Sniffers").setAdapter(adapter, new SnifferSettingsListener(sniffers)).show();
                    showToast("We have detected that you are using network monitoring apps. Please uninstall by clicking on it below.");
                }
                break;
            case 3:
                disconnect();
                DataRepository.getDataRepo().setVPNStatus(0);
                updateWidgets();
                MDManager.getManager().getErrorDialog(this, "There is an error on your host. Contact VPN Provider").show();
                break;
        }
    }

    /**
     * Runs for both outcomes, since the flag is ignored. It re-enables the button and closes the
     * disconnect dialog. If the banner shows its front side, it is flipped to the back, the graph
     * stops, and both task fields are cleared so the next connect builds a new task.
     */
    @Override
    public void onDisconnectResponse(boolean isDisconnected) {
        mainButton.setEnabled(true);
        mainButton.setText("CONNECT");
        if (disconnectDialog != null)
            disconnectDialog.dismiss();
        if (bannerFlipView.isFrontSide())
            bannerFlipView.flipTheView();
        graphHelper.stop();
        connectTask = null;
        disconnectTask = null;
    }

    /**
     * Source 0 is server updates, 1 an announcement, 2 account duration, 3 server status and 5 an
     * error, with errorCode naming the request. Other sources, including an error for code 1, do
     * nothing.
     */
    @Override
    public void onUpdateResponse(JsonNode result, String jsonString, int updateSource, int errorCode) { //0-updates, 1-announcement
        switch (updateSource) {
            case 0:
                if (serverUpdatesDialog != null)
                    serverUpdatesDialog.dismiss();
                // An update is offered only when the remote Version, read as a double, is higher
                // than getConfigVersion(). Apply Now writes the whole result to the config file
                // and restarts.
                boolean updateAvailable = result.get("Version").asDouble() > getConfigVersion();
                if (updateAvailable) {
                    MDManager.getManager().getDialog(this, "Apply Now", new ApplyUpdateCallback(this, result), "Not Yet", new DismissUpdateCallback(), "", null, 2, getThemeId(), "New updates detected.\nApp will restart after update.").show();
                } else {
                    MDManager.getManager().getDialog(this, "OK", null, "", null, "", null, 1, getThemeId(), "No new updates available.").show();
                }
                break;
            case 1:
                // With no stored value the seen version counts as 1. Example: remote Version 2
                // shows the announcement, and Ok stores 2 so it is not shown again.
                boolean unseenAnnouncement = result.get("Version").asInt() > sharedPreferences.getInt("announcementVersion", 1);
                if (unseenAnnouncement) {
                    MaterialDialog md = MDManager.getManager().getNoIconDialog(this, "Ok", new AnnouncementAckCallback(result), "", null, getThemeId(), "Announcement!", Html.fromHtml(result.get("Announcement").asText()), getLogo());
                    TextView tv = md.getCustomView().findViewById(R.id.bodyMessage);
                    tv.setTextSize(14);
                    md.show();
                }
                break;
            case 2:
                if (durationDialog != null)
                    durationDialog.dismiss();
                // Only the first entry of "Durations" is read. Its premium and vip values are
                // seconds, and both being 0 is treated as wrong credentials.
                JsonNode contents = result.get("Durations").get(0);
                if(contents.get("premium").asLong() == 0 && contents.get("vip").asLong() == 0) {
                    showToast("Wrong username or password.");
                } else {
                    long premium = contents.get("premium").asLong();
                    // Example: 90061 seconds gives toDays 1, hours 25 − 24 = 1 and minutes 1501 −
                    // 25 × 60 = 1, so the dialog shows days 1, hours 1, minutes 1, and the
                    // leftover second is dropped.
                    int pDays = (int) TimeUnit.SECONDS.toDays(premium);
                    long pHours = TimeUnit.SECONDS.toHours(premium) - (pDays * 24);
                    long pMinutes = TimeUnit.SECONDS.toMinutes(premium) - (TimeUnit.SECONDS.toHours(premium) * 60);

                    long vip = contents.get("vip").asLong();
                    int vDays = (int) TimeUnit.SECONDS.toDays(vip);
                    long vHours = TimeUnit.SECONDS.toHours(vip) - (vDays * 24);
                    long vMinutes = TimeUnit.SECONDS.toMinutes(vip) - (TimeUnit.SECONDS.toHours(vip) * 60);

                    String pDuration = "<strong>Premium</strong><br>Days: " + String.valueOf(pDays) + "<br>" + "Hours: " + String.valueOf(pHours) + "<br>" + "Minutes: " + String.valueOf(pMinutes);
                    String vDuration = "<strong>VIP</strong><br>Days: " + String.valueOf(vDays) + "<br>" + "Hours: " + String.valueOf(vHours) + "<br>" + "Minutes: " + String.valueOf(vMinutes);

                    // A plan with zero seconds has its whole block replaced by spareEmptyS, so
                    // only plans with time left are described.
                    pDuration = premium == 0 ? spareEmptyS : pDuration;
                    vDuration = vip == 0 ? spareEmptyS : vDuration;

                    MDManager.getManager().getNoIconDialog(this, "Ok", null, spareEmptyS, null, getThemeId(), "Account Duration", Html.fromHtml(pDuration + "<br><br>" + vDuration), getLogo()).show();
                }
                break;
            case 3:
                if (serverStatusDialog != null)
                    serverStatusDialog.dismiss();
                try {
                    // The "Server Status" node is read through its own parser into a typed list.
                    // ServerStatusTypeRef keeps the ArrayList<ServerStatusP> element type for
                    // Jackson.
                    serverStatusList = getObjectMapper().readValue(result.get("Server Status").traverse(), new ServerStatusTypeRef());
                    serverStatusAdapter = new ServerStatusAdapterP(this, serverStatusList);
                    MDManager.getManager().getServerStatusDialogP(this, "Ok", null, spareEmptyS, null, getThemeId(), serverStatusAdapter, getLogo()).show();
                } catch (IOException ioe) {
                    MDManager.getManager().getDialog(this, "OK", null, spareEmptyS, null, spareEmptyS, null, 3, getThemeId(), "An error has occurred.\n" + ioe.toString()).show();
                }
                break;
            // The matching progress dialog is dismissed and the message in jsonString shown only
            // if that dialog was created. Otherwise the error passes silently.
            case 5: //Error
                switch (errorCode) {
                    case 0:
                        if (serverUpdatesDialog != null) {
                            serverUpdatesDialog.dismiss();
                            showToast(jsonString);
                        }
                        break;
                    case 2:
                        if (durationDialog != null) {
                            durationDialog.dismiss();
                            showToast(jsonString);
                        }
                        break;
                    case 3:
                        if (serverStatusDialog != null) {
                            serverStatusDialog.dismiss();
                            showToast(jsonString);
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Status change callback
     */
    @Override
    public void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level) {
        // The view work is handed to the UI thread, because ConnectionStateTask changes widgets
        // and dialogs and this callback may arrive on another thread.
        runOnUiThread(new ConnectionStateTask(this, level));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code is accepted, and only the first result is checked. A grant opens the
        // import screen, so an import can go on after permission is given.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("wVPNActivity", "Permission: " + permissions[0] + "was " + grantResults[0]);
            startImportActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 0 from startImportActivity with a result is handled. The file at
        // RESULT_PATH is copied into the app data path. On success, a dialog offers the restart
        // needed to load it.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra("RESULT_PATH");
            if (FileHelper.getHelper().copyFromExternalPath(this, result, FileHelper.getHelper().getAppDataPath(this))) {
                MDManager.getManager().getDialog(this, "Restart", new RestartCallback(this), "Cancel", null, spareEmptyS, null, 0, getThemeId(), "Restart is required for updates to take effect.").show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An integrity result of 1 ends the process. Otherwise the widgets are refreshed to match
        // the service, since it may have started or stopped while the screen was away.
        if (Utils.checkIntegrity(this, Utils.decodeString(spareEmptyS, this)) == 1) {
            finish();
            System.exit(0);
        }
        updateWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same check and refresh as onStart. On a normal start both run, one after the other.
        if (Utils.checkIntegrity(this, Utils.decodeString(spareEmptyS, this)) == 1) {
            finish();
            System.exit(0);
        }
        updateWidgets();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * super is not called, so back never finishes the activity. It moves to the background and the
     * VPN keeps running.
     */
    @Override
    public void onBackPressed() {
        showToast(getAppName() + " will be running on background.\nPlease press Exit button on app to exit.");
        minimizeApp();
    }

    /**
     * Each tab runs its action 500 ms after selection. Whichever tab event comes first after
     * creation is used up by startupFlag.
     */
    class MainTabSelectListener implements OnTabSelectListener {
        @Override
        public void onTabSelected(int tabId) {
            switch (tabId) {
                case R.id.bb_menu_account:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new DelayedGetDuration(), 500);
                    break;
                case R.id.bb_menu_logs:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new DelayedShowLogs(), 500);
                    break;
                case R.id.bb_menu_about:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new DelayedGetAbout(), 500);
                    break;
                case R.id.bb_menu_exit:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new DelayedShowExitDialog(), 500);
                    break;
            }
        }

        class DelayedGetDuration implements Runnable {
            @Override
            public void run() {
                getDuration();
            }
        }

        class DelayedShowLogs implements Runnable {
            @Override
            public void run() {
                showLogs();
            }
        }

        class DelayedGetAbout implements Runnable {
            @Override
            public void run() {
                getAbout();
            }
        }

        class DelayedShowExitDialog implements Runnable {
            @Override
            public void run() {
                showExitDialog();
            }
        }
    }

    /**
     * Repeats the same delayed actions when the already selected tab is tapped again, so a tab can
     * be used twice in a row. It shares startupFlag with the select listener.
     */
    class MainTabReselectListener implements OnTabReselectListener {
        @Override
        public void onTabReSelected(int tabId) {
            switch (tabId) {
                case R.id.bb_menu_account:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new ReselectDelayedGetDuration(), 500);
                    break;
                case R.id.bb_menu_logs:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new ReselectDelayedShowLogs(), 500);
                    break;
                case R.id.bb_menu_about:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new ReselectDelayedGetAbout(), 500);
                    break;
                case R.id.bb_menu_exit:
                    if (startupFlag)
                        startupFlag = false;
                    else
                        new Handler().postDelayed(new ReselectDelayedShowExitDialog(), 500);
                    break;
            }
        }

        class ReselectDelayedGetDuration implements Runnable {
            @Override
            public void run() {
                getDuration();
            }
        }

        class ReselectDelayedShowLogs implements Runnable {
            @Override
            public void run() {
                showLogs();
            }
        }

        class ReselectDelayedGetAbout implements Runnable {
            @Override
            public void run() {
                getAbout();
            }
        }

        class ReselectDelayedShowExitDialog implements Runnable {
            @Override
            public void run() {
                showExitDialog();
            }
        }
    }

    /**
     * The current button text decides the action. The status is set to 1 before connect, which may
     * reset it to 0. updateWidgets then rewrites the label from Utils.isServiceRunning rather than
     * from this click.
     */
    class MainButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if ("CONNECT".equals(mainButton.getText().toString())) {
                mainButton.setText("DISCONNECT");
                DataRepository.getDataRepo().setVPNStatus(1);
                connect();
                updateWidgets();
            } else {
                mainButton.setText("CONNECT");
                disconnect();
                DataRepository.getDataRepo().setVPNStatus(0);
                updateWidgets();
            }
        }
    }

    /**
     * Turning the toggle on disables the network choice and opens the custom payload dialog. Every
     * change is committed at once.
     */
    class CustomCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                networkSpinner.setEnabled(false);
                customStatusText.setText("Custom payload enabled");
                showCustomDialog();
            } else {
                networkSpinner.setEnabled(true);
                customStatusText.setText("Custom payload disabled");
            }
            preferencesEditor.putBoolean("useCustom", isChecked).commit();
        }
    }

    /**
     * The category is saved even with categories off. The visible spinner changes only when
     * categories are on.
     */
    class CategorySelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            preferencesEditor.putInt("categoryChoice", i).commit();
            if (getGuiOptionsCategories())
                switchCategory(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * All four server listeners write the same "serverChoice" key. The saved position is whichever
     * spinner reported last, and loadSavedData applies it, clamped, to the saved category's
     * spinner.
     */
    class ServerSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            preferencesEditor.putInt("serverChoice", i).commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class CategoryServerSelectListener1 implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            preferencesEditor.putInt("serverChoice", i).commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class CategoryServerSelectListener2 implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            preferencesEditor.putInt("serverChoice", i).commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class CategoryServerSelectListener3 implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            preferencesEditor.putInt("serverChoice", i).commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Saves the payload position that loadSavedData restores and clamps.
     */
    class NetworkSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            preferencesEditor.putInt("networkChoice", i).commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Plays the button animation, then opens a fixed web address one second later so the animation
     * can be seen.
     */
    class FacebookClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SparkButton button = view.findViewById(R.id.fb_button);
            button.playAnimation();
            button.postDelayed(new OpenFacebookTask(), 1000);
        }

        class OpenFacebookTask implements Runnable {
            @Override
            public void run() {
                startActivity(IntentFactory.getOpenUrlIntent("https://web.facebook.com/groups/example-group/"));
            }
        }
    }

    /**
     * Flips the banner 500 ms after the button animation starts. SwitchButtonClickListener2 does
     * the same for the second button.
     */
    class SwitchButtonClickListener1 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SparkButton button = view.findViewById(R.id.switch_button);
            button.playAnimation();
            button.postDelayed(new FlipBannerTask1(), 500);
        }

        class FlipBannerTask1 implements Runnable {
            @Override
            public void run() {
                bannerFlipView.flipTheView();
            }
        }
    }

    class SwitchButtonClickListener2 implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SparkButton button = view.findViewById(R.id.switch_button1);
            button.playAnimation();
            button.postDelayed(new FlipBannerTask2(), 500);
        }

        class FlipBannerTask2 implements Runnable {
            @Override
            public void run() {
                bannerFlipView.flipTheView();
            }
        }
    }

    class FlipBannerOnStartTask implements Runnable {
        @Override
        public void run() {
            bannerFlipView.flipTheView();
        }
    }

    /**
     * The Stop button of the connection dialog. It starts a disconnect, which shows the disconnect
     * dialog and locks the main button.
     */
    class StopConnectionCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            disconnect();
        }
    }

    class ViewLogsCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            showLogs();
        }
    }

    /**
     * Minimize only hides the dialog. The request keeps running, and its result still reaches
     * onUpdateResponse.
     */
    class MinimizeDurationCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
        }
    }

    class MinimizeUpdatesCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
        }
    }

    class MinimizeStatusCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            dialog.dismiss();
        }
    }

    /**
     * The Continue button shown for payloads with ShowText. It starts the task that connect
     * already built and shows the progress dialog.
     */
    class RetryConnectCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            connectTask.execute();
            progressDialog.setContent("Preparing...");
            progressDialog.show();
        }
    }

    /**
     * The Cancel choice drops the prepared attempt: it disconnects, resets the status to 0 and
     * unlocks the inputs.
     */
    class CancelConnectCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            disconnect();
            DataRepository.getDataRepo().setVPNStatus(0);
            updateWidgets();
        }
    }

    class CheckUpdatesTask implements Runnable {
        private final wVPNActivity activity;

        CheckUpdatesTask(wVPNActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // Builds the announcement URL straight from spareEmptyS, without
                // Utils.decodeString, and requests it with source code 1.
                URL announcementUrl = new URL(spareEmptyS);
                new wUpdateChecker(activity, getObjectMapper(), announcementUrl, Utils.getClientId(activity), activity, 1, true).execute();
            } catch (MalformedURLException ue) {
                MDManager.getManager().getErrorDialog(activity, "An error has occurred.\n" + ue.toString()).show();
            }
        }
    }

    /**
     * Each About button closes the About dialog held in currentDialog before opening what it leads
     * to.
     */
    class ServerUpdatesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getCurrentDialog().dismiss();
            showServerUpdates();
        }
    }

    class ChangelogsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getCurrentDialog().dismiss();
            showChangeLogs("wConfig.w0p");
        }
    }

    class ServerStatusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getCurrentDialog().dismiss();
            getServerStatus();
        }
    }

    /**
     * Opens this app's own store page, using the package name of the given context.
     */
    class PlayStoreClickListener implements View.OnClickListener {
        private final Context context;

        PlayStoreClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            getCurrentDialog().dismiss();
            startActivity(IntentFactory.PlayStore.getAppIntent(this.context, this.context.getPackageName()));
        }
    }

    /**
     * Shows the licenses.txt asset as HTML. A read failure is only logged, after the About dialog
     * has already been closed.
     */
    class LicensesClickListener implements View.OnClickListener {
        private final Context context;

        LicensesClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            getCurrentDialog().dismiss();
            try {
                String contents = Utils.readAsset(this.context, "licenses.txt");
                MDManager.getManager().getNoIconDialog(this.context, "Ok", null, spareEmptyS, null, getThemeId(), "Licenses", Html.fromHtml(contents), getLogo()).show();
            } catch (IOException ioe) {
                Log.e("wVPNActivity", ioe.toString());
            }
        }
    }

    class WebsiteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            getCurrentDialog().dismiss();
            startActivity(IntentFactory.getOpenUrlIntent("https://www.vpn-provider.example/"));
        }
    }

    /**
     * Runs nine guided steps in a fixed order: server, network, username, password, the main
     * button, then the four bottom-bar tabs. The tab steps use the default title style.
     */
    class ShowcaseClickListener implements View.OnClickListener {
        private final Activity activity;

        ShowcaseClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            getCurrentDialog().dismiss();
            new FancyShowCaseQueue()
                    .add(new FancyShowCaseView.Builder(activity)
                            .focusOn(serverSpinner1)
                            .title("Select your preferred server here.")
                            .focusShape(FocusShape.ROUNDED_RECTANGLE)
                            .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                            .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(networkSpinner)
                    .title("Select your preferred network here.")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(usernameField)
                    .title("Enter your vpn username here before connecting...")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(passwordField)
                    .title("Enter your vpn password here before connecting...")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(mainButton)
                    .title("Connect thru this button.")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .titleStyle(0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(accountTab)
                    .title("Check your account status here.")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(logsTab)
                    .title("View vpn logs using this button.")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(aboutTab)
                    .title("View app details using this button.")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .build()).add(new FancyShowCaseView.Builder(activity)
                    .focusOn(exitTab)
                    .title("Exit the app using this button. Note that this button will disconnect the vpn")
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .build()).show();
        }
    }

    /**
     * The dialog's built-in behavior closes it, so No needs no code.
     */
    class CancelExitListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }

    /**
     * disconnect only starts the helper task, and finish and System.exit follow at once. Any
     * exception while starting is logged, so the app still exits.
     */
    class ConfirmExitListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                disconnect();
            } catch (Exception e) {
                Log.e("Stopping VPN", e.toString());
            }
            finish();
            System.exit(0);
        }
    }

    class ExitDialogShowListener implements DialogInterface.OnShowListener {
        private final AlertDialog exitDialog;

        ExitDialogShowListener(AlertDialog alertDialog) {
            exitDialog = alertDialog;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(baseColor);
            exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(baseColor);
        }
    }

    /**
     * If the toggle is on, this unchecks it. That runs CustomCheckListener, which re-enables the
     * network spinner and commits false.
     */
    class CustomDialogCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            if (customCheckBox.isChecked()) {
                customCheckBox.setChecked(false);
                customStatusText.setText("Custom payload disabled");
            }
        }
    }

    /**
     * Index 0 requests server updates with source code 0, using the application context, while
     * results go to the activity. Index 1 opens the import screen only if storage permission is
     * already held. Otherwise this dialog stays open.
     */
    class SimpleListCallback implements MaterialSimpleListAdapter.Callback {
        private final Context context;
        private final wVPNActivity activity;

        SimpleListCallback(Context context, wVPNActivity activity) {
            this.context = context;
            this.activity = activity;
        }

        @Override
        public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
            switch (index) {
                case 0:
                    try {
                        URL updateUrl = new URL(Utils.decodeString(spareEmptyS, this.context));
                        new wUpdateChecker(getApplicationContext(), getObjectMapper(), updateUrl, Utils.getClientId(activity), this.activity, 0, true).execute();
                        serverUpdatesDialog = createProgressDialog(3);
                        serverUpdatesDialog.show();
                        dialog.dismiss();
                    } catch (MalformedURLException ue) {
                        MDManager.getManager().getErrorDialog(this.activity, "An error has occurred.\n" + ue.toString()).show();
                    }
                    break;
                case 1:
                    if (Utils.checkStoragePermission(this.activity)) {
                        startImportActivity();
                        dialog.dismiss();
                    }
                    break;
            }
        }
    }

    /**
     * The list is handed to the base adapter for the labels and kept here for the icons, so both
     * must be the same list in the same order.
     */
    class SnifferAdapter extends ArrayAdapter<Sniffer> {
        private final ArrayList<Sniffer> sniffers;

        SnifferAdapter(Context context, int layout, int textViewResourceId, List<Sniffer> objects, ArrayList<Sniffer> sniffers) {
            super(context, layout, textViewResourceId, objects);
            this.sniffers = sniffers;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            // Puts the app's icon to the left of its label. The gap is 5 dp in pixels, rounded:
            // density 2.0 gives 10 px and density 1.5 gives 8 px.
            textView.setCompoundDrawablesWithIntrinsicBounds(sniffers.get(position).getIcon(), null, null, null);
            textView.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density + 0.5f));
            return view;
        }
    }

    /**
     * Opens the system's app details page for the chosen package, built as a "package:" URI from
     * the clicked position.
     */
    class SnifferSettingsListener implements DialogInterface.OnClickListener {
        ArrayList<Sniffer> sniffers;

        SnifferSettingsListener(ArrayList<Sniffer> sniffers) {
            this.sniffers = sniffers;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + sniffers.get(which).getPackageName()));
            startActivity(intent);
        }
    }

    class ApplyUpdateCallback implements MaterialDialog.SingleButtonCallback {
        private final Context context;
        private final JsonNode json;

        ApplyUpdateCallback(Context context, JsonNode jsonNode) {
            this.context = context;
            this.json = jsonNode;
        }

        /**
         * Writes the whole update JSON, pretty-printed, over wConfig.w0p and marks newlyUpdated
         * before restarting. A write failure shows an error and the app does not restart.
         */
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            ObjectWriter objectWriter = getObjectMapper().writer(new DefaultPrettyPrinter());
            try {
                objectWriter.writeValue(new File(FileHelper.getHelper().getAppDataFilesPath(this.context) + "/wConfig.w0p"), json);
                preferencesEditor.putBoolean("newlyUpdated", true).commit();
                restartApp(this.context);
            } catch (IOException ioe) {
                MDManager.getManager().getErrorDialog(this.context, "An error has occurred.\n" + ioe.toString()).show();
            }
        }
    }

    class DismissUpdateCallback implements MaterialDialog.SingleButtonCallback {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
        }
    }

    /**
     * Stores the shown Version so the Version check in onUpdateResponse does not show the same
     * announcement again.
     */
    class AnnouncementAckCallback implements MaterialDialog.SingleButtonCallback {
        private final JsonNode json;

        AnnouncementAckCallback(JsonNode jsonNode) {
            this.json = jsonNode;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            preferencesEditor.putInt("announcementVersion", json.get("Version").asInt()).commit();
        }
    }

    /**
     * The anonymous-subclass pattern lets Jackson see the full generic list type at runtime.
     */
    class ServerStatusTypeRef extends TypeReference<ArrayList<ServerStatusP>> {
    }

    /**
     * Every state change first puts the last log message into the progress dialog. Connected sets
     * status 2, starts the graph and flips the banner to its front. Not-connected and auth-failed
     * set status 0 and stop the graph; auth-failed also disconnects. Any other level counts as in
     * progress, with status 1.
     */
    class ConnectionStateTask implements Runnable {
        private final wVPNActivity activity;
        private final ConnectionStatus level;

        ConnectionStateTask(wVPNActivity activity, ConnectionStatus level) {
            this.activity = activity;
            this.level = level;
        }

        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.setContent(VpnStatus.getLastCleanLogMessage(activity));
            }
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                mainButton.setText("DISCONNECT");
                DataRepository.getDataRepo().setVPNStatus(2);
                if (progressDialog != null)
                    progressDialog.dismiss();
                showToast("Connected successfully. Enjoy! " + Utils.getEmoji(128522));
                updateWidgets();
                graphHelper.start();
                if (bannerFlipView.isBackSide())
                    bannerFlipView.flipTheView();
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                mainButton.setText("CONNECT");
                DataRepository.getDataRepo().setVPNStatus(0);
                if (progressDialog != null)
                    progressDialog.dismiss();
                updateWidgets();
                graphHelper.stop();
            } else if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
                disconnect();
                mainButton.setText("CONNECT");
                DataRepository.getDataRepo().setVPNStatus(0);
                if (progressDialog != null)
                    progressDialog.dismiss();
                updateWidgets();
                showToast("Authentication failed. " + Utils.getEmoji(9888) + "\nPlease check account details.");
                graphHelper.stop();
            } else {
                mainButton.setText("DISCONNECT");
                DataRepository.getDataRepo().setVPNStatus(1);
                updateWidgets();
            }
        }
    }

    /**
     * Marks newlyUpdated, as ApplyUpdateCallback does, then restarts so the imported file is
     * loaded.
     */
    class RestartCallback implements MaterialDialog.SingleButtonCallback {
        private final Context context;

        RestartCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            preferencesEditor.putBoolean("newlyUpdated", true).commit();
            restartApp(this.context);
        }
    }
}

/*
 * Base activity that holds what the app's screens share: the theme, logo and update resource ids
 * set by subclasses, the server config read from the app's files folder, and a binding to the VPN
 * service. init() must run before readConfig() or getObjectMapper(), because it creates the
 * mapper. readConfig() must succeed before getConfigVersion() or the GuiOptions getters, which
 * read the parsed tree. Servers are split into three lists by their Category field.
 * doBindService() and doUnbindService() bracket the time during which getServiceOA() can return
 * the service.
 */
package spt.w0pw0p.vpnmod.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;

import spt.w0pw0p.vpnlib.core.OpenVPNService;
import spt.w0pw0p.vpnlib.core.VpnStatus;
import spt.w0pw0p.vpnmod.R;
import spt.w0pw0p.vpnmod.objects.PayloadNew;
import spt.w0pw0p.vpnmod.objects.ServerWithID;
import spt.w0pw0p.vpnmod.utils.FileHelper;

public abstract class wVPNBaseActivity extends AppCompatActivity {
    private int themeId, logoId, updateId;
    private Context context;
    private ObjectMapper objectMapper;
    private JsonNode config;
    /**
     * Both lists start empty, so their getters return empty lists before any config has been read.
     */
    private ArrayList<ServerWithID> servers = new ArrayList<>();
    private ArrayList<PayloadNew> payloads = new ArrayList<>();
    /**
     * Empty until setCategoryNames() runs; the spinner adapter then has no rows.
     */
    private String[] categoryNames = new String[0];
    private OpenVPNService serviceOA;
    /**
     * True only when bindService accepted the request. It guards unbindService, which throws for a
     * connection that is not registered.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a LocalBinder from OpenVPNService yields the service; any other binder leaves
            // the field null.
            serviceOA = binder instanceof OpenVPNService.LocalBinder ? ((OpenVPNService.LocalBinder) binder).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays registered here, so bound is left unchanged.
            serviceOA = null;
        }
    };

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public Drawable getLogo() {
        // setLogoId() must have been called first.
        return ContextCompat.getDrawable(this, logoId);
    }

    public void setUpdateId(int updateId) {
        this.updateId = updateId;
    }

    public int getUpdateId() {
        return updateId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void init() {
        // Unknown JSON properties are ignored, so config entries with extra fields still map onto
        // ServerWithID and PayloadNew.
        objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /** Reads the server config files/name; false when it is missing or bad. */
    public boolean readConfig(String name) {
        try {
            JsonNode json = objectMapper.readTree(FileHelper.getHelper().openFileFromAppDataFilesDir(this, name));
            // When the Servers key is missing, json.get gives null and convertValue returns null,
            // so the list becomes null and the method returns false.
            servers = objectMapper.convertValue(json.get("Servers"), objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, ServerWithID.class));
            payloads = objectMapper.convertValue(json.get("Payloads"), objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, PayloadNew.class));
            // The tree is kept only after both lists converted without throwing; on an exception
            // config keeps its earlier value.
            config = json;
            return servers != null && payloads != null;
        } catch (Exception e) {
            // Any read or parse error, a missing file included, gives false, and servers may
            // already have been replaced by then.
            return false;
        }
    }

    public int getConfigVersion() {
        // Reads the top-level Version as an int from the last config that was read successfully.
        return config.get("Version").asInt();
    }

    public ArrayList<ServerWithID> getServers() {
        return servers;
    }

    private ArrayList<ServerWithID> getServers(int category) {
        // Keeps the config's order; a category no server has gives an empty list.
        ArrayList<ServerWithID> found = new ArrayList<>();
        for (ServerWithID server : servers)
            if (server.Category == category)
                found.add(server);
        return found;
    }

    public ArrayList<ServerWithID> getServers1() {
        // getServers1, 2 and 3 select Category 0, 1 and 2 in turn.
        return getServers(0);
    }

    public ArrayList<ServerWithID> getServers2() {
        return getServers(1);
    }

    public ArrayList<ServerWithID> getServers3() {
        return getServers(2);
    }

    public ArrayList<PayloadNew> getPayloads() {
        return payloads;
    }

    public boolean getGuiOptionsCategories() {
        // path() yields a missing node instead of null, so an absent GuiOptions object or key
        // reads as false.
        return config.path("GuiOptions").path("Categories").asBoolean();
    }

    public boolean getGuiOptionsFlags() {
        return config.path("GuiOptions").path("Flags").asBoolean();
    }

    public void setCategoryNames(String[] categoryNames) {
        this.categoryNames = categoryNames;
    }

    public ArrayAdapter<String> getCategoriesAdapter() {
        // Arrays.asList gives a fixed-size list, so adding to or removing from this adapter would
        // throw.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Arrays.asList(categoryNames));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public void doBindService() {
        // bound only records whether the request was accepted; the service itself arrives later,
        // in onServiceConnected.
        bound = bindService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE), connection, Context.BIND_AUTO_CREATE);
    }

    public void doUnbindService() {
        if (bound)
            unbindService(connection);
        // Reset even when nothing was bound, so repeated calls are harmless.
        bound = false;
    }

    /** The bound VPN service; null until it is bound. */
    public OpenVPNService getServiceOA() {
        return serviceOA;
    }

    public void showLogs() {
        new MaterialDialog.Builder(this).title("Logs").items((CharSequence[]) VpnStatus.getLogs()).positiveText("Close").show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public String getAppName() {
        return getString(R.string.app);
    }
}

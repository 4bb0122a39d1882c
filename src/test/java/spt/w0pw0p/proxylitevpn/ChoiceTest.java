/*
 * Robolectric tests of how the main screen's category, network and server spinners follow the
 * config and the saved preferences. They check that a choice is written to categoryChoice,
 * networkChoice or serverChoice, that it is restored on relaunch, and that it falls back when out
 * of range. The custom payload switch and its dialog are also covered. TestSupport installs the
 * config and launches the activity.
 */
package spt.w0pw0p.proxylitevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import spt.w0pw0p.vpnmod.views.ServerSpinner;

@RunWith(RobolectricTestRunner.class)
public class ChoiceTest extends TestSupport {
    /**
     * Reads the same default preferences the activity writes, so each test can check what was
     * saved.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());

    @Test
    public void categoryShowsOnlyItsServersAndIsRestoredWithTheChoices() throws Exception {
        // The true argument turns categories on; with false, the category row mainLinearLayout5 is
        // hidden, as the second test checks.
        TestSupport.installConfig(TestSupport.localConfig(true, 0));
        wVPNActivity activity = TestSupport.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLinearLayout5).getVisibility());
        ((Spinner) activity.findViewById(R.id.spCategories)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spNetworks)).setSelection(1);
        // Gives the selection callbacks time to run before their effects are read.
        TestSupport.idle(Duration.ofMillis(100));
        ServerSpinner vip = activity.findViewById(R.id.spServers2);
        // Category 1 hides spServers1 and shows spServers2, whose selected server is the VIP one.
        assertEquals(View.GONE, activity.findViewById(R.id.spServers1).getVisibility());
        assertEquals(View.VISIBLE, vip.getVisibility());
        assertEquals("Local VIP", vip.getSelectedItemDetails().Name);
        assertEquals(1, preferences.getInt("categoryChoice", 0));
        assertEquals(1, preferences.getInt("networkChoice", 0));

        // A second launch on the same preferences must restore both choices; network position 1
        // shows as Proxy.
        wVPNActivity restarted = TestSupport.launch();
        assertEquals(1, ((Spinner) restarted.findViewById(R.id.spCategories)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.spServers2).getVisibility());
        assertEquals("Proxy", ((Spinner) restarted.findViewById(R.id.spNetworks)).getSelectedItem().toString());
    }

    @Test
    public void withoutCategoriesOneSpinnerHoldsAllServersAndAChoicePastTheEndFallsBack() throws Exception {
        TestSupport.installConfig(TestSupport.localConfig(false, 0));
        // With two servers, serverChoice 1 is in range and is kept. networkChoice 5 is past the
        // end, so the network spinner falls back to position 0.
        preferences.edit().putInt("serverChoice", 1).putInt("networkChoice", 5).commit();
        wVPNActivity activity = TestSupport.launch();
        ServerSpinner servers = activity.findViewById(R.id.spServers1);
        assertEquals(View.GONE, activity.findViewById(R.id.mainLinearLayout5).getVisibility());
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("Local VIP", servers.getSelectedItemDetails().Name);
        // Position 1 is rendered straight through the adapter to check that a flag drawable sits
        // in the left compound slot.
        assertNotNull("flag icon", ((TextView) servers.getAdapter().getView(1, null, servers)).getCompoundDrawables()[0]);
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spNetworks)).getSelectedItemPosition());
    }

    @Test
    public void customPayloadSwitchOpensTheDialogThatSavesOrUnticks() throws Exception {
        TestSupport.installConfig(TestSupport.localConfig(false, 0));
        wVPNActivity activity = TestSupport.launch();
        SwitchButton custom = activity.findViewById(R.id.cbxCustom);
        TextView status = activity.findViewById(R.id.tvCustom);
        // Ticking the switch disables the network spinner, marks the custom payload as enabled and
        // opens an input dialog prefilled with an address.
        custom.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.findViewById(R.id.spNetworks).isEnabled());
        assertEquals("Custom payload enabled", status.getText().toString());
        assertEquals("127.0.0.1:8080", dialog.getInputEditText().getText().toString());
        // Cancelling unticks the switch and stores useCustom as false; the default of true makes
        // sure the false was really written.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(custom.isChecked());
        assertEquals("Custom payload disabled", status.getText().toString());
        assertFalse(preferences.getBoolean("useCustom", true));

        custom.performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getInputEditText()).setText("127.0.0.1:3128");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(custom.isChecked());
        assertTrue(preferences.getBoolean("useCustom", false));
        assertEquals("127.0.0.1:3128", preferences.getString("customPayload", ""));
    }
}

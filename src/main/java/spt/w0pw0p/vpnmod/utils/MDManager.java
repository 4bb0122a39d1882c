/*
 * Singleton that builds MaterialDialog instances for the app's message, about, server-status and
 * custom-payload dialogs. Theme id 0 gives a light theme and any other id a dark one. The
 * message-style dialogs share buttons(), which adds only buttons with non-empty text and only
 * non-null callbacks. Dialogs are returned built but not shown. getErrorDialog alone uses the
 * theme stored by setTheme(); the rest take a theme id on each call.
 */
package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.ArrayList;

import spt.w0pw0p.vpnmod.R;
import spt.w0pw0p.vpnmod.objects.About;
import spt.w0pw0p.vpnmod.objects.GridButton;

public class MDManager {
    /**
     * Indexed by getDialog's type; any type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TITLES = {"Notice", "Information", "Confirm", "Error"};
    private static MDManager manager;
    /**
     * Light until setTheme() runs; only the error dialog reads it.
     */
    private Theme theme = Theme.LIGHT;

    public static synchronized MDManager getManager() {
        if (manager == null)
            manager = new MDManager();
        return manager;
    }

    public void setTheme(int themeId) {
        theme = themeOf(themeId);
    }

    private static Theme themeOf(int themeId) {
        // Only 0 means light; for example, 1 and 2 both give dark.
        return themeId == 0 ? Theme.LIGHT : Theme.DARK;
    }

    public MaterialDialog getErrorDialog(Context context, String content) {
        return new MaterialDialog.Builder(context).theme(theme).title("Error").content(content).positiveText("OK").build();
    }

    /** A dialog titled after its type (0 notice, 1 information, 2 confirm, 3 error); an empty button text gives no button. */
    public MaterialDialog getDialog(Context context, String positiveText, MaterialDialog.SingleButtonCallback positive, String negativeText, MaterialDialog.SingleButtonCallback negative, String neutralText, MaterialDialog.SingleButtonCallback neutral, int type, int themeId, CharSequence content) {
        return buttons(new MaterialDialog.Builder(context).theme(themeOf(themeId)).title(TITLES[type]).content(content), positiveText, positive, negativeText, negative, neutralText, neutral).build();
    }

    private static MaterialDialog.Builder buttons(MaterialDialog.Builder builder, String positiveText, MaterialDialog.SingleButtonCallback positive, String negativeText, MaterialDialog.SingleButtonCallback negative, String neutralText, MaterialDialog.SingleButtonCallback neutral) {
        // The texts must not be null, since isEmpty is called on them; pass "" to leave a button
        // out. A callback is still attached when its button is absent.
        if (!positiveText.isEmpty())
            builder.positiveText(positiveText);
        if (!negativeText.isEmpty())
            builder.negativeText(negativeText);
        if (!neutralText.isEmpty())
            builder.neutralText(neutralText);
        if (positive != null)
            builder.onPositive(positive);
        if (negative != null)
            builder.onNegative(negative);
        if (neutral != null)
            builder.onNeutral(neutral);
        return builder;
    }

    /** A titled dialog whose body (bodyMessage) shows the logo over the content. */
    public MaterialDialog getNoIconDialog(Context context, String positiveText, MaterialDialog.SingleButtonCallback positive, String negativeText, MaterialDialog.SingleButtonCallback negative, int themeId, String title, CharSequence content, Drawable logo) {
        // The layout must contain a TextView with id bodyMessage; the true argument wraps the
        // custom view in a scroll view.
        MaterialDialog dialog = buttons(new MaterialDialog.Builder(context).theme(themeOf(themeId)).title(title).customView(R.layout.dialog_message, true), positiveText, positive, negativeText, negative, "", null).build();
        TextView body = dialog.getCustomView().findViewById(R.id.bodyMessage);
        body.setText(content);
        // The logo sits above the text at its intrinsic size; a null logo shows none.
        body.setCompoundDrawablesWithIntrinsicBounds(null, logo, null, null);
        return dialog;
    }

    /** The app's name and version over a grid of its buttons, each running its listener. */
    public MaterialDialog getAboutDialog(Context context, int themeId, About about) {
        // Copies Buttons before adding ExtraButtons, so the About object's own list is not
        // changed.
        final ArrayList<GridButton> buttons = new ArrayList<>(about.Buttons);
        buttons.addAll(about.ExtraButtons);
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        // A three-column grid in which each cell is the list-item TextView, with the icon resource
        // above the label.
        grid.setAdapter(new ArrayAdapter<GridButton>(context, android.R.layout.simple_list_item_1, buttons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // The label comes from the button's Text field, since GridButton has no toString.
                view.setText(buttons.get(position).Text);
                view.setGravity(android.view.Gravity.CENTER);
                // Icon 0 puts no drawable on top.
                view.setCompoundDrawablesWithIntrinsicBounds(0, buttons.get(position).Icon, 0, 0);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every button's Listener must be set; the click passes along the cell's view.
                buttons.get(position).Listener.onClick(view);
            }
        });
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView version = new TextView(context);
        version.setText(about.Version);
        body.addView(version);
        body.addView(grid);
        // false leaves the body unwrapped, so the grid scrolls by itself.
        return new MaterialDialog.Builder(context).theme(themeOf(themeId)).title(about.AppName).customView(body, false).positiveText("Close").build();
    }

    public MaterialDialog getServerStatusDialogP(Context context, String positiveText, MaterialDialog.SingleButtonCallback positive, String negativeText, MaterialDialog.SingleButtonCallback negative, int themeId, ListAdapter adapter, Drawable logo) {
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // The list is not wrapped in a scroll view, so the ListView scrolls itself; the logo is
        // shown as the title's icon.
        return buttons(new MaterialDialog.Builder(context).theme(themeOf(themeId)).title("Server Status").icon(logo).customView(list, false), positiveText, positive, negativeText, negative, "", null).build();
    }

    /** Edits the custom payload (the proxy "host:port") for the host and saves it where the connection helper reads it. */
    public MaterialDialog getCustomFixedPayloadDialog(final Context context, MaterialDialog.SingleButtonCallback cancel, int themeId, String host) {
        // The last saved value fills the field; before any save it is the host followed by
        // ":8080", for example "myhost:8080".
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("customPayload", host + ":8080");
        // allowEmptyInput is false, so Save stays disabled while the field is empty. Save runs the
        // input callback. cancelable(false) means only the buttons close the dialog.
        return new MaterialDialog.Builder(context).theme(themeOf(themeId)).title("Custom payload").content("Proxy (host:port) for " + host)
                .input("host:port", saved, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Stored trimmed; wConnectionHelper later splits on ':' and ignores values
                        // that do not give exactly two parts.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("customPayload", input.toString().trim()).apply();
                    }
                }).positiveText("Save").negativeText("Cancel").onNegative(cancel).cancelable(false).build();
    }
}

/*
 * Adds a rename action to a device screen's options menu and shows a dialog for editing the
 * device's friendly name. The text field starts with the stored name. If none is stored, it starts
 * with a default built from the product name and, when known, the user's name. OK is enabled only
 * while the trimmed text is non-empty, and it writes the new name to the device, saving only the
 * friendly_name field.
 */
package com.motorola.loop.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.MotoId;

public class DeviceRenameOptionsMenu implements Product.OptionsMenuCallBack {
    protected Device<?> mDevice;
    protected Product   mProduct;
    protected Activity  mActivityContext;

    public DeviceRenameOptionsMenu(Device<?> device, Product product, Activity activityContext) {
        mDevice = device;
        mProduct = product;
        mActivityContext = activityContext;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rename_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;
        if (item.getItemId() == R.id.action_rename) {
            showRenameDialog();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Device<?> device, Menu menu) {

    }

    private void showRenameDialog() {

        // No dialog is shown on an Activity that is already finishing.
        if (mActivityContext != null && mActivityContext.isFinishing()) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(mActivityContext);
        alertDialogBuilder.setTitle(R.string.text_rename_device);

        LayoutInflater layoutInflater = mActivityContext.getLayoutInflater();
        View v = layoutInflater.inflate(R.layout.dialog_rename, null);

        final EditText input = (EditText) v.findViewById(R.id.edit_text);
        // Caps input at 30 characters. The filter also applies to the prefilled text, so a
        // 35-character default appears cut to its first 30.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30) });
        alertDialogBuilder.setView(v);

        alertDialogBuilder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = input.getText().toString();
                        // The untrimmed text is stored, so leading and trailing spaces are kept.
                        // The button state only guarantees at least one non-space character.
                        mDevice.friendlyName = newName;
                        mDevice.save(mActivityContext, "friendly_name");
                        dialog.cancel();
                    }
                }).setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // The dialog is created and shown before the watcher is attached because AlertDialog has
        // its buttons only after it is shown, and afterTextChanged relies on getButton.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // check Fields For Empty Values
                Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Trimming keeps a name of only spaces from enabling OK; for example, "   " gives
                // length 0.
                int length = s.toString().trim().length();
                b.setEnabled(length > 0);
            }
        });

        // The initial text is set after the watcher is attached, so the OK button starts in the
        // correct state, and append leaves the cursor at the end. An empty default leaves OK
        // disabled.
        input.setText("");
        input.append(getName());
    }

    /**
     * The stored friendly name wins. If it is empty, the product's friendly name is used, wrapped
     * with the user's name by the text_usernames_device format, which takes the user name and then
     * the product name.
     */
    private String getName() {

        String username = MotoId.getUserName(mActivityContext);
        String name = mDevice.friendlyName;
        if (TextUtils.isEmpty(name)) {
            name = mProduct.getFriendlyName(mActivityContext);
            if (!TextUtils.isEmpty(username)) {
                Resources resources = mActivityContext.getResources();
                name = String.format(resources.getString(R.string.text_usernames_device), username, name);
            }
        }
        return name;
    }}

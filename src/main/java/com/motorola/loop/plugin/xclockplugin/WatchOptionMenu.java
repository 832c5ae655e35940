/*
 * Supplies the options menu for a watch device page, and handles only the remove item. Choosing it
 * shows a dialog naming the wear app and the product's friendly name. Yes launches the wear app
 * through XClockProduct, and No just closes the dialog.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;

/**
 * Options menu for a watch device, offering its removal
 */
public class WatchOptionMenu implements Product.OptionsMenuCallBack {

    protected Device<?> mDevice;
    protected Product   mProduct;
    protected Activity  mActivityContext;
    /**
     * This field is static and overwritten by every constructor call, so the dialog uses the wear
     * app name of the most recently built menu.
     */
    static protected String    sWearAppName = null;

    public WatchOptionMenu(Device<?> device, Product product, Activity context, String wearAppName) {
        mDevice = device;
        mProduct = product;
        mActivityContext = context;
        sWearAppName = wearAppName;
    }

    // OptionsMenuCallBack -----------------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bt_options_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Any other item is reported as unhandled so the host can process it.
        if (item.getItemId() == R.id.action_remove) {
            removeDevice(mDevice, mProduct, mActivityContext);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Device<?> d, Menu menu) {

    }

    private static void removeDevice(Device<?> device, Product product, final Activity activityCtx) {
        Resources r = activityCtx.getResources();
        // The message string takes the wear app name and the product's friendly name as its two
        // format arguments.
        String msg = r.getString(R.string.dialog_watch_content_remove, sWearAppName,
                product.getFriendlyName(activityCtx));

        // setCancelable(false) means back or an outside tap cannot dismiss the dialog, so one of
        // the two buttons must be chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityCtx).setMessage(msg).setCancelable(false)
            .setPositiveButton(R.string.button_watch_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    XClockProduct.launchWearApp(activityCtx);
                    dialog.cancel();
                }
            })
            .setNegativeButton(R.string.button_watch_not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();

        // The buttons are looked up after show, once the dialog's views exist, and then
        // recoloured.
        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(Color.DKGRAY);
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(r.getColor(R.color.primary_color));

    }


}

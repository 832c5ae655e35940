/*
 * Debug action card whose description is the device serialized by Gson to pretty-printed JSON,
 * refreshed on each update; a click writes the same JSON to the debug log and shows a short toast.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.Log;

/**
 * DeviceDetailAdditionalInfoCard shows the Device as JSON and prints it to the log, for debugging
 *
 */
public class DeviceDetailAdditionalInfoCard extends BaseActionCard {

    private static final String TAG = "LoopUI." + DeviceDetailAdditionalInfoCard.class.getSimpleName();

    public DeviceDetailAdditionalInfoCard(Context context, Device<?> device) {
        super(context,
                device,
                context.getString(R.string.card_additional_information_title),
                contentString(context, device));
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);

        // Rebuilding the description after the parent update lets the overridden setDesc redraw
        // the text view with the current device's JSON.
        setDesc(contentString(mContext, device));
    }

    /**
     * Static because the constructor calls it inside its super call, where no instance method may
     * yet be used.
     */
    private static String contentString(Context c, Device device) {
        return c.getString(R.string.card_additional_information_subtitle) +
                "\n\n" +
                (new GsonBuilder().setPrettyPrinting().create().toJson(device));
    }

    @Override
    protected void onClicked(Device<?> device) {
        Toast.makeText(mContext,
                "Print to log",
                Toast.LENGTH_SHORT).show();

        Log.d(TAG, "Device:\n" + (new GsonBuilder().setPrettyPrinting().create().toJson(device)));
    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        // This card will always be pressable in order to send the debug information to the logs
        return true;
    }
}

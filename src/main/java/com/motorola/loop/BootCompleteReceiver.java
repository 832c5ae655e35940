/*
 * Handles system broadcasts that carry a non-empty action. After a boot, it opens the charge
 * screen in a new task, but only when the device is on a wireless charger and the setup wizard has
 * run. For every such action, it sets the sport watch face component's state according to the
 * product. On devices without GMS it also sets the Ticwear charge component's state. On a
 * package-replaced broadcast it sends device info and battery status through MotoProxyClient. It
 * then starts the analytics check-in service and the Play Store availability check.
 */
package com.motorola.loop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.loop.analytics.WAIntentService;
import com.motorola.transport.CommonConstants;
import com.motorola.transport.TransportHandler;

public class BootCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                //After reboot start dock mode
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    // Both checks must pass. isCharging is true only for a wireless plug, and
                    // isSetupRun needs the setup_wizard_has_run system setting to be above zero.
                    if (ChargeActivity.isCharging(context) &&
                                ChargeActivity.isSetupRun(context)) {
                        Intent dockIntent = new Intent(context, ChargeActivity.class);
                        // The context here is not an activity, so starting an activity from it
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        dockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(dockIntent);
                    }
                }

                //set the Sports component state depending on the product
                CommonConstants.Product product =
                        CommonConstants.getProductFromProductName(LoopApplication.PRODUCT_NAME);
                // BOWFIN and BOWFIN_SW leave the sport component as it is. Every other product
                // value sets it to state 1.
                switch(product) {
                    case BOWFIN_SW:
                    case BOWFIN:
                        //do nothing
                        break;
                    default:
                        ComponentName sportsWFName = new ComponentName(context,
                                "com.motorola.loop." + "SportActivity");
                        LoopApplication.setComponentState(context, sportsWFName, 1);
                        break;
                }

                //On Non-Gms android devices change the Ticwear charge component state
                TransportHandler transportHandler = TransportHandler.getInstance(context);
                // The Ticwear charge component is set to state 0 only when GMS is reported
                // unavailable. With GMS present its state is not touched here.
                if (!transportHandler.isGmsAvailable(context)) {
                    ComponentName ticwearChargeName = new ComponentName(context,
                            "com.motorola.loop." + "TicwearChargeActivity");
                    LoopApplication.setComponentState(context, ticwearChargeName, 0);
                }

                // Only this step depends on the package-replaced action. The component updates
                // above and the service starts below run for any non-empty action.
                if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                    MotoProxyClient.sendDeviceInfo(context);
                    MotoProxyClient.sendBatteryStatus(context);
                }

                //Start Watchface Analytics Service
                Intent serviceIntent = new Intent(context, WAIntentService.class)
                        .setAction("com.motorola.loop.analytics.StartCheckinService");
                context.startService(serviceIntent);

                //check for PlayStore on the device
                PlayStoreAvailabilityService.sendActionStart(context);
            }
        }

    }

}

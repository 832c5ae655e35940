/*
 * Battery card that shows one level for a standalone device, or up to two levels for a device that
 * is or has a logical parent, using the children from fetchChildren. For a pair it orders the two
 * children left and right when both carry side information, and hides side labels that would be
 * wrong. Each update first makes the card visible, then hides it only when no level can be shown.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.LeftRightPair;
import com.motorola.loop.plugininterface.R;

import java.util.ArrayList;
import java.util.List;

/** Generic battery card.
 * Shows the battery level of a single device or of a left/right pair
 * when available.
 */
public class BatteryCard extends BaseDeviceDetailCard{

    public static final String TAG = "LoopUI." + BatteryCard.class.getSimpleName();
    /**
     * Null until getCardContentsView inflates the layout; updateContentView needs it, so it must
     * not run earlier.
     */
    protected View mCardView;

    public BatteryCard(Context context, int id, Device<?> device) {
        super(context);
        setId(id);
        setType(CardType.INFO);
        setDevice(device);
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_battery);
        updateBatteryInfo(getDevice());

        return mCardView;
    }

    @Override
    public void updateContentView(Device<?> device) {
        setDevice(device);
        updateBatteryInfo(device);
    }

    /**
     * The base card returns no children, so for a parent or child device the pair branch changes
     * nothing and the card keeps its previous contents.
     */
    protected List<Device<?>> fetchChildren(Device device){
        // To be overridden by subclasses
        return new ArrayList<>();
    }

    protected void updateBatteryInfo(Device device){
        // Reset to visible on every update, so a card hidden for a missing level reappears once a
        // level arrives.
        mCardView.setVisibility(View.VISIBLE);
        View oneBatteryView = mCardView.findViewById(R.id.one_battery_area);
        View twoBatteryView = mCardView.findViewById(R.id.two_battery_area);

        // A device that neither is nor has a logical parent shows its own level; a null level
        // hides the whole card.
        if(!device.isLogicalParent() && !device.hasLogicalParent()) {
            //Device is single
            Float batteryLevel = device.fastBundle.batteryLevel;
            if (batteryLevel != null) {
                oneBatteryView.setVisibility(View.VISIBLE);
                twoBatteryView.setVisibility(View.GONE);
                ImageView batteryImg =
                        (ImageView) mCardView.findViewById(R.id.device_battery);
                TextView devicePercentage =
                        (TextView) mCardView.findViewById(R.id.device_battery_level);

                drawBatteryInfo(batteryImg, devicePercentage, device);
            } else {
                mCardView.setVisibility(View.GONE);
            }
        }else{
            //Device is or has a logical parent; only a pair of two children is shown
            List<Device<?>> children = fetchChildren(device);
            // Only exactly two children are handled; any other count leaves the battery areas as
            // they were.
            if(children.size() == 2){
                Float leftBattery = children.get(0).fastBundle.batteryLevel;
                Float rightBattery = children.get(1).fastBundle.batteryLevel;
                if(leftBattery != null && rightBattery != null){
                    oneBatteryView.setVisibility(View.GONE);
                    twoBatteryView.setVisibility(View.VISIBLE);

                    Device<?> deviceLeft = children.get(0);
                    Device<?> deviceRight = children.get(1);
                    // Without side data on both children, list order decides left and right and
                    // the side labels are left as they were.
                    if(deviceLeft.productBundle instanceof LeftRightPair.Sidedness &&
                            deviceRight.productBundle instanceof LeftRightPair.Sidedness) {
                        // The children may arrive in either order; the pair's getters give the
                        // order the left and right battery views use.
                        LeftRightPair leftRightPair =
                                new LeftRightPair((Device) deviceLeft, (Device) deviceRight);

                        //In case pair is not be in proper left Right
                        deviceLeft = leftRightPair.getLeftDevice();
                        deviceRight = leftRightPair.getRightDevice();

                        //Gets side and assign it
                        LeftRightPair.Side leftDeviceSide =
                                ((LeftRightPair.Sidedness) deviceLeft.productBundle).getSide();
                        LeftRightPair.Side rightDeviceSide =
                                ((LeftRightPair.Sidedness) deviceRight.productBundle).getSide();

                        boolean leftSideUndefined = leftDeviceSide.equals(LeftRightPair.Side.Unknown)
                                || leftDeviceSide.equals(rightDeviceSide);
                        boolean rightSideUndefined = rightDeviceSide.equals(LeftRightPair.Side.Unknown)
                                || leftDeviceSide.equals(rightDeviceSide);

                        // Each label is hidden when its device's side is Unknown, and both are
                        // hidden when both devices report the same side.
                        mCardView.findViewById(R.id.battery_left_label).setVisibility(
                                leftSideUndefined ? View.GONE : View.VISIBLE);
                        mCardView.findViewById(R.id.battery_right_label).setVisibility(
                                rightSideUndefined ? View.GONE : View.VISIBLE);
                    }

                    ImageView deviceBattery =
                            (ImageView) mCardView.findViewById(R.id.device_battery_left);
                    TextView devicePercentage =
                            (TextView) mCardView.findViewById(R.id.device_battery_left_level);

                    drawBatteryInfo(deviceBattery, devicePercentage, deviceLeft);

                    deviceBattery =
                            (ImageView) mCardView.findViewById(R.id.device_battery_right);
                    devicePercentage =
                            (TextView) mCardView.findViewById(R.id.device_battery_right_level);

                    drawBatteryInfo(deviceBattery, devicePercentage, deviceRight);
                }else if((leftBattery != null || rightBattery != null)){
                    //Show only one battery info
                    oneBatteryView.setVisibility(View.VISIBLE);
                    twoBatteryView.setVisibility(View.GONE);
                    ImageView batteryImg =
                            (ImageView) mCardView.findViewById(R.id.device_battery);
                    TextView devicePercentage =
                            (TextView) mCardView.findViewById(R.id.device_battery_level);
                    // Exactly one level is non-null here, so this picks the child that has it.
                    drawBatteryInfo(batteryImg, devicePercentage,
                            (leftBattery != null ? children.get(0) : children.get(1)));
                }else{
                    mCardView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void drawBatteryInfo(ImageView image, TextView percentage, Device device){

        // Callers pass only devices whose level was checked non-null, since unboxing a null level
        // throws. The level is scaled by 100 and truncated: 0.625 becomes 62.5, then 62, shown as
        // "62%", and the same int sets the image's drawable level.
        Float batterylevel = (device.fastBundle.batteryLevel *100.0f);
        int level = batterylevel.intValue();
        image.setImageLevel(level);
        percentage.setText(level + "%");
    }
}

/*
 * Summary row that reuses the base rendering. Only for devices flagged as needing setup does it
 * replace the action text with a customize prompt; other devices keep whatever the base set.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.setup.BaseSummaryView;

public class XClockSummaryView extends BaseSummaryView {

  public XClockSummaryView(Context context, Device<?> device, Product product) {
    super(context, device, product);
  }

  @Override
  protected void setItem(Device<?> device, Product product, View container) {
    super.setItem(device, product, container);
    TextView deviceStatus = (TextView) container
        .findViewById(R.id.device_action);

    if (device.setupRequired) {
      deviceStatus.setText(R.string.text_tap_to_customize);
    }
  }
}

/*
 * Bundles the voice prompt and vibrate switch states for a product; both start as disabled.
 */
package com.motorola.loop.plugin;

import com.motorola.loop.device.EnableState;

import java.io.Serializable;

public class SwiftLiteBundle extends BtProductBundle implements Serializable {

    public EnableState voicePrompt = EnableState.DISABLED;
    public EnableState vibrate = EnableState.DISABLED;
}

package com.motorola.loop.plugin;

import java.io.Serializable;

/**
 * Root class for bluetooth product bundles
 */
public class BtProductBundle implements Serializable {
}

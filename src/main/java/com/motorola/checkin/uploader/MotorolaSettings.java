/*
 * Holds no state; its only member is an empty no-argument constructor.
 */
package com.motorola.checkin.uploader;

public class MotorolaSettings {

    public MotorolaSettings() {

    }
}

/*
 * Names the two device provisioning request kinds: create and update.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

public interface IDeviceProvisioning {

    public enum request_type {
        create_device, update_device
    };

}

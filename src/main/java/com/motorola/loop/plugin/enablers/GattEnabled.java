/*
 * Declares a single query, requireReindicate, that each implementing product must answer.
 */
package com.motorola.loop.plugin.enablers;

public interface GattEnabled {
    public boolean requireReindicate();
}

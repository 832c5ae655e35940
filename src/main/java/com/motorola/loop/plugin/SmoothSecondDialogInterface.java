/*
 * Receives the dialog's outcome: positive, negative or cancel.
 */
package com.motorola.loop.plugin;

public interface SmoothSecondDialogInterface
{
    void doPositive();
    void doNegative();
    void doCancel();
}

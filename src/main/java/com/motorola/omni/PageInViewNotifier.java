/*
 * Single-method callback interface; implementers supply pageNowInView, which takes no arguments
 * and returns nothing.
 */
package com.motorola.omni;

public interface PageInViewNotifier {
    public void pageNowInView();
}

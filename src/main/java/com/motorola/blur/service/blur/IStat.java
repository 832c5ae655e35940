/*
 * Declares no methods or constants, so a class can implement it without adding any code.
 */
package com.motorola.blur.service.blur;

public interface IStat {

}

package com.motorola.blur.service.blur;

/**
 * Signals a protocol error
 */
public class ProtocolErrorException extends Exception {

}

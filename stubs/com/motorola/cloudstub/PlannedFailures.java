/*
 * Part of the cloud stand-in: the failures a service answers its next requests with, in order, as
 * tests plan them (a status, and the cloud's error name and text if given).
 */
package com.motorola.cloudstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

final class PlannedFailures {

    private static final class Failure {
        final int status;
        final String error;
        final String errorText;

        Failure(int status, String error, String errorText) {
            this.status = status;
            this.error = error;
            this.errorText = errorText;
        }
    }

    private final Deque<Failure> mFailures = new ArrayDeque<>();

    synchronized void add(int status, String error, String errorText) {
        mFailures.add(new Failure(status, error, errorText));
    }

    synchronized void clear() {
        mFailures.clear();
    }

    /** Answers the next planned failure, if there is one: an empty body, or the cloud's error body. */
    boolean answer(HttpExchange exchange) throws IOException {
        Failure failure;
        synchronized (this) {
            failure = mFailures.poll();
        }
        if (failure == null) {
            return false;
        }
        if (failure.error == null) {
            CloudServer.reply(exchange, failure.status, "text/plain", new byte[0]);
        } else {
            ProvisioningApi.reply(exchange, failure.status, failure.error, failure.errorText);
        }
        return true;
    }
}

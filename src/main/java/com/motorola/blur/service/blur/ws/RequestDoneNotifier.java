/*
 * Walks the service's waiting queue; each transaction whose request allows no more retries is
 * given a response carrying err and removed, while the others stay queued.
 */
package com.motorola.blur.service.blur.ws;

import com.motorola.blur.service.blur.ErrorTranslator;

import java.util.Iterator;

class RequestDoneNotifier implements Runnable {
    MMApiWebService service;
    ErrorTranslator.ErrorCodes err;

    @Override
    public void run() {
        Iterator<MMApiWebService.WSTransaction> it = service.mWaitingRequests.iterator();
        MMApiWebService.WSTransaction tranny;
        while (it.hasNext()) {
            tranny = it.next();
            if (tranny.requestIsDone(err)) {
                service.mWaitingRequests.remove(tranny);
            }
        }
    }
}

package com.motorola.loop.dataProviders;

import android.os.Bundle;

/**
 * Base for the parameters of subscribe and single-update calls. Subclasses keep their values in
 * the bundle and check them in isValid.
 */
public abstract class Request {
    /**
     * Created per instance, so getBundle never returns null.
     */
    private Bundle mBundle = new Bundle();

    /**
     * @return True if the request is valid
     * This method should be implemented by any class that derives from request.
     */
    public abstract boolean isValid();

    /**
     * Gets the parameter bundle
     * @return Bundle
     */
    protected Bundle getBundle() {
        return mBundle;
    }
}

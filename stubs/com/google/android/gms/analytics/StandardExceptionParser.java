/*
 * Stand-in for Google Analytics' StandardExceptionParser (play-services-analytics, not served):
 * describes an exception by its root cause's class, the frame where it was thrown (the first frame
 * in one of the given packages, if any are given) and the thread name.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {
    private final List<String> mPackages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (additionalPackages != null) {
            mPackages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement frame = null;
        for (StackTraceElement element : cause.getStackTrace()) {
            if (mPackages.isEmpty()) {
                frame = element;
                break;
            }
            for (String pkg : mPackages) {
                if (element.getClassName().startsWith(pkg)) {
                    frame = element;
                    break;
                }
            }
            if (frame != null) {
                break;
            }
        }
        StringBuilder sb = new StringBuilder(cause.getClass().getSimpleName());
        if (frame != null) {
            sb.append(" (@").append(frame.getClassName()).append(':')
                    .append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
        }
        if (threadName != null) {
            sb.append(" {").append(threadName).append('}');
        }
        return sb.toString();
    }
}

// Stand-in for Google Analytics' StandardExceptionParser: describes an exception by its class,
// message, the place it was thrown and the thread, for an exception hit.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        return throwable.getClass().getSimpleName()
                + (throwable.getMessage() != null ? " (" + throwable.getMessage() + ")" : "")
                + (trace.length > 0 ? " @" + trace[0].getClassName() + ":" + trace[0].getLineNumber() : "")
                + " {" + threadName + "}";
    }
}

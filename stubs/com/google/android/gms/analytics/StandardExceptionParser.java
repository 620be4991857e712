// Stand-in for Google Analytics (an analytics service): short exception descriptions.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /** "ExceptionName (@Class:method:line) {thread}" from the first stack frame. */
    public String getDescription(String threadName, Throwable throwable) {
        // Reads the top frame of the throwable itself, whereas the library reports the root cause
        // and prefers a frame from the given packages.
        StringBuilder description = new StringBuilder(throwable.getClass().getSimpleName());
        StackTraceElement[] trace = throwable.getStackTrace();
        if (trace.length > 0) {
            String className = trace[0].getClassName();
            description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
        }
        return description.append(" {").append(threadName).append('}').toString();
    }
}

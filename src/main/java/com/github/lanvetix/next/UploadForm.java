/*
 * Wraps a request to read and store its parsed upload form, a map kept in the request's coreParams
 * under UploadManager.FORM_KEY. setForm stores the map, and getField reads one entry, returning
 * the default when there is no form or no such field.
 */
package com.github.lanvetix.next;

import java.util.Map;

public class UploadForm {

    private final NextRequest mRequest;

    private UploadForm(NextRequest nextRequest) {
        mRequest = nextRequest;
    }

    public static UploadForm use(NextRequest nextRequest) {
        return new UploadForm(nextRequest);
    }

    @SuppressWarnings("unchecked")
    public <T> T getField(String name, T defaultValue) {
        if (!mRequest.coreParams.containsKey(UploadManager.FORM_KEY)) {
            return defaultValue;
        }
        Map<String, Object> form = (Map<String, Object>) mRequest.coreParams.get(UploadManager.FORM_KEY);
        if (!form.containsKey(name)) {
            return defaultValue;
        }
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) form.get(name);
    }

    void setForm(Map<String, Object> form) {
        mRequest.coreParams.put(UploadManager.FORM_KEY, form);
    }
}

package com.github.lanvetix.next.lang;

public final class Exceptions {

    private Exceptions() {
    }

    /**
     * The first message down the cause chain, or the class name where none has one.
     */
    public static String message(Throwable e) {
        Throwable t = e;
        while (t.getMessage() == null && t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }
}

/*
 * Immutable reply for a JS callback: a success flag, a message and optional data of any type,
 * which the two-argument constructor leaves null.
 */
package com.pelrevex.plugin.readscreen.model;

/**
 * What a callback hands to JS; the host turns it into JSON.
 */
public class Result<T> {
    public final boolean success;
    public final String msg;
    public final T data;

    public Result(boolean success, String msg) {
        this(success, msg, null);
    }

    public Result(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }
}

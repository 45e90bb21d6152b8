// Stand-in for Google Play services tasks (not served): the result of an asynchronous call.
package com.google.android.gms.tasks;

public abstract class Task<T> {
    public abstract T getResult();
    public abstract boolean isSuccessful();
}

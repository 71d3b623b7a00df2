/* Stand-in for Google Play services' tasks API (not served by any registry): the listener Task calls with its result. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

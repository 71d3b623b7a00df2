/* Stand-in for Google Play services' tasks API (not served by any registry): the listener Task calls once it is done. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

/*
 * Stand-in for Google Play services' Task (not served by any registry): the result of work run on
 * a background thread. Listeners run on the main thread, as on Android, whether they are added
 * before or after the work ends.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Task<T> {
    static final ExecutorService WORK = Executors.newCachedThreadPool();
    final Handler main = new Handler(Looper.getMainLooper());
    final List<Runnable> waiting = new ArrayList<>();
    boolean done;
    T result;
    Exception error;

    /** Runs the work off the main thread; its value or exception completes the task. */
    public static <T> Task<T> call(Callable<T> work) {
        Task<T> t = new Task<>();
        WORK.execute(() -> {
            try { t.finish(work.call(), null); } catch (Exception e) { t.finish(null, e); }
        });
        return t;
    }

    void finish(T r, Exception e) {
        List<Runnable> run;
        synchronized (this) { result = r; error = e; done = true; run = new ArrayList<>(waiting); waiting.clear(); }
        for (Runnable x : run) main.post(x);
    }

    void whenDone(Runnable r) {
        synchronized (this) { if (!done) { waiting.add(r); return; } }
        main.post(r);
    }

    public synchronized boolean isComplete() { return done; }
    public synchronized boolean isSuccessful() { return done && error == null; }
    public synchronized T getResult() {
        if (error != null) throw new IllegalStateException(error);
        return result;
    }
    public synchronized Exception getException() { return error; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        whenDone(() -> { if (isSuccessful()) l.onSuccess(result); });
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
        whenDone(() -> l.onComplete(this));
        return this;
    }
}

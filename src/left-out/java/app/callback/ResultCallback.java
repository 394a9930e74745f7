/*
 * Declares a listener taking non-null Result values plus an argument-free finish signal.
 */
package app.callback;

import androidx.annotation.NonNull;

public interface ResultCallback {

    void onResult(@NonNull  Result result);

    void onFinished();

}

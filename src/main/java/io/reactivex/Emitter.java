/*
 * Push sink: values arrive via onNext, termination via onError or onComplete.
 */
package io.reactivex;

import io.reactivex.annotations.NonNull;

public interface Emitter<T> {

    void onNext(@NonNull T value);

    void onError(@NonNull Throwable error);

    void onComplete();
}

@file:JvmName("AppSchedulerProviderKt")

package dtm.app.mobil.data.remote

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import dtm.app.mobil.data.remote.response.BaseResponse

/**
 * using within any response to schedule it will take care of the rest
 * */
fun <T> Observable<T>.with(schedulerProvider: SchedulerProvider): Observable<T> {
    // subscribeOn affects the upstream wherever it sits, so the request runs on io. observeOn
    // switches only what follows, so subscribers receive results on the main thread.
    return observeOn(schedulerProvider.ui())
        .subscribeOn(schedulerProvider.io())
}

/**
 * using within any response to schedule it will take care of the rest
 * */
fun <T> Single<T>.with(schedulerProvider: SchedulerProvider): Single<T> {
    return observeOn(schedulerProvider.ui())
        .subscribeOn(schedulerProvider.io())
}

/**
 * using within any response to schedule it will take care of the rest
 * */
fun <T> Flowable<T>.with(schedulerProvider: SchedulerProvider): Flowable<T> {
    return observeOn(schedulerProvider.ui())
        .subscribeOn(schedulerProvider.io())
}

/**
 * using within any response to schedule it will take care of the rest
 * */
fun Completable.with(schedulerProvider: SchedulerProvider): Completable {
    return observeOn(schedulerProvider.ui())
        .subscribeOn(schedulerProvider.io())
}

/**
 * emits the data of a successful [BaseResponse], or its message as an error
 * */
fun <T> mappingResponse(): SingleTransformer<BaseResponse<T>, T> {
    // Upstream errors pass through unchanged; only unsuccessful responses become new errors.
    return SingleTransformer { upstream ->
        upstream
            .flatMap { httpResponse ->
                if (httpResponse.success) {
                    // A success without data ends with the server's message as an error
                    httpResponse.data?.let { mappingData(it) } ?: Single.error(Throwable(httpResponse.message))
                } else {
                    // The error carries the server message, which may be null.
                    Single.error(Throwable(httpResponse.message))
                }
            }
    }
}

/**
 * emits true for a successful [BaseResponse], or its message as an error
 * */
fun <T> mappingResponseHasSuccess(): SingleTransformer<BaseResponse<T>, T> {
    return SingleTransformer { upstream ->
        upstream
            .flatMap { httpResponse ->
                if (httpResponse.success) {
                    mappingData(true as T)
                } else {
                    Single.error(Throwable(httpResponse.message))
                }
            }
    }
}

/**
 * wraps the given value in a [Single]
 * */
fun <T> mappingData(t: T): Single<T> {
    // Nothing is emitted until subscription, and every subscriber receives the same value t.
    return Single.create { emitter ->
        try {
            emitter.onSuccess(t)
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }
}

/*
 * Starts coroutines through their context's interceptor in cancellable mode. If starting throws,
 * the error is first given to a completion and then rethrown, so both the coroutine's owner and
 * the caller see it. resumeWithException is the shared error path for both starters.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * 将错误传递给[completion]后重新抛出
 */
fun resumeWithException(completion: Continuation<*>, e: Throwable) {
    completion.resumeWith(Result.failure(e))
    throw e
}

/**
 * 函数发生异常时，会将错误传递给[fatalCompletion]
 */
fun Continuation<Unit>.startCoroutineSafely(fatalCompletion: Continuation<*>) {
    try {
        // intercepted() hands the resume to the context's interceptor, so the body may run later;
        // only errors thrown while starting are caught here.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithException(fatalCompletion, e)
    }
}

/**
 * 函数发生异常时，会将错误传递给[completion]
 * 若运行过程中被取消，则当前协程会回调[onCancellation]
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // The coroutine is created without running, then resumed through the interceptor, with
        // onCancellation passed on to the cancellable resume.
        createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithException(completion, e)
    }
}

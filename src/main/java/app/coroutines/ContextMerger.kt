/*
 * Folds one coroutine context element into an accumulated context, so the result never holds two
 * elements with one key and any continuation interceptor stays at the outer end of the chain. The
 * suppression lets the code build CombinedContext nodes, which the standard library keeps
 * internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.CombinedContext
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/*
 * Adds an element to an accumulated context, replacing any element with the same key
 * and keeping the continuation interceptor as the last element.
 */
object ContextMerger {
    val merger: (CoroutineContext, CoroutineContext.Element) -> CoroutineContext =
        { acc, context ->
            val withoutElement = acc.minusKey(context.key)
            if (withoutElement === EmptyCoroutineContext) {
                context
            } else {
                val interceptor = withoutElement[ContinuationInterceptor]
                if (interceptor == null) {
                    CombinedContext(withoutElement, context)
                } else {
                    val interceptorLessContext = withoutElement.minusKey(ContinuationInterceptor)
                    if (interceptorLessContext === EmptyCoroutineContext) {
                        CombinedContext(context, interceptor)
                    } else {
                        CombinedContext(CombinedContext(interceptorLessContext, context), interceptor)
                    }
                }
            }
        }
}

/*
 * Keeps the suspended state of an SdkStateStore.withStateLock call (mutex, last result, label) and
 * re-enters withStateLock with itself when resumed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.gartelor.internal

class WithStateLockContinuation(val owner: co.gartelor.internal.SdkStateStore, completion: kotlin.coroutines.jvm.internal.ContinuationImpl?) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    
    var mutex: kotlinx.coroutines.sync.Mutex? = null
    
    var result: kotlin.Any? = null
    
    var label: kotlin.Int = 0

    // Resumes the suspended state-store call with the delivered result.
    override fun invokeSuspend(result: kotlin.Result<kotlin.Any?>): kotlin.Any? {
        this.result = result
        // ORing in Int.MIN_VALUE sets only the top bit and leaves the lower bits unchanged, so
        // label 1 becomes 0x80000001.
        label = label or kotlin.Int.MIN_VALUE
        return co.gartelor.internal.SdkStateStore.withStateLock(owner, this)
    }
}

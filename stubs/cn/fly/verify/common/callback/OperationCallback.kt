// Stand-in for the one-key login SDK's OperationCallback (a sign-in service, not rebuilt here).
package cn.fly.verify.common.callback

import cn.fly.verify.common.exception.VerifyException

abstract class OperationCallback<T> {
    abstract fun onComplete(data: T)
    abstract fun onFailure(e: VerifyException)
}

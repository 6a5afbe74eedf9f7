// Stand-in for the one-key login SDK and its carrier (a sign-in service): it answers from the SIM
// that the system properties sim.phone and sim.operator describe.
package cn.fly.verify

import cn.fly.verify.common.callback.OperationCallback
import cn.fly.verify.common.exception.VerifyException
import cn.fly.verify.pure.entity.PreVerifyResult
import cn.fly.verify.pure.entity.UiElement
import cn.fly.verify.pure.entity.VerifyResult
import java.util.UUID

object FlyVerify {
    private var policyGranted = false

    fun submitPolicyGrantResult(granted: Boolean) {
        policyGranted = granted
    }

    fun preVerify(callback: OperationCallback<PreVerifyResult>) {
        val phone = sim(callback) ?: return
        callback.onComplete(PreVerifyResult(phone.take(3) + "****" + phone.takeLast(4), operator(), uiElement()))
    }

    fun verify(callback: OperationCallback<VerifyResult>) {
        sim(callback) ?: return
        callback.onComplete(VerifyResult(operator(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), uiElement()))
    }

    /** The SIM's number, or null after failing [callback] when it can't be used. */
    private fun sim(callback: OperationCallback<*>): String? {
        val phone = System.getProperty("sim.phone")
        val failure = when {
            !policyGranted -> VerifyException(1001, "privacy policy not granted")
            phone.isNullOrEmpty() -> VerifyException(1002, "no SIM number")
            else -> return phone
        }
        callback.onFailure(failure)
        return null
    }

    private fun operator() = System.getProperty("sim.operator", "")

    private fun uiElement() = UiElement("${operator()} terms", "https://verify.example/${operator()}/terms", "Verified by ${operator()}")
}

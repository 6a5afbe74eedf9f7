// Stand-in for the one-key login SDK's results (a sign-in service, not rebuilt here).
package cn.fly.verify.pure.entity

class UiElement(val privacyName: String, val privacyUrl: String, val slogan: String)

data class PreVerifyResult(val securityPhone: String, val operator: String, val uiElement: UiElement)

class VerifyResult(val operator: String, val opToken: String, val token: String, val uiElement: UiElement)

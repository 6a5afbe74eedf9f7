// Stand-in for the one-key login SDK's VerifyException (a sign-in service, not rebuilt here).
package cn.fly.verify.common.exception

class VerifyException(val code: Int, message: String) : Exception(message)

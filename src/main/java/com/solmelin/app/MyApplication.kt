/*
 * Subclasses BmfMapApplication and, after the parent's onCreate, pre-initialises UMConfigure with
 * the app key from resources and the channel read by WalleChannelReader.
 */
package com.solmelin.app

import com.baidu.mapapi.base.BmfMapApplication
import com.solmelin.walle.WalleChannelReader
import com.umeng.commonsdk.UMConfigure

class MyApplication: BmfMapApplication() {
    override fun onCreate() {
        super.onCreate()
        val appkey = getString(R.string.umeng_app_key)
        val channel = WalleChannelReader.getChannel(
            applicationContext,
            "duola"
        )

        UMConfigure.preInit(this,appkey,channel)
    }
}

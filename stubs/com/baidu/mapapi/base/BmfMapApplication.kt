// Stand-in for the Baidu map plugin's BmfMapApplication (a map SDK): a plain Application.
package com.baidu.mapapi.base

import android.app.Application

open class BmfMapApplication : Application()

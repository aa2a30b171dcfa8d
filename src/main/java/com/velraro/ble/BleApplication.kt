/*
 * Holds one process-wide Application reference and one BleConnectHelper, both created by the first
 * init call, whether from this class's onCreate or from a host Application. The companion getters
 * throw IllegalStateException until init has stored them. Later init calls keep the first instance
 * and only log the SDK and protocol versions. The version getters read constants and need no init.
 */
package com.velraro.ble

import android.app.Application
import android.util.Log
import app.util.AppFlags
import com.velraro.ble.constant.Constants
import com.velraro.ble.helper.BleConnectHelper

class BleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Registers this instance through the companion init, so an earlier explicit init call is
        // kept instead.
        init(this)
    }

    companion object {
        private var bleApplication: Application? = null
        private var bleConnectHelper: BleConnectHelper? = null

        /**
         * 设置日志开关
         */
        @JvmStatic
        fun setDebugEnable(enable: Boolean) {
            AppFlags.logEnabled = enable
        }

        /**
         * 获取管理手环连接的帮助类
         */
        @JvmStatic
        fun getBleConnectHelper(): BleConnectHelper {
            // A null helper means init has not run, so the error directs callers to call it first.
            if (bleConnectHelper == null) {
                throw IllegalStateException("Please init BleApplication at first")
            }
            return bleConnectHelper!!
        }

        /**
         * 获取Application实例
         */
        @JvmStatic
        fun getBleApplication(): Application {
            if (bleApplication == null) {
                throw IllegalStateException("Please init BleApplication at first")
            }
            return bleApplication!!
        }

        /**
         *  获取SDK版本号
         */
        @JvmStatic
        fun getSdkVersion(): String {
            return Constants.SDK_VERSION
        }

        /**
         * 获取通讯协议版本号
         */
        @JvmStatic
        fun getProtocolVersion(): String {
            return Constants.PROTOCOL_VERSION
        }


        /**
         * 当在Application的onCreate中初始化，可以在其他Application中初始化，请保证该函数一定被执行
         *
         */
        @JvmStatic
        fun init(application: Application) {
            // Only the first call stores the application and builds the helper; repeat calls leave
            // both unchanged.
            if (bleApplication == null) {
                bleApplication = application
                bleConnectHelper = BleConnectHelper(application)
            }
            // Logs on every call, including repeats, under the tag "yy".
            Log.i(
                "yy",
                "BleApplication-->init sdkVerison=v${getSdkVersion()},protocolVersion=${getProtocolVersion()}"
            )
        }
    }
}

/*
 * Declares the calls for talking to a BLE wearable. One-way setters and pushes return nothing.
 * Queries and sync calls hand results back through a BleCallBack. Listen methods register a
 * callback for data the device sends. File pushes report their progress through a
 * BlePushDataCallback. As an interface it fixes no call order, threading or callback count; those
 * depend on the implementing class. getUserInfo takes no callback, and listenUserInfo is the only
 * declared way to receive a UserBean.
 */
package com.velraro.ble.remote

import com.velraro.ble.bean.AutoBloodOxygenBean
import com.velraro.ble.bean.AutoBloodPressureBean
import com.velraro.ble.bean.AutoHRVBean
import com.velraro.ble.bean.AutoHeartBean
import com.velraro.ble.bean.AutoPressureBean
import com.velraro.ble.bean.AutoTestConfig
import com.velraro.ble.bean.BodyTemperatureBean
import com.velraro.ble.bean.ClockReminderBean
import com.velraro.ble.bean.ContactBean
import com.velraro.ble.bean.CustomDialConfigBean
import com.velraro.ble.bean.DeviceInfoBean
import com.velraro.ble.bean.DrinkWaterReminderBean
import com.velraro.ble.bean.EcgBean
import com.velraro.ble.bean.FeatureConfigBean
import com.velraro.ble.bean.HRSCmdResponse
import com.velraro.ble.bean.HandScreenBean
import com.velraro.ble.bean.HandleTestResultBean
import com.velraro.ble.bean.IncomingCallNotificationBean
import com.velraro.ble.bean.LastDataBean
import com.velraro.ble.bean.MessageBean
import com.velraro.ble.bean.NotDisturbBean
import com.velraro.ble.bean.PpgData
import com.velraro.ble.bean.PpgDataBean
import com.velraro.ble.bean.SedentaryReminderBean
import com.velraro.ble.bean.SegmentStepBean
import com.velraro.ble.bean.SleepBean
import com.velraro.ble.bean.SportBean
import com.velraro.ble.bean.SportCmdResponse
import com.velraro.ble.bean.ThirdAppNotificationBean
import com.velraro.ble.bean.TotalStepBean
import com.velraro.ble.bean.UserBean
import com.velraro.ble.bean.WeatherBean

interface BleApi {


    /**
     *  推送联系人
     */
    fun pushContacts(datas: List<ContactBean>)

    /**
     * 推送消息
     */
    fun pushMessage(messageBean: MessageBean)

    /**
     * 获取最新一条健康数据缓存
     */
    fun getLastData(bleCallBack: BleCallBack<LastDataBean>)

    /**
     *  读取设备基本信息
     */
    fun getDeviceInfo(bleCallBack: BleCallBack<DeviceInfoBean>)

    /**
     *  获取版本号
     */
    fun getDeviceSoftWareVersion(bleCallBack: BleCallBack<String>)

    /**
     * Like the software version query, it delivers the version as a String through the callback.
     */
    fun getDeviceHardWareVersion(bleCallBack: BleCallBack<String>)

    /**
     * Delivers the device's protocol version string; the SDK's own value is
     * Constants.PROTOCOL_VERSION.
     */
    fun getProtocolVersion(bleCallBack: BleCallBack<String>)

    /**
     *  获取设备名称
     */
    fun getDeviceName(bleCallBack: BleCallBack<String>)

    /**
     *  获取电池电量
     */
    fun getBatteryLevel(bleCallBack: BleCallBack<Int>)

    /**
     * The result is delivered through the callback as a PpgDataBean.
     */
    fun getDialPlateId(bleCallBack: BleCallBack<PpgDataBean>)

    /**
     * 接收PPGdata
     */
    fun getPPGdataXYZ(bleCallBack: BleCallBack<PpgData>)

    /**
     * 设置当前用户信息
     */
    fun setUserInfo(userBean: UserBean)

    /**
     * 获取保存的用户信息
     */
    fun getUserInfo()

    /**
     * Sends the call notification to the device; with no callback, no delivery result is reported.
     */
    fun pushIncomingCallNotification(incomingCallNotificationBean: IncomingCallNotificationBean)

    /**
     * Follows the same pattern for other apps' notifications: no result callback.
     */
    fun pushThirdAppNotification(thirdAppNotificationBean: ThirdAppNotificationBean)


    /** 设置拍照打开*/
    fun setBleTakePicEnable(status: Int)

    /**
     * 切换到boot
     */
    fun switchToBoot(bleCallBack: BleCallBack<Boolean>)

    /**
     * The type code selects what is requested; this interface defines no valid values.
     */
    fun notifyFirmwareUploadDataCmd(type: Int)

    /**
     * 监听固件日志
     */
    fun listenFirmwareLog(bleCallBack: BleCallBack<String>)

    /**
     * Each system command arrives as an Int code; setSystemCmd sends codes the other way.
     */
    fun listenSystemCmd(bleCallBack: BleCallBack<Int>)

    /**
     * Setting information arrives as a raw String.
     */
    fun listenSettingInfo(bleCallBack: BleCallBack<String>)

    /**
     * 设置回传蓝牙音频日志
     */
    fun setFirmwareAudioBtEnable(enable: Int)

    /**
     * 设置回传蓝牙日志
     */
    fun setFirmwareLogEnable(enable: Int)

    /**
     * 监听用户信息
     */
    fun listenUserInfo(bleCallBack: BleCallBack<UserBean>)
    /**
     * Battery level pushes arrive here; getBatteryLevel is the one-shot query for the same Int.
     */
    fun listenBatteryLevel(bleCallBack: BleCallBack<Int>)

    /**
     * Sets the enable flag for the test chosen by type; getHandleTestResult requests a result, and
     * listenHandleTestResult receives results as HandleTestResultBean.
     */
    fun setHandleTest(type: Int, enable: Int)
    fun getHandleTestResult(type: Int)
    fun listenHandleTestResult(bleCallBack: BleCallBack<HandleTestResultBean>)

    /**
     * Pushes the file at path, reporting start, progress, completion or error through
     * blePushDataCallback.
     */
    fun pushDialPlate(path: String, blePushDataCallback: BlePushDataCallback)

    /**
     * Sends the QR code text under the given id; no callback reports success.
     */
    fun pushQRCode(id: Int, content: String)


    /**
     * Uses the same push flow as pushDialPlate for a background file; the dial's layout settings
     * go separately through pushCustomDialConfig.
     */
    fun pushCustomDialBg(path: String, blePushDataCallback: BlePushDataCallback)

    fun pushCustomDialConfig(customDialConfigBean: CustomDialConfigBean)

    /**
     * This setter and the next two each take an Int code whose valid values are not listed here.
     */
    fun setTemperatureSystem(temperatureSystem: Int)

    fun setHourAndSystem(hourSystem: Int)

    fun setLanguage(language: Int)

    /**
     *  设置运动类型及状态
     */
    fun setSportCmd(type: Int, enable: Int)

    /**
     *  监听运动类型
     */
    fun listenSportCmd(bleCallBack: BleCallBack<SportCmdResponse>)

    /**
     * Sends a system command code; codes from the device come back through listenSystemCmd.
     */
    fun setSystemCmd(type: Int)

    /**
     * Receives HRSCmdResponse updates; setHRSCmd sends the matching enable flag.
     */
    fun listenHRSCmd(bleCallBack: BleCallBack<HRSCmdResponse>)

    /**
     *  设置心率
     */
    fun setHRSCmd(enable: Int)


    /**
     * Sends a config Int; listenFeatureOnOffStatus receives switch states as a FeatureConfigBean.
     */
    fun notifyUploadFeatureOnOffStatus(config: Int)

    /**
     * 监听功能开关
     */
    fun listenFeatureOnOffStatus(bleCallBack: BleCallBack<FeatureConfigBean>)

    /**
     * 设置天气
     */
    fun setWeather(weatherBean: WeatherBean)

    /**
     * Delivers the auto test configs together as a list, while setAutoTestConfig sends one config
     * per call.
     */
    fun listenAutoTestConfig(bleCallBack: BleCallBack<List<AutoTestConfig>>)

    fun setAutoTestConfig(autoTestConfig: AutoTestConfig)

    /**
     * Unlike the other sync calls, this one hands back a single SportBean rather than a list.
     */
    fun syncSportData(bleCallBack: BleCallBack<SportBean>)

    /**
     * This and the sync calls below each return their records as a List through the callback.
     */
    fun syncSleepData(bleCallBack: BleCallBack<List<SleepBean>>)

    fun syncTotalStepData(bleCallBack: BleCallBack<List<TotalStepBean>>)

    fun syncSegmentStepData(bleCallBack: BleCallBack<List<SegmentStepBean>>)

    fun syncAutoHeartData(bleCallBack: BleCallBack<List<AutoHeartBean>>)

    fun syncAutoBloodPressureData(bleCallBack: BleCallBack<List<AutoBloodPressureBean>>)

    fun syncAutoPressureData(bleCallBack: BleCallBack<List<AutoPressureBean>>)

    fun syncBodyTemperatureData(bleCallBack: BleCallBack<List<BodyTemperatureBean>>)

    fun syncAutoHRVData(bleCallBack: BleCallBack<List<AutoHRVBean>>)

    /**
     * ECG history uses the same EcgBean type as live data from listenEcgTestData.
     */
    fun syncAutoEcgData(bleCallBack: BleCallBack<List<EcgBean>>)

    fun syncAutoBloodOxygenData(bleCallBack: BleCallBack<List<AutoBloodOxygenBean>>)

    /**
     * 心率
     */
    fun setAutoHeart(time: Int)

    /**
     * Sends the do-not-disturb settings; like the reminder setters below, it reports nothing back.
     */
    fun setNotDisturbMode(notDisturbBean: NotDisturbBean)

    /**
     * 设置喝水提醒
     */
    fun setDrinkWaterReminder(drinkWaterReminderBean: DrinkWaterReminderBean)

    /**
     * 设置抬手亮屏
     */
    fun setHandScreenConfig(handScreenBean: HandScreenBean)

    /**
     * 设置闹钟
     */
    fun setClockReminder(clockReminderBean: ClockReminderBean)

    /**
     * 设置久坐提醒
     */
    fun setSedentaryReminder(sedentaryReminderBean: SedentaryReminderBean)

    /**
     * Receives ECG data as lists of EcgBean; setEcgTestEnable is the matching start switch.
     */
    fun listenEcgTestData(bleCallBack: BleCallBack<List<EcgBean>>)

    /**
     *  启动ecg测试
     */
    fun setEcgTestEnable(status: Int)

    /**
     *  查找手机
     */
    fun setFindPhone(status: Int)

    /**
     * 开始睡眠
     */
    fun startSleep()

    /**
     * 同步时间
     */
    fun setDeviceTime()

    /**
     * 停止睡眠
     */
    fun stopSleep()

    /**
     * Takes no callback, so callers get no confirmation from this call.
     */
    fun unbind()


}

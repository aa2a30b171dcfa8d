package com.velraro.ble.bean

/**
 * Card IDs run 0 through 12 without gaps. They are plain vals rather than const, so they cannot be
 * used in annotations or as compile-time constants. No check stops a caller from passing an
 * integer outside this range.
 */
object QRCodeId {
    /**
     * 微信收款码ID
     */
    val WEIXIN_COLLECTION_CARD = 0

    /**
     * QQ收款码ID
     */
    val QQ_COLLECTION_CARD = 1

    /**
     * 支付宝收款码ID
     */
    val ALIPAY_COLLECTION_CARD = 2

    /**
     * 贝宝收款码ID
     */
    val PAYPAL_COLLECTION_CARD = 3

    /**
     * 微信名片ID
     */
    val WEIXIN_ID_CARD = 4

    /**
     * QQ名片ID
     */
    val QQ_ID_CARD = 5

    /**
     * FACEBOOK名片ID
     */
    val FACEBOOK_ID_CARD = 6

    /**
     * TWITTER名片ID
     */
    val TWITTER_ID_CARD = 7

    /**
     * INSTAGRAM卡片ID
     */
    val INSTAGRAM_ID_CARD = 8

    /**
     * SKYPE名片ID
     */
    val SKYPE_ID_CARD = 9

    /**
     * LINE 名片ID
     */
    val LINE_ID_CARD = 10

    /**
     *WHATS APP 名片ID
     */
    val WHATS_ID_CARD = 11

    /**
     * 核酸码ID
     */
    val NUCLEIC_CODE = 12
}

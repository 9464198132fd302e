/*
 * Holds shared string constants as top-level properties: relative API paths, intent extra keys and
 * a request code, the SharedPreferences file name and its keys, master-type codes, content-type
 * codes, notification payload keys and category types. Because they are top-level, callers import
 * them from the package rather than through the class. The codes are strings, so comparisons with
 * them need string values such as "1", not 1.
 */
package com.dorbetra.coupon.constant

/**
 * Has no members and none of the values below belong to it.
 */
class Const

// /////////////////////////////////////////////
//  URL
// /////////////////////////////////////////////

// コンテンツ一覧のURL
val URL_CONTENTS = "/v1/contents/"
// クーポン一覧のURL
val URL_COUPON = "/v1/coupon/"
// マスタ一覧のURL
val URL_MASTER = "/v1/master/"
// ユーザ一覧のURL
val URL_USER = "/v1/user/"
// ドロワーメニューのURL
val URL_NAVI_MANU = "/v1/navimenu/"
// ポイントのURL
val URL_POINT = "/v1/point/"
// 端末アクティベートのURL
val URL_ACTIVATE = "/v1/user/activate/"
// 端末解除のURL
val URL_DEACTIVATE = "/v1/user/deactivate/"
// コンテンツ消費時のURL
val URL_CONTENTS_USE = "/v1/contents/use/"

// -- パターン有 --

// 通知メッセージ一覧のURL
val URL_NOTIFICATION = "/v2/notification/"
// カテゴリーページ一覧のURL
val URL_CATEGORY = "/v2/category/"
// カテゴリーページ一覧のURL（カテゴリのコンテンツデータ表示）
val URL_CONTENTS_DATA = "/v1/contents/data/"

// -- パターン有 --

// /////////////////////////////////////////////
//  Intent
// /////////////////////////////////////////////

val INTENT_KEY_USER_INFO_MASTER = "user_info_master"

val INTENT_KEY_CLICK_ACTION = "click_action"

val INTENT_KEY = "intent_key"

/**
 * This is the only Int here; every other value is a String.
 */
val RESULT_CODE_BARCODE: Int = 1101

// /////////////////////////////////////////////
//  SharedPreferences Key
// /////////////////////////////////////////////

val DATA_SET_NAME = "user_info"

/**
 * Each key string names data already saved on the device, so changing a string (not the constant
 * name) leaves values stored under the old key unread.
 */
val DATA_SET_KEY_IS_ALREDY_READ = "is_already_read"

/**
 * This key is camelCase while the others are snake_case, so it must be matched with exactly this
 * spelling.
 */
val DATA_SET_KEY_IS_BARCODE_REG = "isBarcodeReg"

val DATA_SET_KEY_UUID = "uuid"

val DATA_SET_KEY_GOOGLE_TOKEN = "google_token"

val DATA_SET_KEY_GOOGLE_TOKEN_IS_UPDATE = "google_token_is_update"

val DATA_SET_KEY_NAME = "name"

val DATA_SET_KEY_SEX = "sex"

/**
 * SEX and SEX_VAL are separate keys, so writing one does not update the other.
 */
val DATA_SET_KEY_SEX_VAL = "sex_val"

val DATA_SET_KEY_BARCODE = "barcode"

/**
 * The constant name and the stored key differ; the value is saved under "line".
 */
val DATA_SET_KEY_LINE_ID = "line"

val DATA_SET_KEY_MAIL = "mail"

val DATA_SET_KEY_BIRTHDAY = "birthday"

val DATA_SET_KEY_YEAR = "year"

val DATA_SET_KEY_MONTH = "month"

val DATA_SET_KEY_DAY = "day"

val DATA_SET_KEY_PHONE = "phone"

val DATA_SET_KEY_POST_CODE = "post_code"

val DATA_SET_KEY_ADDRESS = "address"

val DATA_SET_KEY_SHOP = "shop"

val DATA_SET_KEY_SHOP_VAL = "shop_val"

val DATA_SET_KEY_ALLOW_PUSH_NOTIFICATION = "allow_push_notification"

val DATA_SET_KEY_JOB = "job"

val DATA_SET_KEY_JOB_VAL = "job_val"

val DATA_SET_KEY_PRE = "pre"

/**
 * PRE and PRE_VAL form the same kind of key pair as SEX, SHOP and JOB.
 */
val DATA_SET_KEY_PRE_VAL = "pre_val"

// /////////////////////////////////////////////
//  Master Key
// /////////////////////////////////////////////

// マスタ種別「性別」
val MASTER_TYPE_SEX = "1"

// マスタ種別「店舗」
val MASTER_TYPE_SHOP = "2"

// マスタ種別「職業」
val MASTER_TYPE_JOB = "3"

// マスタ種別「都道府県」
val MASTER_TYPE_PRE = "4"

// マスタ種別「年」
val MASTER_TYPE_YEAR = "5"

// マスタ種別「月」
val MASTER_TYPE_MONTH = "6"

// マスタ種別「日」
val MASTER_TYPE_DAY = "7"

// マスタ種別「マスタ一括取得」
val MASTER_TYPE_ALL = "9999"

// /////////////////////////////////////////////
//  Contents Type
// /////////////////////////////////////////////

// コンテンツタイプ「フリーコンテンツ」
val CONTENTS_TYPE_FREE_CONTENTS = "1"

// コンテンツタイプ「URL閲覧」
val CONTENTS_TYPE_URL_VIEW = "2"

// コンテンツタイプ「URLリンク」
val CONTENTS_TYPE_URL_LINK = "3"

// コンテンツタイプ「ニュース」
val CONTENTS_TYEP_NEWS = "3"

// コンテンツタイプ「通常クーポン」
val CONTENTS_TYPE_NORMAL_COUPON = "4"

// コンテンツタイプ「デイリークーポン」
val CONTENTS_TYPE_DAILY_COUPON = "5"

// /////////////////////////////////////////////
//  Notification
// /////////////////////////////////////////////

// 通知コンテンツID
val NOTIFICATION_KEY_CONTENTS_ID = "contents_id"
// 通知コンテンツタイプID
val NOTIFICATION_KEY_CONTENTS_TYPE_ID = "content_type_id"

// /////////////////////////////////////////////
//  その他
// /////////////////////////////////////////////

// カテゴリータイプ「カテゴリ配下のコンテンツ含む」
val CATEGORY_TYPE_INCLUDE_SUBCATEORY = "1"
// カテゴリータイプ「カテゴリ配下のコンテンツ含まない」
val CATEGORY_TYPE_NOT_INCLUDE_SUBCATEORY = "2"

@file:JvmName("MainActivityKt")

package com.milevel.inkabet_pe

const val TAG = "MyLogs"

const val BASE_URL = "https://downloads.example"

const val BASE_PATH = "/inkabet/pe/"

const val URL_DEF_VALUE = "$BASE_URL${BASE_PATH}getmirror.php"

const val LATEST_VERSION_URL = "${BASE_PATH}latest_version.txt"

const val LATEST_VERSION_APK = "${BASE_PATH}inkabet.apk"

const val LATEST_CSS = "${BASE_PATH}assets/style.css"

const val LATEST_JS = "${BASE_PATH}assets/script.js"

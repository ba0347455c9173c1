/*
 * Retrofit declarations of four GET requests that return raw bodies for the version text, the
 * update package, the stylesheet and the script paths.
 */
package com.milevel.inkabet_pe

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

interface FileDownloadClient {

    @GET(LATEST_VERSION_URL)
    fun downloadLastVersionInfo(): Call<ResponseBody>

    @GET(LATEST_VERSION_APK)
    fun downloadLastApk(): Call<ResponseBody>

    @GET(LATEST_CSS)
    fun downloadCSS(): Call<ResponseBody>

    @GET(LATEST_JS)
    fun downloadJS(): Call<ResponseBody>
}

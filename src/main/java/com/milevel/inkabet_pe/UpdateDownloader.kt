/*
 * Keeps the web page's stylesheet and script current in internal storage, then checks whether the
 * server has a newer app version and offers to install it. Work runs as one chain of Retrofit
 * callbacks: downloadCSS, then downloadJS, then checkVersion, then compareVersion, then runDialog
 * and downloadApk. The CSS and JS steps share the countTry counter, which allows up to five
 * attempts each, one second apart. If attempts run out and no cached copy exists, the chain stops
 * and shows a no-connection message. If the version check or APK download fails, the chain ends by
 * rendering the page through MainActivity.renderWebView.
 */
package com.milevel.inkabet_pe

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Class [UpdateDownloader] is responsible for updating application files.
 * Checking version and update application files (css, js, apk)
 */
class UpdateDownloader(context: Context, private val logUpdate: TextView, private val webView: WebView) {
    /**
     * The constructor's Context is cast to MainActivity, so any other Context throws
     * ClassCastException here; the cast gives access to renderWebView, findViewById and finish.
     */
    private val context: MainActivity = context as MainActivity  /** получаем context */
    private var countTry: Int = 1  /** переменная для хранения кол-ва попыток (CSS, JS) */
    /**
     * style and script point at the same files that writeResponseBodyToDisk writes into pathIn.
     * Whether they exist decides whether exhausted retries can continue with the cached copy.
     */
    private val style = File(context.filesDir.toString() + File.separator + "style.css")
    private val script = File(context.filesDir.toString() + File.separator + "script.js")
    private val builder = Retrofit.Builder().baseUrl("https://updates.example")
    private val retrofit = builder.build()
    private val fileDownloadClient = retrofit.create(FileDownloadClient::class.java)
    /**
     * pathEx, the app-specific external directory "UPDATE", holds latest_version.txt and
     * update.apk. pathIn, the internal files directory, holds style.css and script.js.
     */
    private val pathEx = context.getExternalFilesDir("UPDATE").toString()
    private val pathIn = context.filesDir.toString()

    fun checkVersion() {
        /** функция запускает поиск последней версии */

        val deleteApk = File(pathEx + File.separator + "update.apk")
        // Removes any earlier update.apk so a leftover file is not reused; delete simply returns
        // false when the file is absent.
        deleteApk.delete()  /** Удаляет apk, если ранее скачивался, но не был установлен */
        logUpdate.text = context.resources.getString(R.string.check_updates)
        fileDownloadClient.downloadLastVersionInfo().enqueue(object :
            Callback<ResponseBody> { /** асинхронное подключение  */
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {  /** скачиваем файл, если не null  */
                        writeResponseBodyToDisk(body, "latest_version.txt", pathEx)
                    }
                    Log.d(TAG, "onResponse: Download latest_version.txt")
                    // compareVersion runs even when the body was null. In that case it reads any
                    // latest_version.txt left from an earlier run, or renders the page if that
                    // file is missing.
                    compareVersion()
                } else {
                    Log.d(TAG, "onResponse:Download latest_version.txt ERROR!!")
                    // An HTTP error status, like a network failure in onFailure, skips the update
                    // check and only shows the page.
                    context.renderWebView(webView)
                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(TAG, "onFailure:Download latest_version.txt ERROR!!")
                context.renderWebView(webView)
            }


        })
    }

    /**
     * Функция запускает поиск последней версии CSS
     */
    fun downloadCSS() {
        logUpdate.text = context.resources.getString(R.string.check_updates)
        fileDownloadClient.downloadCSS().enqueue(object :
            Callback<ResponseBody> { /** асинхронное подключение  */
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {  /** скачиваем файл, если не null  */
                        writeResponseBodyToDisk(body, "style.css", pathIn)
                    }
                    Log.d(
                        TAG,
                        "onResponse: countTry:" + countTry + " Download style.css"
                    )
                    // Resetting here means downloadJS counts its attempts from 1 instead of
                    // continuing from the CSS count.
                    countTry = 1
                    downloadJS()
                } else {
                    Log.d(
                        TAG,
                        "onResponse: countTry:" + countTry + " Download style.css ERROR!"
                    )
                    countTryCSS()
                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure:countTry:" + countTry + " Download style.css ERROR!!"
                )
                countTryCSS()
            }


        })
    }

    /**
     * Функция повторяет загрузку CSS (до 5 попыток); если попытки исчерпаны,
     * использует сохраненный файл или сообщает об отсутствии соединения
     */
    private fun countTryCSS() {
        // Worked example: the first failure runs with countTry 1, sets it to 2 and schedules
        // another request. The failure with countTry 5 takes the else branch, so at most five
        // requests go out, spaced one second apart.
        if (countTry < 5) {
            countTry += 1
            // Posting to the main looper runs the retry on the UI thread, which downloadCSS needs
            // because it writes to logUpdate.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    downloadCSS()
                }
            }, 1000)  /** Задаем интервал обращения к серверу. 1000 = 1 сек */

        } else {
            // An older cached stylesheet is accepted, so the chain continues to JS. Without a
            // cached copy, the progress bar is hidden and the chain ends with the no-connection
            // text.
            if (style.exists()) {
                countTry = 1
                downloadJS()
            } else {
                val bar = context.findViewById<ProgressBar>(R.id.progressBar)
                bar.visibility = View.GONE
                logUpdate.text = context.resources.getString(R.string.no_internet_connection)
            }
        }
    }

    /**
     * Функция повторяет загрузку JS (до 5 попыток); если попытки исчерпаны,
     * использует сохраненный файл или сообщает об отсутствии соединения
     */
    private fun countTryJS() {
        if (countTry < 5) {
            countTry += 1
            // Handler() binds to the calling thread's Looper. Retrofit delivers callbacks on the
            // Android main thread, so this retry also runs on the UI thread.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    downloadJS()
                }
            }, 1000)

        } else {
            // With a cached script the chain moves on to the version check. countTry is left at 5
            // here.
            if (script.exists()) {
                checkVersion()
            } else {
                val bar = context.findViewById<ProgressBar>(R.id.progressBar)
                bar.visibility = View.GONE
                logUpdate.text = context.resources.getString(R.string.no_internet_connection)
            }
        }
    }

    /**
     * Функция запускает поиск последней версии JS
     */
    fun downloadJS() {
        logUpdate.text = context.resources.getString(R.string.check_updates)
        fileDownloadClient.downloadJS().enqueue(object :
            Callback<ResponseBody> { /** асинхронное подключение  */
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {  /** скачиваем файл, если не null  */
                        writeResponseBodyToDisk(body, "script.js", pathIn)
                    }
                    Log.d(
                        TAG,
                        "onResponse: countTry:" + countTry + " Download script.js"
                    )
                    // checkVersion is reached only after the JS step succeeds or falls back to the
                    // cached script, so both assets are settled before the version is compared.
                    checkVersion()
                } else {
                    Log.d(
                        TAG,
                        "onResponse:countTry:" + countTry + " Download script.js ERROR!!"
                    )
                    countTryJS()
                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure: countTry:" + countTry + " Download script.css ERROR!!"
                )
                countTryJS()
            }


        })
    }

    /**
     * Функция сравнения версии установленного приложения и версии на сервере.
     */
    private fun compareVersion() {
        val latestV = File(pathEx + File.separator + "latest_version.txt")
        // A read error yields "", which splits into one empty part that toIntOrNull maps to null.
        // The check below then treats it like a failed download.
        val latestVStr = try { latestV.readText() } catch (e: IOException) { "" }
        // Example: "1.4.2\n" trims and splits into [1, 4, 2]. "1.4.beta" gives [1, 4, null] and
        // the page is rendered without a dialog.
        val latestVForInt = latestVStr.trim().split(".").map { it.toIntOrNull() }
        if (null in latestVForInt) {  /** файла нет или в нём не версия: как при ошибке загрузки */
            context.renderWebView(webView)
            return
        }

        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // The installed versionName is parsed with toInt, so every part of it must be numeric.
        val versionNameForInt = versionName.split(".").map { it.toInt() }
        /** сравниваем версии по частям, недостающие части считаем нулями */
        val newer = (0 until maxOf(latestVForInt.size, versionNameForInt.size)).map {
            (latestVForInt.getOrNull(it) ?: 0).compareTo(versionNameForInt.getOrNull(it) ?: 0)
        }.firstOrNull { it != 0 } ?: 0

        // The comparison above is numeric and part by part, and a missing part counts as 0. For
        // server 1.10 against installed 1.9.3, the pairs compare as (1,1)=0, then (10,9)=1, so
        // newer is 1 and the dialog opens. For 2.0 against 2.0.0, every pair is 0, so the page
        // loads.
        if (newer > 0) {
            runDialog()
        } else {
            context.renderWebView(webView)
            // Clears the "checking updates" status once the page is shown, because no update is
            // pending.
            logUpdate.text = ""
        }
    }


    /**
     * Функция запускает окно диалога перед загрузкой последней версии приложения.
     */
    private fun runDialog() {
        val adb: AlertDialog.Builder = AlertDialog.Builder(context)
        adb.setTitle(context.resources.getString(R.string.new_version))
        adb.setMessage(context.resources.getString(R.string.dialog_text))
        // Not cancelable means back presses and outside taps are ignored, so the user must pick
        // one of the two buttons.
        adb.setCancelable(false)
        adb.setPositiveButton(
            context.resources.getString(R.string.positive_button),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    downloadApk()
                }
            })
        adb.setNegativeButton(
            context.resources.getString(R.string.negative_button),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    // Declining closes the activity, so the app is not shown on an out-of-date
                    // version.
                    context.finish()
                }

            })
        adb.show()
    }


    /**
     * Функция скачивает последнюю версию apk.
     */
    private fun downloadApk() {

        logUpdate.text = context.resources.getText(R.string.update_downloading)
        fileDownloadClient.downloadLastApk().enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {  /** скачиваем файл, если не null  */
                        writeResponseBodyToDisk(body, "update.apk", pathEx)
                    }
                    Log.d(TAG, "onResponse:Download update.apk")
                    val file = File(pathEx + File.separator + "update.apk")
                    val dataToInstall = Uri.fromFile(file)

                    val intent: Intent

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Log.d(TAG, "Build.VERSION.SDK_INT >= 24")
                        val contentUri: Uri = FileProvider.getUriForFile(
                            context,
                            "com.milevel.inkabet_pe.provider",
                            file
                        )
                        intent = Intent(Intent.ACTION_VIEW, contentUri)
                        intent.setDataAndType(
                            contentUri,
                            "application/vnd.android.package-archive"
                        )
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                        // Without the read grant, the installer could not open the content URI.
                        // NEW_TASK is added so the installer starts in its own task.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } else {
                        Log.d(TAG, "Build.VERSION.SDK_INT < 24")
                        intent = Intent(Intent.ACTION_VIEW)
                        // Below API 24 the plain file URI from Uri.fromFile is passed directly.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.setDataAndType(
                            dataToInstall,
                            "application/vnd.android.package-archive"
                        )
                        context.startActivity(intent)
                    }


                } else {
                    Log.d(TAG, "onResponse:Download update.apk ERROR!!")
                    context.renderWebView(webView)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.d(TAG, "onFailure:Download update.apk ERROR!!")
                context.renderWebView(webView)
            }

        })
    }

    /**
     * Функция для записи файлов на диск или в память телефона
     * @param[body] файл для записи
     * @param[fileName] название файла
     * @param[path] путь для записи файла (внешний или внутренний)
     * @return[Boolean] false если при записи произошла ошибка ввода-вывода, иначе true
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, fileName: String, path: String): Boolean { /** ответ с сервера обрабатываем */
        // Copies the body to path/fileName in 4 KB chunks and overwrites any existing file. An
        // IOException during the copy returns false. The outer catch returns true for an
        // IOException thrown while closing the streams in finally.
        return try {
            val file = File(path + File.separator + fileName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val buffer = ByteArray(4096)
                // contentLength is -1 when the server sends no length, so the progress log may
                // read "8192 of -1".
                val fileSize = body.contentLength()
                var fileSizeDownloaded: Long = 0
                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)
                while (true) {
                    val read: Int = inputStream.read(buffer)
                    // read returns -1 only at end of stream; otherwise it returns the number of
                    // bytes placed in buffer, up to 4096.
                    if (read == -1) break
                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read.toLong()
                    Log.d(
                        TAG,
                        "file download: $fileSizeDownloaded of $fileSize"
                    )  /** логируем, что файл скачивается */
                }
                outputStream.flush()
                true
            } catch (e: IOException) {
                false
            } finally {
                // Both streams are closed whether the copy succeeded or failed. Closing
                // inputStream releases the response body's connection.
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            /** ошибка при закрытии потоков не считается ошибкой записи */
            true
        }
    }

}

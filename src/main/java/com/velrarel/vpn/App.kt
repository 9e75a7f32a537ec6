/*
 * Sets up libbox once per process with its base, working and temp directories, and exposes the
 * application instance and lazily fetched system services through the companion object.
 * attachBaseContext stores the instance before onCreate runs, which lets the lazy services resolve
 * it. Reading any of them before attachBaseContext fails on the uninitialised lateinit. Setup
 * errors are logged rather than thrown, so the app still starts if libbox setup fails.
 */
package com.velrarel.vpn

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.content.ContextCompat
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File

/** Process-wide singletons and system services. */
class App : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        application = this
    }

    override fun onCreate() {
        super.onCreate()

        // Prepare the libbox base, working and temp directories, then initialise libbox.
        try {
            val baseDir = filesDir.also { it.mkdirs() }
            // getExternalFilesDir returns null when external storage is unavailable, so a "work"
            // folder under internal files is used instead.
            val workDir = (getExternalFilesDir(null) ?: File(filesDir, "work")).also { it.mkdirs() }
            val tempDir = cacheDir.also { it.mkdirs() }
            Libbox.setup(SetupOptions().apply {
                basePath = baseDir.path
                workingPath = workDir.path
                tempPath = tempDir.path
                // True on every version except API 26 and 27 (8.0 and 8.1).
                fixAndroidStack = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                logMaxLines = 300
                debug = false
            })
            // Send libbox stderr output to a log file in the working directory.
            Libbox.redirectStderr(File(workDir, "stderr.log").path)
        } catch (e: Exception) {
            Log.e("Velrarel", "libbox setup", e)
        }
    }

    companion object {
        lateinit var application: App

        /**
         * Each service is fetched on first access and then cached, and the !! throws if the system
         * returns null.
         */
        val notification by lazy {
            ContextCompat.getSystemService(application, NotificationManager::class.java)!!
        }

        val connectivity by lazy {
            ContextCompat.getSystemService(application, ConnectivityManager::class.java)!!
        }

        val packageManager: PackageManager by lazy { application.packageManager }

        val powerManager by lazy {
            ContextCompat.getSystemService(application, PowerManager::class.java)!!
        }

        val wifiManager by lazy {
            ContextCompat.getSystemService(application, WifiManager::class.java)!!
        }

    }
}

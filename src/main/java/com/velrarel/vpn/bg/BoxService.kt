/*
 * Runs a libbox VPN inside an Android Service: it puts up a foreground notification, starts a
 * CommandServer with the stored config on an IO coroutine, and tears it down on stop. Progress is
 * kept in the shared VpnState, where status moves from Stopped to Starting to Started, or to
 * Stopping, and both startup and teardown read and write it. Stops arrive as an ACTION_STOP
 * broadcast, through onRevoke or through serviceStop, and each goes through stopService.
 * stopService waits for the startup job, runs cleanup on IO and then finish on the main thread. A
 * failed startup goes through fail instead, which records the error and runs the same cleanup and
 * finish.
 */
package com.velrarel.vpn.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.velrarel.vpn.App
import com.velrarel.vpn.R
import com.velrarel.vpn.data.ConfigBuilder
import com.velrarel.vpn.data.Connector
import com.velrarel.vpn.data.Notifier
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.ui.MainActivity

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SystemProxyStatus

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BoxService(
  val service: Service,
  private val platformInterface: PlatformInterface,
) : CommandServerHandler {

  companion object {
    private const val CHANNEL = "vpn"
    private const val NOTIFICATION_ID = 1
    const val ACTION_STOP = "com.velrarel.vpn.STOP"

    /**
     * The same path is checked for existence in onStartCommand and read by the startup job.
     */
    fun configFile(context: Context): File = File(context.filesDir, "config.json")

    fun start(context: Context) {
      ContextCompat.startForegroundService(context, Intent(context, VPNService::class.java))
    }

    /**
     * userStopped is set before the broadcast so that onRevoke and serviceStop, if they follow,
     * skip the dropped-connection notice.
     */
    fun stop(context: Context) {
      VpnState.userStopped = true
      context.sendBroadcast(Intent(ACTION_STOP).setPackage(context.packageName))
    }
  }

  private var commandServer: CommandServer? = null
  var fileDescriptor: ParcelFileDescriptor? = null
  private var receiverRegistered = false
  private var startJob: Job? = null
  /**
   * Registered not exported, so only this package's broadcasts reach it, such as those from stop()
   * and the notification's Disconnect action.
   */
  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == ACTION_STOP) stopService()
    }
  }

  private fun notification(text: String): Notification {
    // Calling this on every notification is harmless, because creating a channel whose id already
    // exists only updates it.
    if (Build.VERSION.SDK_INT >= 26) App.notification.createNotificationChannel(
      NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW)
    )
    val open = PendingIntent.getActivity(
      service,
      0,
      Intent(service, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val stop = PendingIntent.getBroadcast(
      service,
      1,
      Intent(ACTION_STOP).setPackage(service.packageName),
      PendingIntent.FLAG_IMMUTABLE,
    )
    return NotificationCompat.Builder(service, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(Store.brand(service))
      .setContentText(text)
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(open)
      .addAction(0, if (Store.bosnian()) "Prekini" else "Disconnect", stop)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  fun showForeground(text: String) {
    // System-exempted on API 34 and above; 0 passes no type on older releases.
    val type =
      if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
      else 0
    ServiceCompat.startForeground(service, NOTIFICATION_ID, notification(text), type)
  }

  fun onStartCommand(): Int {
    // Any status other than Stopped, including Starting and Stopping, ignores the repeated start,
    // so no second server is launched.
    if (VpnState.status.value != Status.Stopped) return Service.START_NOT_STICKY
    // A missing config is written first; if Connector.writeConfig returns false, the service stops
    // without changing status.
    if (!configFile(service).exists() && !Connector.writeConfig(service)) {
      service.stopSelf()
      return Service.START_NOT_STICKY
    }
    VpnState.userStopped = false
    VpnState.status.value = Status.Starting
    VpnState.error.value = null
    showForeground(if (Store.bosnian()) "Spajanje…" else "Connecting…")

    // The flag keeps repeated starts from registering the receiver twice, and finish clears it.
    if (!receiverRegistered) {
      ContextCompat.registerReceiver(
        service, receiver, IntentFilter(ACTION_STOP), ContextCompat.RECEIVER_NOT_EXPORTED
      )
      receiverRegistered = true
    }

    startJob = GlobalScope.launch(Dispatchers.IO) {
      try {
        val config = configFile(service).readText()
        // Truncates the log for this session; a failure here is ignored and does not abort
        // startup.
        runCatching { ConfigBuilder.logFile().writeText("") }
        val server = CommandServer(this@BoxService, platformInterface)
        server.start()
        // The server is stored before startOrReloadService, so if that call throws, cleanup can
        // still close it.
        commandServer = server
        DefaultNetworkMonitor.start()
        server.startOrReloadService(config, OverrideOptions().apply { autoRedirect = false })
        VpnState.connectedAt = System.currentTimeMillis()
        // A stop during startup has set Stopping; its teardown waits for this job and closes the server.
        if (!VpnState.status.compareAndSet(Status.Starting, Status.Started)) return@launch
        withContext(Dispatchers.Main) {
          showForeground(
            (if (Store.bosnian()) "Spojeno · " else "Connected · ") + Store.selectedName(service)
          )
        }
      } catch (e: Throwable) {
        Log.e("Velrarel", "start", e)
        fail(e.message ?: e.toString())
      }
    }
    return Service.START_NOT_STICKY
  }

  /**
   * Runs on the startup coroutine: it records the error and shows the dropped notice, then tears
   * down like a stop.
   */
  private suspend fun fail(message: String) {
    VpnState.error.value = message
    Notifier.dropped(service, message)
    cleanup()
    withContext(Dispatchers.Main) { finish() }
  }

  private suspend fun cleanup() {
    // Each close is wrapped in runCatching so one failure does not skip the rest; nulling the
    // fields turns a second cleanup into a no-op.
    fileDescriptor?.let { runCatching { it.close() } }
    fileDescriptor = null
    runCatching { DefaultNetworkMonitor.stop() }
    commandServer?.let {
      runCatching { it.closeService() }
      runCatching { it.close() }
    }
    commandServer = null
  }

  fun finish() {
    if (receiverRegistered) {
      runCatching { service.unregisterReceiver(receiver) }
      receiverRegistered = false
    }
    // Resetting to Stopped lets the next onStartCommand pass its guard.
    VpnState.status.value = Status.Stopped
    VpnState.connectedAt = 0L
    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
  }

  fun stopService() {
    // Returns early if a stop is already done or running, so overlapping stop requests tear down
    // only once.
    if (VpnState.status.value == Status.Stopped || VpnState.status.value == Status.Stopping) return
    VpnState.status.value = Status.Stopping
    GlobalScope.launch(Dispatchers.IO) {
      // Teardown waits for a startup still running, so it closes what that startup opened.
      startJob?.join()
      cleanup()
      withContext(Dispatchers.Main) { finish() }
    }
  }

  fun onRevoke() {
    if (!VpnState.userStopped) Notifier.dropped(service, null)
    stopService()
  }

  override fun serviceStop() {
    // Same path as onRevoke: a stop the user did not ask for also shows the dropped notice.
    if (!VpnState.userStopped) Notifier.dropped(service, null)
    stopService()
  }

  /**
   * The remaining callbacks do nothing, and the proxy status is a default SystemProxyStatus.
   */
  override fun serviceReload() = Unit
  override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()
  override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit
  fun onDestroy() = Unit
  override fun writeDebugMessage(message: String?) {
    Log.d("sing-box", message ?: "")
  }
}

/*
 * Foreground service that runs heavy uploads one at a time on a single worker thread, queued by
 * id, with their progress in a notification on its own channel. Started with no id (as after a
 * restart), it resumes every running or cancelling transfer. It stops itself once no upload is
 * queued or running, leaving a last notice with the final status or error.
 */
package expo.modules.claiassets

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.share.NotificationBuilders
import java.util.concurrent.Executors

class HeavyTransferService : Service() {
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private val notices by lazy { getSystemService(NotificationManager::class.java)!! }
  // Both are read and written on the main thread only.
  private var pending = 0
  private var lastStartId = 0

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    notices.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Uploads", NotificationManager.IMPORTANCE_LOW)
    )
    startForeground(NOTICE_ID, notice("Uploading", null, 0, 0))
    worker.execute { HeavyUploadManager(this).cleanupOrphanDirs() }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val id = intent?.getStringExtra(EXTRA_ID)
    pending++
    lastStartId = startId
    worker.execute {
      val manager = HeavyUploadManager(this)
      var last: String? = null
      for (next in id?.let(::listOf) ?: manager.listActiveIds()) {
        last = next
        manager.upload(next) { done, total -> notify(notice("Uploading", null, done, total)) }
      }
      main.post {
        if (--pending == 0) {
          notify(notice("Upload ${last?.let(manager::getRecordStatus) ?: "done"}", last?.let(manager::getError), 0, 0, false))
          stopForeground(STOP_FOREGROUND_DETACH)
          stopSelf(lastStartId)
        }
      }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    worker.shutdownNow()
    super.onDestroy()
  }

  private fun notify(notification: Notification) = notices.notify(NOTICE_ID, notification)

  private fun notice(title: String, text: String?, done: Long, total: Long, ongoing: Boolean = true) =
    NotificationBuilders.createNotificationBuilder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_upload)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(ongoing)
      // The last notice (ongoing false) drops the bar; an unknown total shows it indeterminate.
      .setProgress(if (ongoing) 100 else 0, if (total > 0) (done * 100 / total).toInt() else 0, ongoing && total <= 0)
      .build()

  companion object launcher {
    private const val CHANNEL_ID = "clai.heavy.uploads"
    private const val NOTICE_ID = 7301
    private const val EXTRA_ID = "id"

    fun start(context: Context, id: String? = null) {
      context.startForegroundService(
        Intent(context, HeavyTransferService::class.java).putExtra(EXTRA_ID, id)
      )
    }
  }
}

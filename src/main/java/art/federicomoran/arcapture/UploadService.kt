/*
 * Runs the upload worker as a foreground service with one progress notification. onStartCommand
 * first enters the foreground with an initial notification, then has UploadManager start its
 * worker thread if none is running. The worker's callbacks replace the notification text and stop
 * the service once the queue is empty. A system timeout pauses uploads and stops the service.
 */
package art.federicomoran.arcapture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Foreground service solo mientras el worker corre (dataSync). */
class UploadService : Service() {
    private val channel = "upload"
    /**
     * The same id is used for startForeground and for progress updates, so each update replaces
     * the one notification.
     */
    private val nid = 17

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only on API 26+ and only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channel) == null)
            nm.createNotificationChannel(NotificationChannel(channel, "Subida de sesiones", NotificationManager.IMPORTANCE_LOW))
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channel) else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setContentTitle("AR Capture")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true).build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val first = notification("Subiendo sesion...")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // On API 29+ the dataSync type is passed explicitly.
            startForeground(nid, first, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            startForeground(nid, first)
        // A second start while a worker runs only re-posts the notification, because ensureWorker
        // returns when a thread exists.
        UploadManager.ensureWorker(
            applicationContext,
            notify = { text ->
                getSystemService(NotificationManager::class.java)!!.notify(nid, notification(text))
            },
            onIdle = { stopSelf() },
        )
        return START_NOT_STICKY
    }

    /** Timeout del sistema para el foreground service: pausa la subida y cierra el service. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Pausing sets the cancel flag and marks queued sessions as paused, so start can queue
        // them again later.
        UploadManager.pause()
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

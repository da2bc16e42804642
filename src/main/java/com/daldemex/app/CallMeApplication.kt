package com.daldemex.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration

/**
 * Starts WorkManager on demand through Configuration.Provider and creates the "ratings"
 * notification channel that CallReceiver posts to.
 */
class CallMeApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("ratings", "Valoraciones de llamadas", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}

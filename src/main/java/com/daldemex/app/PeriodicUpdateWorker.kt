/*
 * Background WorkManager job that runs AppUpdater.checkBackground with the application context and
 * reports success when that call returns.
 */
package com.daldemex.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class PeriodicUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result { AppUpdater.checkBackground(applicationContext); return Result.success() }
}

/*
 * Runs an in-app flexible update through the Play Core update manager. checkForUpdates fetches the
 * update info and offers a download when a flexible update is available. Otherwise it reports "no
 * update" or a failed query only when the check was manual. When the download finishes, the
 * install-state listener, onResume or checkForUpdates sees the DOWNLOADED status and calls
 * showFinishDialog, which offers a restart that calls completeUpdate. The listener is registered
 * at construction, so onDestroy must be called to unregister it.
 */
package com.daldemex.app

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class PlayUpdateHelper(private val activity: Activity) {
    private val manager = AppUpdateManagerFactory.create(activity)
    /**
     * Set while the restart dialog is open, so the listener, onResume and checkForUpdates cannot
     * stack duplicate dialogs.
     */
    private var finishDialogVisible = false
    /**
     * Receives every install-state change but reacts only to DOWNLOADED; progress and failure
     * states are ignored.
     */
    private val listener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showFinishDialog()
        }
    }

    init {
        manager.registerListener(listener)
    }

    /**
     * Pass manual as true when the user asked for the check; automatic checks stay silent when
     * there is no update or the query fails.
     */
    fun checkForUpdates(manual: Boolean) {
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    // A download that already finished takes priority over offering a new one.
                    showFinishDialog()
                } else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ) {
                    AlertDialog.Builder(activity)
                        .setTitle("¡Nueva versión de Call-Me!")
                        .setMessage("Hay una actualización disponible en Google Play. ¿Quieres descargarla sin perder tus valoraciones?")
                        .setNegativeButton("Ahora no", null)
                        .setPositiveButton("Actualizar") { _, _ ->
                            try {
                                // A failure to launch the flow is caught and shown as a toast, so
                                // the click handler does not throw.
                                val options = AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
                                manager.startUpdateFlowForResult(info, activity, options, 801)
                            } catch (e: Exception) {
                                Toast.makeText(activity, "No se pudo iniciar la actualización", Toast.LENGTH_LONG).show()
                            }
                        }
                        .show()
                } else if (manual) {
                    Toast.makeText(activity, "No hay actualizaciones disponibles en Google Play para esta instalación.", Toast.LENGTH_LONG).show()
                }
            }
            .addOnFailureListener {
                if (manual) {
                    AlertDialog.Builder(activity)
                        .setTitle("Actualizaciones de Call-Me")
                        .setMessage("No se puede comprobar Google Play. Las actualizaciones internas requieren instalar Call-Me desde Google Play.")
                        .setPositiveButton("Entendido", null)
                        .show()
                }
            }
    }

    fun onResume() {
        // Re-checks on each resume, so a restart prompt dismissed with "Más tarde" reappears while
        // the update stays downloaded.
        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                showFinishDialog()
            }
        }
    }

    private fun showFinishDialog() {
        // Returns early when a dialog is already open or the activity is finishing or destroyed
        // and can no longer host one.
        if (finishDialogVisible || activity.isFinishing || activity.isDestroyed) return
        finishDialogVisible = true
        AlertDialog.Builder(activity)
            .setTitle("¡Actualización descargada!")
            .setMessage("Reinicia Call-Me para terminar la actualización sin borrar tus valoraciones.")
            .setNegativeButton("Más tarde", null)
            .setPositiveButton("Reiniciar y actualizar") { _, _ -> manager.completeUpdate() }
            .setOnDismissListener { finishDialogVisible = false }
            .show()
    }

    fun onDestroy() {
        // Undoes the registration made in init; the listener captures this helper and its
        // activity.
        manager.unregisterListener(listener)
    }
}

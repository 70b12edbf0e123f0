/*
 * Follows one system download and drives the update dialog from it. run looks up the row for the
 * id held in the shared AppUpdateManager and pushes a percentage to its progress bar and text. On
 * success it dismisses the dialog, clears the download and hands off to installUpdate; on failure,
 * or once the row is gone, it dismisses, clears and shows a message instead. Every UI change is
 * switched to Dispatchers.Main, and the cursor is closed at the end of each pass.
 */
package app.background

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Polls the system download for manager.downloadId every 500 ms until it succeeds, fails or is gone.
 */
internal class DownloadProgressTracker(private val manager: AppUpdateManager) {
    suspend fun run() {
        val downloadManager = manager.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var downloading = true

        while (downloading) {
            val query = DownloadManager.Query().setFilterById(manager.downloadId)
            val cursor: Cursor = downloadManager.query(query)

            if (cursor.moveToFirst()) {
                val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val bytesDownloadedColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val bytesTotalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                if (statusColumn >= 0) {
                    val status = cursor.getInt(statusColumn)

                    if (bytesDownloadedColumn >= 0 && bytesTotalColumn >= 0) {
                        val downloaded = cursor.getLong(bytesDownloadedColumn)
                        val total = cursor.getLong(bytesTotalColumn)
                        // Before the size is known the total is not positive, so progress is
                        // skipped then, which also avoids dividing by zero.
                        if (total > 0) {
                            // Multiplying before dividing keeps the integer result exact enough:
                            // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
                            val percent = (downloaded * 100 / total).toInt()
                            withContext(Dispatchers.Main) {
                                manager.progressBar?.progress = percent
                                manager.progressText?.text = "$percent%"
                            }
                        }
                    }

                    // Pending, running and paused states match no branch, so downloading stays
                    // true and the loop polls again.
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            downloading = false
                            withContext(Dispatchers.Main) {
                                kotlinx.coroutines.delay(500)
                                // After the 500 ms pause the install starts only if the dialog is
                                // still showing. If the dialog was closed meanwhile, the loop ends
                                // without clearing the download or installing.
                                if (manager.dialog?.isShowing == true) {
                                    manager.dialog?.dismiss()
                                    manager.clearDownload()
                                    AppUpdateManager.installUpdate(manager)
                                }
                            }
                        }

                        DownloadManager.STATUS_FAILED -> {
                            downloading = false
                            withContext(Dispatchers.Main) {
                                manager.dialog?.dismiss()
                                manager.clearDownload()
                                manager.showMessage("Download failed. Please try again.")
                            }
                        }
                    }
                }
            } else {
                // A cancelled or removed download is no longer in the query, so it ends as failed.
                downloading = false
                withContext(Dispatchers.Main) {
                    manager.dialog?.dismiss()
                    manager.clearDownload()
                    manager.showMessage("Download failed. Please try again.")
                }
            }
            cursor.close()

            // Polls again after a short pause; the loop condition ends it once finished
            kotlinx.coroutines.delay(500)
        }
    }
}

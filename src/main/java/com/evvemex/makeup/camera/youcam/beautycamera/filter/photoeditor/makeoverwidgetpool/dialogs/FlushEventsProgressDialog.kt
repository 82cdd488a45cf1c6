/*
 * Shows percentage progress while pending analytics events are flushed, then offers a confirmation
 * prompt whose Yes button runs actionDone. The constructor registers a flush listener, and show
 * either starts a flush or, with nothing pending, jumps to 100%. Queue-size callbacks drive the
 * bar. A finished flush, or the empty case, dismisses the dialog after one second. Dismissal
 * unregisters the listener and opens the prompt.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView
import com.torletro.uma.UMA
import com.torletro.uma.countly.Countly
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.pf.common.AppContext
import com.pf.common.utility.Log
import w.dialogs.AlertDialog
import w.dialogs.BaseDialog

class FlushEventsProgressDialog(activity: Activity, private val actionDone: Runnable) : BaseDialog(activity, R.layout.flush_events_progress_dialog, 0) {
  private val messageView = this.findViewById<TextView>(R.id.download_text)
  private val progressBar = this.findViewById<ProgressBar>(R.id.progress_bar)
  /**
   * Queue size reported by the previous callback, used to detect events added mid-flush.
   */
  private var queueBase = 0
  /**
   * Running total of events to flush; zero until the first queue-size callback.
   */
  private var flushedCount = 0

  private val flushListener = object : Countly.FlushListener {
    override fun onFlushDone() {
      Log.d("FlushEventsProgressDialog", "onFlushDone")
      AppContext.postDelayed(Runnable { dismiss() }, 1000)
    }

    // Example: first i=4 gives flushedCount 5 and 20%, and a later i=3 gives 40%. If the size then
    // rises to 5 from 3, 3 is added (5-3+1), giving 8 and 37%.
    override fun onQueueSizeChanged(i: Int) {
      if (flushedCount == 0) {
        flushedCount = i + 1 //including 0

      } else if (i >= queueBase) {
        //more events were added during flushing

        flushedCount += (i - queueBase + 1)
      }
      // UI work is posted to the UI thread; the lambda reads flushedCount when it runs.
      AppContext.runOnUiThread(Runnable {
        Log.d("FlushEventsProgressDialog", "remainingQueueSize: $i")
        progressBar.progress = (flushedCount - i) * 100 / flushedCount
        updateMessage(progressBar.progress)
      })
      queueBase = i
    }

  }

  init {
    val text = activity.resources.getString(R.string.data_sending)
    messageView.text = String.format(text, 0)
    progressBar.max = 100
    // Registered in the constructor, so callbacks can arrive before show.
    Countly.addFlushListener(flushListener)
  }

  override fun show() {
    super.show()

    Log.d("FlushEventsProgressDialog", "Countly.hasPendingEvents(): ${Countly.hasPendingEvents()}")

    if (Countly.hasPendingEvents()) {
        //pending flushing events, trigger and wait

        UMA.flush()
    } else {
        //no pending flushing events, wait a specific time

        this.progressBar.progress = 100
        updateMessage(100)
        AppContext.postDelayed(Runnable { dismiss() }, 1000)
    }
  }

  /**
   * The listener is removed after super.dismiss, and then the completion prompt opens.
   */
  override fun dismiss() {
    super.dismiss()
    Countly.removeFlushListener(flushListener)
    showCompletePrompt()
  }

  private fun updateMessage(progress: Int) {
    val text = activity.resources.getString(R.string.data_sending)
    messageView.text = String.format(text, progress)
  }

  private fun showCompletePrompt() {
    AlertDialog.Builder(activity)
        .setDefaultStyle()
        .setMessage(R.string.flush_events_complete_prompt)
        .setPositiveButton(R.string.btn_yes, DialogInterface.OnClickListener { _, _ ->
          actionDone.run()
        })
        .show()
  }
}

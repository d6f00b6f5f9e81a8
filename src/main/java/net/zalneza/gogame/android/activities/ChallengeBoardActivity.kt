/*
 * Runs a timed challenge: a fixed number of problems drawn from a RandomChallengePack, each
 * allowed up to three attempts, against one countdown for the whole run. Board changes arrive in
 * onBoardStateChanged, which counts lost attempts, records a solved or failed problem and posts a
 * delayed message whose handler calls refreshState to load the next problem or end the run. The
 * fields remainingProblems, attempts, timeRemaining and results carry the run across pauses, stops
 * and saved instance state, and keptSet lets createProblemSet hand back the same pack after a
 * stop. finishChallenge returns the results and pack id to the caller with RESULT_OK, while
 * quitting through the confirm dialog finishes with no result.
 */
package net.zalneza.gogame.android.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.support.v4.provider.DocumentFile
import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import net.zalneza.gogame.R
import net.zalneza.gogame.android.ChallengeResults
import net.zalneza.gogame.android.solver.RandomChallengePack
import net.zalneza.gogame.android.solver.ProblemSolver
import net.zalneza.problemappslib.problemset.ProblemSet
import java.util.Locale

class ChallengeBoardActivity : GameActivity() {
      /**
       * Problems not yet drawn; the field is only read while the pack is closed, otherwise the
       * pack's own count is used.
       */
      private var remainingProblems = 0
      private var totalProblems = 0
      /**
       * Lost attempts on the current problem, from 0 up to ATTEMPT_SCORES.size; set back to 0 when
       * the next problem loads.
       */
      private var attempts = 0
      private var results: ChallengeResults? = null
      private var timer: CountDownTimer? = null
      /**
       * Countdown left in milliseconds, updated on each tick so that a new timer after a pause
       * starts from it.
       */
      private var timeRemaining: Long = 0
      /**
       * -2 marks a problem still open: onBoardStateChanged only acts while it is -2 and then
       * stores the problem's lives, and it returns to -2 on each new problem and on restart.
       */
      private var status = -2
      // The set drawn from so far, kept while the activity is stopped
      private var keptSet: RandomChallengePack? = null
      private val handler = TimerHandler2()
      override val isChallengeMode = true

      /**
       * Delays the loading of the next problem.
       */
      private inner class TimerHandler2 : Handler() {
            override fun handleMessage(msg: Message) {
                  when (msg.what) {
                        MSG_TIMEOUT -> refreshState()
                  }
            }

            fun postTimeout(timeInMillis: Long) {
                  // Handler() binds to the looper of the thread that created the activity, so
                  // refreshState runs on that thread once the delay passes.
                  sendMessageDelayed(obtainMessage(MSG_TIMEOUT), timeInMillis)
            }
      }

      override val problemNumberString: String get() {
            val remaining = (problemSet as RandomChallengePack).remaining
            // Counts drawn problems, e.g. 10 in total with 7 remaining gives "3 / 10".
            return "" + (totalProblems - remaining) + " / " + totalProblems
      }

      override fun createProblemSet(): ProblemSet<ProblemSolver> {
            // After Home and back the same draw goes on: its count and the problems not yet drawn.
            keptSet?.let { return it }
            val data = intent.data
            val subfolderName = intent.getStringExtra("net.zalneza.android.go.BTBA_G")
            val tree: DocumentFile
            // With a subfolder extra, the data URI is a document tree and the pack is read from
            // that named child; without it, the URI names a single document.
            tree = if (subfolderName != null) {
                  DocumentFile.fromTreeUri(this, data!!)!!.findFile(subfolderName)!!
            } else {
                  DocumentFile.fromSingleUri(this, data!!)!!
            }
            return RandomChallengePack(this, tree, packName, totalProblems, remainingProblems)
      }

      public override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Read on every create, since the intent survives recreation; everything else comes
            // from the bundle when one is saved.
            totalProblems = intent.getIntExtra("TSUMEGO_COUNT", 0)
            if (savedInstanceState != null) {
                  remainingProblems = savedInstanceState.getInt("remaining_problems")
                  attempts = savedInstanceState.getInt("current_attempts")
                  timeRemaining = savedInstanceState.getLong("time_remaining")
                  results = savedInstanceState.getParcelable("challenge_results")
            } else {
                  remainingProblems = totalProblems
                  // Minutes to milliseconds, e.g. the default 5 gives 300000 ms, and the results
                  // get 300 total seconds.
                  timeRemaining = (intent.getIntExtra("TSUMEGO_TIME", 5) * 60000).toLong()
                  results = ChallengeResults(totalProblems, (timeRemaining / 1000).toInt(), ATTEMPT_SCORES)
            }
            // Applied on every create, restored or not, since the flag lives in the intent.
            if (intent.getBooleanExtra("MONOCOLOR", false)) {
                  results!!.isMonocolor = true
                  _boardView.setMonocolor(true)
            }
      }

      override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            // This saves the provider's live count; after onStop (which closes the set) the field
            // holds it.
            outState.putInt("remaining_problems", if (problemSet != null) (problemSet as RandomChallengePack).remaining else remainingProblems)
            outState.putInt("current_attempts", attempts)
            outState.putLong("time_remaining", timeRemaining)
            // The results travel as a Parcelable, so scores recorded so far survive recreation.
            outState.putParcelable("challenge_results", results)
      }

      override fun onStop() {
            // onStart goes on with the same set; a saved state keeps its count.
            if (problemSet != null) remainingProblems = (problemSet as RandomChallengePack).remaining
            keptSet = problemSet as RandomChallengePack?
            super.onStop()
      }

      override fun onResume() {
            super.onResume()
            // A new timer on each resume, starting from the time left at the last tick; ticks each
            // second keep timeRemaining and the title current.
            timer = object : CountDownTimer(timeRemaining, 1000) {
                  override fun onTick(millisUntilFinished: Long) {
                        timeRemaining = millisUntilFinished
                        updateTitle()
                  }

                  override fun onFinish() {
                        timer = null
                        timeRemaining = 0
                        Toast.makeText(this@ChallengeBoardActivity, R.string.challenge_time_elapsed, Toast.LENGTH_SHORT).show()
                        // Running out of time ends the whole challenge, not just the current
                        // problem.
                        finishChallenge()
                  }
            }.start()
      }

      override fun onPause() {
            super.onPause()
            if (timer != null) {
                  timer!!.cancel()
            }
      }

      override fun onBackPressed() {
            confirmStopChallenge()
      }

      override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return if (item.itemId == android.R.id.home) {
                  confirmStopChallenge()
                  true
            } else {
                  super.onOptionsItemSelected(item)
            }
      }

      private fun confirmStopChallenge() {
            AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_dialog_title)
                    .setMessage(R.string.challenge_stop_confirm)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                          if (timer != null) {
                                timer!!.cancel()
                          }
                          // Finishes without setResult, so the caller gets no results, unlike
                          // finishChallenge.
                          finish()
                    }.setNegativeButton(android.R.string.cancel, null).show()
      }

      override fun onBoardStateChanged(restored: Boolean) {
            val newStatus = currentProblem!!.lives
            Log.v(TAG, "New status: $newStatus (current is $status)")
            // Only the first settled result of a problem counts; once status leaves -2, later
            // board changes are ignored until a reset or the next problem.
            if (status == -2) {
                  if (restored) {
                        // Lives at 0 or below is a loss, e.g. a third loss brings attempts to 3,
                        // marks the problem failed and loads the next one after 830 ms.
                        if (newStatus <= 0) {
                              attempts++
                              if (attempts >= ATTEMPT_SCORES.size) {
                                    Toast.makeText(this, R.string.challenge_problem_failed, Toast.LENGTH_SHORT).show()
                                    results!!.markFailed()
                                    setButtonEnabled(R.id.btn_nav_next, false)
                                    handler.postTimeout(830)
                              }
                        } else if (attempts < ATTEMPT_SCORES.size) {
                              results!!.recordAttempt(attempts)
                              setButtonEnabled(R.id.btn_nav_next, false)
                              handler.postTimeout(700)
                        }
                  }
                  // Stored even when restored is false, which ends evaluation of this problem
                  // unless the new value is -2.
                  status = newStatus
            }
      }

      override fun restartProblem() {
            if (status == -2) {
                  // The problem is still open: restarting it after confirmation costs an attempt.
                  AlertDialog.Builder(this)
                          .setTitle(R.string.confirm_dialog_title)
                          .setMessage(R.string.challenge_retry_confirm)
                          .setIcon(android.R.drawable.ic_dialog_alert)
                          .setPositiveButton(android.R.string.ok) { dialog, which ->
                                currentProblem!!.reset()
                                status = -2
                                attempts++
                                refreshBoardState()
                          }.setNegativeButton(android.R.string.cancel, null).show()
            } else if (status <= 0) {
                  currentProblem!!.reset()
                  status = -2
                  refreshBoardState()
            }
      }

      override fun loadInitialProblem() {
            // The first problem goes through the same path as every later one.
            refreshState()
      }

      // Starts the next problem, or ends the challenge with its results
      private fun refreshState() {
            if (problemSet == null) {
                  return
            }
            // A problem left without a result counts as failed. It is closed here, so that loading
            // the next one (GameActivity.loadProblem) does not report it again as a lost attempt.
            if (currentProblem != null && status <= 0 && attempts < ATTEMPT_SCORES.size) {
                  results!!.markFailed()
            }
            if (currentProblem != null && currentProblem!!.lives == -2) {
                  currentProblem!!.lives = -1
            }
            // attempts and status are reset after stepProblem, so the new problem starts open with
            // all its attempts.
            if (problemSet!!.hasNext()) {
                  setButtonEnabled(R.id.btn_restart, false)
                  stepProblem(true)
                  attempts = 0
                  status = -2
                  Log.v(TAG, "Set to -2  C")
                  setButtonEnabled(R.id.btn_nav_next, true)
            } else {
                  // The clock is stopped so that its onFinish does not end the challenge a second
                  // time.
                  if (timer != null) {
                        timer!!.cancel()
                  }
                  finishChallenge()
            }
      }

      /**
       * The challenge board does nothing on cursor moves.
       */
      override fun onCursorMoved(x: Int, y: Int) {}

      /**
       * A challenge keeps no stored progress; only instance state carries it.
       */
      override fun saveProgress() {}
      override fun canRestartProblem(): Boolean {
            // True only with attempts left and the problem not solved, e.g. attempts at 2 still
            // leaves one retry.
            return ATTEMPT_SCORES.size - attempts > 0 && status <= 0
      }

      override fun goToNextProblem() {
            // e.g. after one loss 2 attempts remain, and the dialog shows that count in its plural
            // message.
            val remainingAttempts = ATTEMPT_SCORES.size - attempts
            if (remainingAttempts > 0 && currentProblem!!.lives <= 0) { // Ask for confirmation, since the user has attempts left
                  AlertDialog.Builder(this)
                          .setTitle(R.string.confirm_dialog_title)
                          .setMessage(resources.getQuantityString(R.plurals.challenge_next_confirm, remainingAttempts, remainingAttempts))
                          .setIcon(android.R.drawable.ic_dialog_alert)
                          .setPositiveButton(android.R.string.ok) { dialog, which -> refreshState() }.setNegativeButton(android.R.string.cancel, null)
                          .show()
            } else {
                  refreshState()
            }
      }

      private fun finishChallenge() {
            // The time used: the total less the time left, rounded up, e.g. 1500 ms left becomes 2.
            results!!.elapsedSeconds = results!!.totalSeconds - Math.ceil(timeRemaining / 1000.0).toInt()
            val data = Intent()
            data.putExtra("CHALLENGE_RESULTS", results)
            // The pack id is read from the open pack, so problemSet must be set when the challenge
            // ends.
            data.putExtra("CHALLENGE_PKGID", (problemSet as RandomChallengePack).packId)
            setResult(RESULT_OK, data)
            finish()
      }

      override fun updateTitle() {
            // e.g. 125000 ms shows 02:05, with any part of a second dropped.
            var mins = (timeRemaining / 1000 / 60).toInt()
            val secs = (timeRemaining / 1000 % 60).toInt()
            val title = String.format(
                    Locale.US,
                    "%s - %02d:%02d",
                    problemNumberText,
                    mins,
                    secs
            )
            setTitle(title)
      }

      companion object {
            private val TAG = ChallengeBoardActivity::class.java.simpleName
            /**
             * One score per allowed attempt; the array's length is the attempt limit used
             * throughout the class.
             */
            private val ATTEMPT_SCORES = doubleArrayOf(3.0, 2.0, 1.0)
            /**
             * The only message type TimerHandler2 handles; any other what is ignored.
             */
            private const val MSG_TIMEOUT = 2
      }
}

/*
 * Shows the saved records in a list and lets the user play, select, rename or delete them, then
 * finishes with a result code that the caller reads. onCreate binds RecordsAdapter to the names
 * from RecordsManager and reads the "sound" extra. That extra decides whether tapping a row plays
 * the record on a worker thread or only selects it. Each row's listeners find their record from
 * the adapter position stored in the view tags during binding, and then call RecordsManager
 * directly. A row switches between a TextView and an EditText for renaming, and every rebind puts
 * it back to the TextView.
 */
package ru.evvotec.spectrum.rec

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.evvotec.spectrum.BaseActivity
import ru.evvotec.spectrum.MainActivity
import ru.evvotec.spectrum.R

class RecordsActivity : BaseActivity() {
    /**
     * Set from the "sound" extra in onCreate; when true, tapping a row plays the record instead of
     * only selecting it.
     */
    private var soundEnabled = true
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * A negative action finishes with RESULT_CANCELED and no data. Any other value finishes with
     * RESULT_OK and puts the value in the "action" extra, so finishWithAction(2) returns RESULT_OK
     * with action = 2.
     */
    fun finishWithAction(action: Int) {
        var res = Activity.RESULT_CANCELED
        var intent: Intent? = null
        if (action < 0) res = Activity.RESULT_CANCELED else {
            intent = Intent()
            intent.putExtra("action", action)
            res = Activity.RESULT_OK
        }
        setResult(res, intent)
        finish()
    }

    /**
     * Swaps the list for the progress bar while a record loads. The bar is tinted with the accent
     * colour from MainActivity, and the state-list tint is only set on API 21 and up, where
     * progressTintList exists.
     */
    fun showLoading() {
        val progressBar = findViewById<ProgressBar>(R.id.loadingRec)
        progressBar.visibility = View.VISIBLE
        progressBar.isActivated = true
        findViewById<RecyclerView>(R.id.my_recycler_view).visibility = View.GONE
        try {
            progressBar.indeterminateDrawable.setColorFilter(
                MainActivity.getInstance().getAccentColor(),
                PorterDuff.Mode.SRC_IN
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_enabled)
                )
                val colors = intArrayOf(
                    MainActivity.getInstance().getAccentColor(),
                    MainActivity.getInstance().getAccentColor(),
                    MainActivity.getInstance().getAccentColor()
                )
                progressBar.progressTintList = ColorStateList(states, colors)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Light themes get a light list background and dark themes a dark one.
     */
    fun applyRecyclerBackground() {
        if (BaseActivity.isLightTheme()) findViewById<RecyclerView>(R.id.my_recycler_view).setBackgroundColor(
            0xffeeeeee.toInt()
        ) else findViewById<RecyclerView>(R.id.my_recycler_view).setBackgroundColor(0xff222222.toInt())
    }

    fun closeIt(view: View?) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_records)
        viewManager = LinearLayoutManager(this)
        viewAdapter = RecordsAdapter(RecordsManager.getInstance().getNames())
        findViewById<RecyclerView>(R.id.my_recycler_view).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.my_recycler_view).layoutManager = viewManager
        findViewById<RecyclerView>(R.id.my_recycler_view).adapter = viewAdapter
        // Defaults the result to cancelled, so leaving with Back reports RESULT_CANCELED unless a
        // listener sets another result.
        setResult(Activity.RESULT_CANCELED, null)
        applyRecyclerBackground()
        val progressBar = findViewById<ProgressBar>(R.id.loadingRec)
        progressBar.visibility = View.GONE
        progressBar.isActivated = false
        findViewById<RecyclerView>(R.id.my_recycler_view).visibility = View.VISIBLE
        val intent = intent
        if (intent != null) {
            soundEnabled = intent.getBooleanExtra("sound", true)
        }
        // With sound on, any record still playing is stopped before the list is shown.
        if (soundEnabled) {
            RecordPlayer.stop()
        }
        // With nothing to list the activity closes at once; finish() only schedules the close, so
        // the toast is still shown.
        if (RecordsManager.getInstance().getNames().size <= 0) {
            finish()
            Toast.makeText(this, "No items", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Looks up the row's four child views once, when the holder is created, so binding does not
     * search the view tree again.
     */
    class ViewHolder(val view: ViewGroup) :
        RecyclerView.ViewHolder(
            view
        ) {
        val textView = itemView.findViewById<TextView>(R.id.textViewRec)
        val removeView = itemView.findViewById<TextView>(R.id.textViewRemove)
        val editText = itemView.findViewById<EditText>(R.id.editTextRec)
        val typeIcon = itemView.findViewById<ImageView>(R.id.imageRecType)
    }

    inner class RecordsAdapter(private val myDataset: ArrayList<String?>) :
        RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int {
            return myDataset.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Positions are written into the tags on every bind because holders are recycled; the
            // listeners read them back to know which record a row stands for.
            holder.view.tag = position
            holder.textView.text = myDataset[position]
            holder.editText.setText(myDataset[position])
            holder.editText.hint = myDataset[position]
            holder.textView.tag = position
            // The holder is also stored under the R.id.textViewRec key, so the long-click listener
            // can reach the row's EditText from the TextView it receives.
            holder.textView.setTag(R.id.textViewRec, holder)
            holder.removeView.tag = position
            holder.editText.tag = position
            holder.editText.setTag(R.id.textViewRec, holder)
            holder.editText.setOnEditorActionListener(editorListener)
            holder.textView.setOnClickListener(clickListener)
            holder.textView.setOnLongClickListener(longClickListener)
            holder.removeView.setOnClickListener(removeListener)
            // Every bind resets the row to display mode, which is how notifyItemChanged closes an
            // open rename field.
            holder.textView.visibility = View.VISIBLE
            holder.editText.visibility = View.GONE
            val isLoop = RecordsManager.getInstance().isNotesMode(position)
            holder.typeIcon.setImageResource(if (isLoop) R.drawable.notesmode else R.drawable.hat)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.rec_item, parent, false) as ViewGroup
            return ViewHolder(v)
        }

        /**
         * With sound on, loading and playing run on a new thread so the UI thread stays free. The
         * activity then finishes with action 1 after 550 ms, through a Handler on the UI thread's
         * looper. With sound off the record is only selected and the activity finishes at once
         * with action 2.
         */
        private val clickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                showLoading()
                val pos = v.tag as Int
                if (soundEnabled) {
                    Thread {
                        RecordsManager.getInstance().loadRecord(pos)
                        RecordPlayer.play(RecordsManager.getInstance().getCurrentRecord())
                    }.start()
                    Handler().postDelayed({ finishWithAction(1) }, 550)
                } else {
                    RecordsManager.getInstance().selectRecord(pos, false)
                    finishWithAction(2)
                }
            }
        }
        /**
         * Deletes through RecordsManager and redraws every row, since the positions after the
         * removed one shift down. If the adapter's list is empty afterwards, the activity closes
         * with RESULT_CANCELED.
         */
        private val removeListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                val pos = v.tag as Int
                RecordsManager.getInstance().removeRecord(pos)
                notifyDataSetChanged()
                if (myDataset.size <= 0) {
                    finishWithAction(-1)
                }
            }
        }
        /**
         * Hides the pressed TextView and shows the row's EditText with its text selected and the
         * keyboard up. Returning true consumes the event, so the click listener does not also
         * fire.
         */
        private val longClickListener: View.OnLongClickListener = object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val pos = v.tag as Int
                v.visibility = View.GONE
                val rCon = v.getTag(R.id.textViewRec) as ViewHolder
                rCon.editText.visibility = View.VISIBLE
                try {
                    showKeyboard(rCon.editText)
                    rCon.editText.selectAll()
                } catch (e: Exception) {
                }
                return true
            }
        }
        /**
         * Treats any of the listed IME actions as confirming the new name; any other action id
         * returns false so the default handling runs.
         */
        private val editorListener: TextView.OnEditorActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(tv: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_PREVIOUS ||
                    actionId == EditorInfo.IME_ACTION_NONE ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                    if (tv == null) return false
                    val pos = tv.tag as Int
                    // A blank or whitespace-only name leaves the record unchanged, but the row
                    // still closes its edit field.
                    if (!tv.text.toString().isBlank()) {
                        RecordsManager.getInstance().renameRecord(tv.text.toString(), pos)
                    }
                    hideKeyboard()
                    // Rebinding through onBindViewHolder reloads the name and hides the EditText
                    // again.
                    notifyItemChanged(pos)
                    return true
                }
                return false
            }
        }
    }
}

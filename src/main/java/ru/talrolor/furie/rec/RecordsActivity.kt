/*
 * Lists saved records from StoreRecord.instance and lets the user open, rename or delete them. The
 * result is RESULT_CANCELED until returnAction sets RESULT_OK with an "action" extra for a
 * non-negative action. Tapping a record loads it; with sound on, a worker thread plays it and
 * RestartRunnable is scheduled, and with sound off the screen returns action 2. Long press swaps
 * the row label for an edit field to rename the record. Delete removes the record and closes the
 * screen once the list is empty. Throughout, each row's adapter position serves as the record id
 * passed to StoreRecord.
 */
package ru.talrolor.furie.rec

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
import ru.talrolor.furie.BaseActivity
import ru.talrolor.furie.MainActivity
import ru.talrolor.furie.ResourceIds
import ru.evvotec.spectrum.R

class RecordsActivity : BaseActivity() {
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Read from the "sound" intent extra, default true; it decides whether tapping a record plays
     * it or returns at once.
     */
    private var soundEnabled = true

    fun closeIt(view: View) {
        finish()
    }

    /**
     * A negative action gives RESULT_CANCELED with no intent; otherwise RESULT_OK carries the
     * "action" extra, e.g. returnAction(2) gives OK with action=2. Both paths finish the screen.
     */
    fun returnAction(action: Int) {
        val code: Int
        val returnIntent: Intent?
        if (action < 0) {
            returnIntent = null
            code = Activity.RESULT_CANCELED
        } else {
            returnIntent = Intent()
            returnIntent.putExtra("action", action)
            code = Activity.RESULT_OK
        }
        setResult(code, returnIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_records)
        viewManager = LinearLayoutManager(this)
        viewAdapter = RecordsAdapter(StoreRecord.instance.getNames())
        findViewById<RecyclerView>(ResourceIds.my_recycler_view).setHasFixedSize(true)
        findViewById<RecyclerView>(ResourceIds.my_recycler_view).layoutManager = viewManager
        findViewById<RecyclerView>(ResourceIds.my_recycler_view).adapter = viewAdapter
        // This is the result until returnAction replaces it.
        setResult(Activity.RESULT_CANCELED, null)
        applyBackground()
        findViewById<ProgressBar>(ResourceIds.loadingRec).visibility = View.GONE
        findViewById<ProgressBar>(ResourceIds.loadingRec).isActivated = false
        findViewById<RecyclerView>(ResourceIds.my_recycler_view).visibility = View.VISIBLE
        intent?.let { intent -> soundEnabled = intent.getBooleanExtra("sound", true) }
        // With sound on, any current playback stops before the list is shown.
        if (soundEnabled) PlaybackState.controller.stopPlayback()
        // An empty store closes the screen at once with a toast, after the layout has already been
        // set.
        if (StoreRecord.instance.getNames().size <= 0) {
            finish()
            Toast.makeText(this, "No items", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides the list behind the progress bar while a record loads. Tinting errors are swallowed,
     * so the bar still shows untinted.
     */
    fun showLoading() {
        findViewById<ProgressBar>(ResourceIds.loadingRec).visibility = View.VISIBLE
        findViewById<ProgressBar>(ResourceIds.loadingRec).isActivated = true
        findViewById<RecyclerView>(ResourceIds.my_recycler_view).visibility = View.GONE
        try {
            findViewById<ProgressBar>(ResourceIds.loadingRec).indeterminateDrawable.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN)
            // progressTintList needs API 21, so below it only the colour filter applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<ProgressBar>(ResourceIds.loadingRec).run { progressTintList = ColorStateList(arrayOf(
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_enabled)),
                        intArrayOf(MainActivity.accentColor, MainActivity.accentColor, MainActivity.accentColor))
                }
            }
        } catch (ex: Exception) {
        }
    }

    fun applyBackground() {
        (if (BaseActivity.whiteTheme) findViewById<RecyclerView>(ResourceIds.my_recycler_view).setBackgroundColor(0xFFEEEEEE.toInt()) else findViewById<RecyclerView>(ResourceIds.my_recycler_view).setBackgroundColor(0xFF222222.toInt()))
    }

    inner class RecordsAdapter(private val myDataset: ArrayList<String>) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Deletes the record whose id is the tapped row's position. The whole list is refreshed
         * because every later row's position and tag shift down by one.
         */
        private val removeListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                val id = v.tag as Int
                StoreRecord.instance.deleteRecord(id)
                notifyDataSetChanged()
                // Once the dataset is empty, the screen closes as cancelled.
                if (myDataset.size <= 0) this@RecordsActivity.returnAction(-1)
            }

        }
        /**
         * Hides the tapped label and shows the same row's edit field, with all text selected.
         * Returning true marks the long press as handled.
         */
        private val longClickListener: View.OnLongClickListener = object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val id = v.tag as Int
                v.visibility = View.GONE
                // The holder is stored on the label under the R.id.textViewRec key in
                // onBindViewHolder; this is how the listener reaches the row's edit field.
                val holder = v.getTag(R.id.textViewRec) as ViewHolder
                holder.editText.visibility = View.VISIBLE
                try {
                    this@RecordsActivity.showKeyboard(holder.editText)
                    holder.editText.selectAll()
                } catch (ex: Exception) {
                }
                return true
            }
        }
        private val clickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                this@RecordsActivity.showLoading()
                // The tag is the bound position, used as the record id.
                val id = v.tag as Int
                // The record loads right here in both cases, so the main screen can draw its
                // histogram; with sound on it is also synthesised and played on a worker thread,
                // and RestartRunnable runs 550 ms later on this thread's Handler.
                StoreRecord.instance.loadRecord(id, false)
                if (soundEnabled) {
                    Thread(SampleRunnable(id)).start()
                    Handler().postDelayed(RestartRunnable(this@RecordsActivity), 550)
                } else {
                    // With sound off the result is action 2.
                    this@RecordsActivity.returnAction(2)
                }
            }

        }
        /**
         * Any of these IME actions commits the rename. Blank text keeps the old name but still
         * hides the keyboard and rebinds the row.
         */
        private val editorListener: TextView.OnEditorActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH,
                    EditorInfo.IME_ACTION_DONE,
                    EditorInfo.IME_ACTION_GO,
                    EditorInfo.IME_ACTION_SEND,
                    EditorInfo.IME_ACTION_NEXT,
                    EditorInfo.IME_ACTION_PREVIOUS,
                    EditorInfo.IME_ACTION_NONE -> {
                        if (v == null) return false
                        val id = v.tag as Int
                        if (!v.text.toString().isBlank())
                            StoreRecord.instance.renameRecord(v.text.toString(), id)
                        this@RecordsActivity.hideKeyboard()
                        // The id equals the row position, so this rebinds that row; binding shows
                        // the label and hides the edit field again.
                        notifyItemChanged(id)
                        return true
                    }
                    else -> false
                }
            }
        }

        override fun getItemCount(): Int = myDataset.size
        /**
         * Every tag and listener is reset on each bind because holders are recycled between
         * positions. A stale tag would act on the wrong record.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.rootView.tag = position
            holder.textView.text = myDataset[position]
            holder.editText.setText(myDataset[position])
            holder.editText.hint = myDataset[position]
            holder.textView.tag = position
            holder.textView.setTag(R.id.textViewRec, holder)
            holder.removeView.tag = position
            holder.editText.tag = position
            holder.editText.setTag(R.id.textViewRec, holder)
            holder.editText.setOnEditorActionListener(editorListener)
            holder.textView.setOnClickListener(clickListener)
            holder.textView.setOnLongClickListener(longClickListener)
            holder.removeView.setOnClickListener(removeListener)
            holder.textView.visibility = View.VISIBLE
            holder.editText.visibility = View.GONE
            // The icon shows whether the record at this position has notes.
            holder.imageView.setImageResource(if (StoreRecord.instance.hasNotes(position)) R.drawable.notesmode else R.drawable.hat)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.rec_item, parent, false) as ViewGroup
            return ViewHolder(v)
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    class ViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val rootView: ViewGroup = view
        val textView: TextView = view.findViewById(R.id.textViewRec)
        val removeView: TextView = view.findViewById(R.id.textViewRemove)
        val editText: EditText = view.findViewById(R.id.editTextRec)
        val imageView: ImageView = view.findViewById(R.id.imageRecType)
    }
}

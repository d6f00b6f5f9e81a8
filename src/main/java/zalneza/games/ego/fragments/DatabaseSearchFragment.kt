/*
 * Shows a search form for a game database, with two player names, an event, a date range and a
 * random-order checkbox, and hands a filled DatabaseResultsActivity.QueryInfo to the hosting
 * activity through Listener. Arguments from newInstance decide which extra buttons show. The two
 * date Calendars live in this fragment: they survive recreation through the saved-state bundle,
 * and the nested DatePickerFragment, set as a child dialog with this fragment as its target,
 * changes them in place and then asks this fragment to redraw the date labels. A TextWatcher on
 * the three text fields keeps the search button's label in step with whether any text was typed.
 */
package zalneza.games.ego.fragments

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import java.text.DateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import zalneza.games.ego.R
import zalneza.games.ego.activities.DatabaseResultsActivity
import net.zalneza.commonlib.extensions.android.withArguments

class DatabaseSearchFragment : Fragment(), View.OnClickListener {
    /**
     * Both flags are read from the arguments in onCreate and are only used in onCreateView to hide
     * buttons.
     */
    private var _readonly: Boolean = false
    private var _canRequestManage: Boolean = false
    /**
     * These Calendar objects are changed in place by DatePickerFragment, so the reference must
     * stay the same after onCreate or the picker would edit a stale object.
     */
    private lateinit var _startDate: Calendar
    private lateinit var _endDate: Calendar
    private lateinit var _dateFormat: DateFormat

    private lateinit var _edtPlayer1: EditText
    private lateinit var _edtPlayer2: EditText
    private lateinit var _edtEvent: EditText
    private lateinit var _txtStartDate: TextView
    private lateinit var _txtEndDate: TextView
    private lateinit var _chkRandomOrder: CheckBox

    private lateinit var _btnSearch: Button
    /**
     * Records which label the search button shows now (true means show_all), so updateButtonText
     * only calls setText when the label has to flip.
     */
    private var _buttonTextShowAll: Boolean = false

    interface Listener {
        fun onRequestStartPatternSearch()

        fun onRequestManageDatabase()

        fun onRequestSearch(info: DatabaseResultsActivity.QueryInfo)
    }

    private var _listener: Listener? = null

    /**
     * All three text fields share this watcher, and only the after-change callback acts.
     */
    private val _textWatcher = object : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
            updateButtonText(false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves _listener null when the host does not implement Listener, so the
        // button clicks then do nothing instead of crashing.
        _listener = (context as? Listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was built without arguments, so it must be created
        // through newInstance.
        _readonly = arguments!!.getBoolean(KEY_READONLY, false)
        _canRequestManage = arguments!!.getBoolean(KEY_CAN_REQUEST_MANAGE, false)

        // Start date: January 1st, ten years before the current year
        _endDate = Calendar.getInstance()
        val currentYear = _endDate.get(Calendar.YEAR)
        // Calendar months count from zero, so month 0 is January, and with current year Y the
        // range starts on January 1 of Y-10 and ends at the current moment.
        _startDate = GregorianCalendar(currentYear - 10, 0, 1)
        // A range the user picked comes back after the fragment is recreated
        savedInstanceState?.let {
            _startDate.timeInMillis = it.getLong(KEY_START_MILLIS)
            _endDate.timeInMillis = it.getLong(KEY_END_MILLIS)
        }

        // Uses the device's short date format from the application context, so the labels follow
        // the user's locale settings.
        _dateFormat = android.text.format.DateFormat.getDateFormat(activity!!.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_db_search, container, false) as ViewGroup

        // Find buttons
        val btnPatternSearch = root.findViewById<View>(R.id.btn_pattern_search)
        val btnManage = root.findViewById<View>(R.id.btn_manage)
        _btnSearch = root.findViewById(R.id.btn_search)

        // Find other views
        _txtStartDate = root.findViewById(R.id.start_date)
        _txtEndDate = root.findViewById(R.id.end_date)
        _edtPlayer1 = root.findViewById(R.id.first_player)
        _edtPlayer2 = root.findViewById(R.id.second_player)
        _edtEvent = root.findViewById(R.id.event)
        _chkRandomOrder = root.findViewById(R.id.chk_random_order)

        // Set listeners and click events
        _edtPlayer1.addTextChangedListener(_textWatcher)
        _edtPlayer2.addTextChangedListener(_textWatcher)
        _edtEvent.addTextChangedListener(_textWatcher)

        _btnSearch.setOnClickListener(this)
        root.findViewById<View>(R.id.btn_start_date).setOnClickListener(this)
        root.findViewById<View>(R.id.btn_end_date).setOnClickListener(this)
        btnPatternSearch.setOnClickListener(this)
        btnManage.setOnClickListener(this)

        // Hide the buttons that are not available in the current mode
        if (_readonly) {
            btnPatternSearch.visibility = View.GONE
        }

        // The manage button needs both a writable mode and permission from the caller, while the
        // pattern button is hidden only in read-only mode.
        if (_readonly || !_canRequestManage) {
            btnManage.visibility = View.GONE
        }

        // forceUpdate is true because _buttonTextShowAll starts false, which without forcing would
        // leave an empty form showing the layout's default label.
        updateButtonText(true)
        refreshDates()
        return root
    }

    /**
     * Only the two dates are saved; the text fields and checkbox keep their state through the
     * views' own saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(KEY_START_MILLIS, _startDate.timeInMillis)
        outState.putLong(KEY_END_MILLIS, _endDate.timeInMillis)
    }

    /**
     * Sums the lengths of the three fields. For example, with empty fields and the flag true,
     * typing one letter gives length 1 and the flag true, so the label becomes search and the flag
     * false. Clearing back to 0 flips it to show_all, and further typing with the label already
     * right changes nothing.
     */
    private fun updateButtonText(forceUpdate: Boolean) {
        val queryLength = _edtPlayer1.length() + _edtPlayer2.length() + _edtEvent.length()
        if (queryLength > 0 && (forceUpdate || _buttonTextShowAll)) {
            _btnSearch.setText(R.string.search)
            _buttonTextShowAll = false
        } else if (queryLength == 0 && (forceUpdate || !_buttonTextShowAll)) {
            _btnSearch.setText(R.string.show_all)
            _buttonTextShowAll = true
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_pattern_search -> _listener?.onRequestStartPatternSearch()
            R.id.btn_manage -> _listener?.onRequestManageDatabase()
            R.id.btn_start_date -> showDateDialog(false)
            R.id.btn_end_date -> showDateDialog(true)
            R.id.btn_search -> {
                val queryInfo = DatabaseResultsActivity.QueryInfo().apply {
                    // Trims every character at or below space, which covers control characters as
                    // well as blanks, so a field of only spaces sends an empty string.
                    player1 = _edtPlayer1.text.toString().trim { it <= ' ' }
                    player2 = _edtPlayer2.text.toString().trim { it <= ' ' }
                    event = _edtEvent.text.toString().trim { it <= ' ' }
                    // The fragment's own Calendar objects are handed to the query, not new ones
                    // built here.
                    startDate = _startDate
                    endDate = _endDate
                    randomOrder = _chkRandomOrder.isChecked
                }
                _listener?.onRequestSearch(queryInfo)
            }
        }
    }

    private fun refreshDates() {
        _txtStartDate.text = _dateFormat.format(_startDate.time)
        _txtEndDate.text = _dateFormat.format(_endDate.time)
    }

    /**
     * The target fragment link lets the dialog find this fragment's Calendars after recreation,
     * and the boolean argument picks which of the two it edits.
     */
    private fun showDateDialog(isEndDate: Boolean) {
        val newFragment = DatePickerFragment().withArguments { putBoolean(KEY_END_DATE, isEndDate) }
        newFragment.setTargetFragment(this, 0)
        newFragment.show(fragmentManager, "datePicker")
    }

    /**
     * Edits the search fragment's (its target's) Calendar itself, so a picked date changes
     * _startDate or _endDate directly. A public nested class, so the fragment manager can recreate it.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
        /**
         * Casts on every access, so it throws if the target is missing or is not a
         * DatabaseSearchFragment.
         */
        private val _search get() = targetFragment as DatabaseSearchFragment
        /**
         * Reads the argument each time, so the choice of start or end date survives dialog
         * recreation with no extra field.
         */
        private val _dateToUpdate: Calendar
            get() = if (arguments!!.getBoolean(KEY_END_DATE)) _search._endDate else _search._startDate

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Use the date being edited as the default date in the picker
            val year = _dateToUpdate.get(Calendar.YEAR)
            val month = _dateToUpdate.get(Calendar.MONTH)
            val day = _dateToUpdate.get(Calendar.DAY_OF_MONTH)

            // Create a new instance of DatePickerDialog and return it
            return DatePickerDialog(activity!!, this, year, month, day)
        }

        /**
         * The month arrives zero-based from DatePickerDialog and goes straight into Calendar.set,
         * which uses the same numbering; time-of-day fields of the Calendar are left as they were.
         */
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            // Store the picked date and refresh the displayed dates
            _dateToUpdate.set(year, month, day)
            _search.refreshDates()
        }
    }

    companion object {
        private const val KEY_READONLY = "readonly"
        private const val KEY_CAN_REQUEST_MANAGE = "can_request_manage"
        private const val KEY_END_DATE = "end_date"
        private const val KEY_START_MILLIS = "start_millis"
        private const val KEY_END_MILLIS = "end_millis"

        /**
         * The only way shown to create this fragment with the arguments that onCreate requires.
         */
        fun newInstance(readonly: Boolean, canRequestManage: Boolean): DatabaseSearchFragment =
                DatabaseSearchFragment().withArguments {
                    putBoolean(KEY_READONLY, readonly)
                    putBoolean(KEY_CAN_REQUEST_MANAGE, canRequestManage)
                }
    }
}

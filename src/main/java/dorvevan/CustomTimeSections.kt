/*
 * Builds time slots at 5-minute steps, either up to now for today or the whole day for other
 * dates, and feeds them to TimeSlotAdapter on a centring picker. Each centred slot becomes an
 * onTimeSelected call. A handler task reposts itself every minute. While the stored date is today,
 * it rebuilds the slots on each fifth minute and scrolls to the newest one. Today's newest slot is
 * reported as an empty string instead of its label, both when it is centred and when scrollToEnd
 * finds the selection already at the end.
 */
package dorvevan

import android.content.Context
import android.os.Handler
import android.support.v7.widget.LinearSnapHelper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.custom_time_sections.view.*
import app.model.StateHolder as TimeAp
import belvidor.find_phone_friends.map.R
import utilities.PickerLayoutManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Time ruler for one day in 5-minute slots on a horizontal picker padded at both ends; the
 * centered slot is reported through actionListener.
 */
class CustomTimeSections @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    private var rootView: View? = null
    private var actionListener: CustomTimeSectionsAction? = null
    private var date: String? = null
    private var adapter: TimeSlotAdapter? = null
    /**
     * Handler() binds to the Looper of the thread that constructs the view, so updateTask runs on
     * that thread.
     */
    private val handler: Handler
    private var updateTask: Runnable? = null
    /**
     * Label of the last centred slot. Empty means nothing has been picked yet, and for today
     * updateTimes then fills in the current hour and minute.
     */
    private var selectedTime: String = ""
    private lateinit var pickerLayoutManager: PickerLayoutManager

    init {
        handler = Handler()
        initViews()
    }

    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView = inflater.inflate(R.layout.custom_time_sections, null)
        addView(rootView)
        setupViews(rootView!!)

    }

    private fun setupViews(v: View) {
        val calendar = Calendar.getInstance()
        // Starts on today's date, in the yyyy-MM-dd form that isDateFormatValid parses; setDate
        // can replace it later.
        date = "%d-%02d-%02d".format(calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH])

        pickerLayoutManager = PickerLayoutManager(context, 0, false)
        v.timeRulerRecyclerView?.layoutManager = pickerLayoutManager

        adapter = TimeSlotAdapter(context, CustomTimeSectionsCallback())
        v.timeRulerRecyclerView?.adapter = adapter

        pickerLayoutManager.setCenterListener(object : PickerLayoutManager.OnItemCenteredListener {
            override fun onItemCentered(position: Int) {
                // The listener's position is used as a child index and turned into an adapter
                // position, which counts the padding entries.
                val centerPosition = v.timeRulerRecyclerView?.getChildAdapterPosition(v.timeRulerRecyclerView.getChildAt(position))
                if (centerPosition != -1) {
                    adapter?.setSelectedPosition(centerPosition!!)
                    val selectedValueTxt = adapter?.getAllItems()?.get(centerPosition!!)?.label
                    if (selectedValueTxt != null) {
                        selectedTime = selectedValueTxt
                        // The newest real slot comes from the non-padding items. Example: today at
                        // 14:37 the last slot is 14:35, so centring it reports "" while centring
                        // 14:30 reports "14:30".
                        val lastSlotText = adapter?.getNonNullItems()?.get(adapter?.getNonNullItems()?.size!! - 1)?.label
                        if (selectedValueTxt == lastSlotText!! && isDateFormatValid(date!!, "yyyy-MM-dd")) {
                            actionListener?.onTimeSelected("")
                        } else {
                            actionListener?.onTimeSelected(selectedValueTxt)
                        }
                    }
                }
            }
        })
        LinearSnapHelper().attachToRecyclerView(v.timeRulerRecyclerView)

        updateTask = object : Runnable {
            override fun run() {
                if (isDateFormatValid(date!!, "yyyy-MM-dd")) {
                    val calendar = Calendar.getInstance()
                    // Rebuilds only on minutes divisible by five, when a new slot appears, e.g.
                    // 14:35 adds the 14:35 slot; other minutes just reschedule.
                    if (calendar[Calendar.MINUTE] % 5 == 0) {
                        updateTimes(date!!, "yyyy-MM-dd")
                        scrollToEnd()
                    }
                }
                // Reposts itself after 60,000 ms, so the task keeps running until
                // onDetachedFromWindow removes it.
                handler.postDelayed(updateTask, 1000 * 60.toLong())
            }
        }
        // The first run happens at construction; onAttachedToWindow removes this post and posts
        // again, so only one chain is queued.
        handler.post(updateTask)
    }

    // The minute task runs only while the view is in a window.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handler.removeCallbacks(updateTask)
        handler.post(updateTask)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(updateTask)
        super.onDetachedFromWindow()
    }

    /**
     * For today, the hours run 0 through the current hour, and the last hour is cut at the current
     * minute. At 14:37 that gives 14 × 12 + 8 = 176 slots, from 00:00 to 14:35. Any other date
     * gets 24 × 12 = 288 slots, from 00:00 to 23:55.
     */
    fun updateTimes(dateStr: String, dateFormat: String) {
        val cal = Calendar.getInstance()
        var hourItr: Int
        val minItr: Int
        var isDiff = false
        if (isDateFormatValid(dateStr, dateFormat)) {
            minItr = 60
            hourItr = cal[Calendar.HOUR_OF_DAY] + 1
            if (TextUtils.isEmpty(this.selectedTime)) {
                this.selectedTime = "%02d:%02d".format(cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE])
            }
            isDiff = true
        } else {
            hourItr = 24
            minItr = 60
        }
        val items = arrayListOf<TimeAp>()
        for (i in 0 until hourItr) {
            var mn = minItr
            if (isDiff && i == hourItr - 1)
                // The current minute counts as reachable, so at 14:35 the 14:35 slot is included.
                mn = cal[Calendar.MINUTE] + 1

            for (j in 0 until mn) {
                if (j % 5 == 0)
                    items.add(TimeAp().apply { label = "%02d:%02d".format(i, j) })
            }
        }
        adapter!!.setItems(items)

        // Waits 2000 ms before reading the centred position and marking it selected in the new
        // list.
        rootView?.timeRulerRecyclerView?.postDelayed(object : Runnable {
            override fun run() {
                adapter!!.setSelectedPosition(pickerLayoutManager.getCenterPosition())
            }
        }, 2000)
    }

    fun scrollToEnd() {
        val selectedPosition = adapter?.getPaddedSelectedPosition()!!
        // If the padded selection is already on the last item, no scroll will centre a new slot,
        // so an empty time is reported here instead.
        if (selectedPosition >= adapter?.itemCount!! - 1) {
            actionListener?.onTimeSelected("")
        }
        rootView?.timeRulerRecyclerView?.smoothScrollToPosition(adapter?.itemCount!! - 1)
    }

    fun getSelectedTime(): String {
        return selectedTime
    }

    /**
     * Forgets the chosen slot, as before any pick; for today the next updateTimes fills it again.
     */
    fun resetSelection() {
        selectedTime = ""
    }

    // True when the given date falls on today
    private fun isDateFormatValid(date: String, dateFormat: String): Boolean {
        val cal = Calendar.getInstance();
        val sdf = SimpleDateFormat(dateFormat)
        // SimpleDateFormat.parse throws ParseException when the string does not match the pattern.
        cal.time = sdf.parse(date)
        val cal1 = Calendar.getInstance()
        return cal1.get(Calendar.DATE) == cal.get(Calendar.DATE) &&
                cal1.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                cal1.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
    }

    fun setDate(date: Long) {
        val cal = Calendar.getInstance();
        cal.time = Date(date)
        // The day is taken in the device's default time zone.
        this.date = "%d-%02d-%02d".format(cal[Calendar.YEAR], cal[Calendar.MONTH] + 1, cal[Calendar.DAY_OF_MONTH])
    }

    fun setDate(dateStr: String) {
        // Stored as given; the minute task and the centre listener parse it as yyyy-MM-dd.
        this.date = dateStr
    }

    fun getDate(): String {
        if (this.date == null)
            this.date = ""
        return this.date!!
    }

    fun setActionListener(customTimeSectionsAction: CustomTimeSectionsAction) {
        this.actionListener = customTimeSectionsAction
    }

    fun refresh() {
        scrollToEnd()
    }

    interface CustomTimeSectionsAction {
        fun onTimeSelected(time: String)
    }

    class CustomTimeSectionsCallback : TimeActionCallback
}

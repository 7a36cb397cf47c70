/*
 * Shows a monthly attendance calendar for the user id passed in the intent, with arrows to step
 * back or forward one month. mCalendar holds the month on display; the arrow listeners change it
 * in place and then call initData. initData relabels the current, previous and next month headers
 * from clones of mCalendar and replaces the calendar fragment with a new one built from the uid
 * and the shown date.
 */
package cn.calnovo.ty.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.fragment.CalendarFragment
import cn.calnovo.ty.util.DateUtil
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import java.util.Calendar
import java.util.Date
import java.util.Locale

class WorkTableActivity : BaseActivity() {
    /**
     * The only record of which month is shown; initData reads it, and only the arrow clicks change
     * it.
     */
    private lateinit var mCalendar: Calendar
    private lateinit var mUid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_work_table)

        mUid = intent.getStringExtra("uid")
        var name = intent.getStringExtra("name")
        if (TextUtils.isEmpty(name)) setAppTitle("出勤表")
        else setAppTitle(name + "的出勤表")


        mCalendar = Calendar.getInstance(Locale.CHINA)
        // Starts on the current month.
        mCalendar.time = Date()

        initData()
        initEvent()
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.tvPreMonth).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Calendar.add rolls the year and clamps the day, so January steps back to
                // December of the year before, and 31 March steps back to the last day of
                // February.
                mCalendar.add(Calendar.MONTH, -1)
                initData()
            }
        })

        findViewById<TextView>(R.id.tvNextMonth).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Day clamping persists: after stepping from 31 March back to 28 February,
                // stepping forward gives 28 March, not 31.
                mCalendar.add(Calendar.MONTH, 1)
                initData()
            }
        })
    }

    private fun initData() {
        // 当前月份
        findViewById<TextView>(R.id.tvCurrentMonth).text = DateUtil.dateToString(mCalendar.time, "yyyy年MM月")

        //当前前一个月
        val preCalendar = mCalendar.clone() as Calendar
        preCalendar.add(Calendar.MONTH, -1)
        findViewById<TextView>(R.id.tvPreMonth).text = "< " + DateUtil.dateToString(preCalendar.time, "yyyy年MM月")

        //当前后一个月
        val nextCalendar = mCalendar.clone() as Calendar
        nextCalendar.add(Calendar.MONTH, 1)
        findViewById<TextView>(R.id.tvNextMonth).text = DateUtil.dateToString(nextCalendar.time, "yyyy年MM月") + " >"

        // 日历表
        val fragmentManager = supportFragmentManager
        var transaction = fragmentManager.beginTransaction()
        // replace swaps out the previous month's fragment instead of stacking a new one, and
        // commit applies the change asynchronously.
        transaction.replace(R.id.layoutMain, CalendarFragment.newInstance(mUid, mCalendar.time)).commit()
    }
}

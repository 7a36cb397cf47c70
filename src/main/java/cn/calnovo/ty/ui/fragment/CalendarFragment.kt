/*
 * Shows one month as a seven-column grid of day cells for the date and uid passed in through
 * newInstance. onViewCreated reads the arguments, attaches an adapter that styles each cell, and
 * then calls initData. initData fills mDates with blank leading cells and the month's dates. It
 * then asks ApiService.wday for the listed days of that month and redraws the grid in onFinish.
 * Past days are marked with a red or gray dot depending on whether their number came back in that
 * list.
 */
package cn.calnovo.ty.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseFragment
import cn.calnovo.ty.util.DateUtil
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarFragment : BaseFragment() {

    /**
     * Built once per fragment instance and returned again by later onCreateView calls, so the same
     * RecyclerView is reused when the fragment's view is recreated.
     */
    private var mRecyclerView: RecyclerView? = null
    private lateinit var mAdapter: CommonAdapter<Date?>

    private lateinit var mDate: Date
    private lateinit var mUid: String
    /**
     * Grid cells in order: one null for each blank leading cell, then one Date for each day of the
     * month.
     */
    private val mDates = ArrayList<Date?>()
    /**
     * Day-of-month numbers as unpadded strings from the wday response, matched against each cell's
     * "d" text.
     */
    private val mDays = ArrayList<String>()

    companion object {
        private val KEY_UID = "key_uid"
        private val KEY_DATE = "key_date"

        // Both arguments are required: onViewCreated casts the date and asserts that the uid is
        // non-null, so a fragment created without them fails there.
        fun newInstance(uid: String, date: Date): BaseFragment {
            val fragment = CalendarFragment()
            val bundle = Bundle()
            bundle.putString(KEY_UID, uid)
            bundle.putSerializable(KEY_DATE, date)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRecyclerView == null) {
            mRecyclerView = RecyclerView(activity)
            mRecyclerView!!.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return mRecyclerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read here, before initData, which needs both lateinit fields.
        mDate = arguments?.getSerializable(KEY_DATE) as Date
        mUid = arguments?.getString(KEY_UID)!!

        // Cell styling: a cell earlier than now is either today (red circle, white text) or a past
        // day, which gets a red dot when its number is in mDays and a gray dot otherwise. Later
        // dates and null padding cells show plain gray text.
        mAdapter = object : CommonAdapter<Date?>(activity, R.layout.item_date, mDates) {
            override fun convert(holder: ViewHolder?, t: Date?, position: Int) {
                if (t != null) {
                    val dateStr = DateUtil.dateToString(t!!, "d")
                    holder?.setText(R.id.tvDate, dateStr)

                    val nowDate = Date()
                    if (t!!.getTime() < nowDate.getTime()) {
                        // A cell whose time is before now may still be today; comparing yyyy-MM-dd
                        // strings picks it out.
                        if (DateUtil.dateToString(t!!, "yyyy-MM-dd").equals(DateUtil.dateToString(nowDate, "yyyy-MM-dd"))) {
                            holder?.setBackgroundRes(R.id.ivWork, R.color.qmui_config_color_white)
                            holder?.setBackgroundRes(R.id.tvDate, R.drawable.view_red_circle20)
                            holder?.setTextColorRes(R.id.tvDate, R.color.qmui_config_color_white)
                        } else {
                            if (mDays.contains(dateStr)) {
                                holder?.setBackgroundRes(R.id.ivWork, R.drawable.view_red_circle5)
                                holder?.setBackgroundRes(R.id.tvDate, R.color.qmui_config_color_white)
                                holder?.setTextColor(R.id.tvDate, Color.parseColor("#FF888888"))
                            } else {
                                holder?.setBackgroundRes(R.id.ivWork, R.drawable.view_gray_circle5)
                                holder?.setBackgroundRes(R.id.tvDate, R.color.qmui_config_color_white)
                                holder?.setTextColor(R.id.tvDate, Color.parseColor("#FF888888"))
                            }
                        }
                    } else {
                        holder?.setBackgroundRes(R.id.ivWork, R.color.qmui_config_color_white)
                        holder?.setBackgroundRes(R.id.tvDate, R.color.qmui_config_color_white)
                        holder?.setTextColor(R.id.tvDate, Color.parseColor("#FF888888"))
                    }
                } else {
                    holder?.setText(R.id.tvDate, "")
                    holder?.setBackgroundRes(R.id.ivWork, R.color.qmui_config_color_white)
                    holder?.setBackgroundRes(R.id.tvDate, R.color.qmui_config_color_white)
                    holder?.setTextColor(R.id.tvDate, Color.parseColor("#FF888888"))
                }
            }
        }
        mRecyclerView?.setAdapter(mAdapter)
        // Seven columns, one per weekday, so the nulls from initData put day 1 under its weekday.
        mRecyclerView?.setLayoutManager(GridLayoutManager(activity, 7))

        // Must come after mAdapter is set, because the request's onFinish calls
        // notifyDataSetChanged on it.
        initData()
    }

    private fun initData() {
        mDates.clear()
        val calendar = Calendar.getInstance(Locale.CHINA)
        calendar.time = mDate!!
        val max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        val firstCalendar = calendar.clone() as Calendar
        firstCalendar.set(Calendar.DAY_OF_MONTH, 1)
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. A month starting on Wednesday
        // gives 4, so the loop below adds 3 nulls and day 1 lands in the fourth column.
        val firstDay = firstCalendar.get(Calendar.DAY_OF_WEEK)
        firstCalendar.set(Calendar.DAY_OF_MONTH, max)
        val lastDay = firstCalendar.get(Calendar.DAY_OF_WEEK)

        // empty cells before the first day of the month
        for (i in 1 until firstDay) {
            mDates.add(null)
        }

        // calendar still holds mDate's time of day, so each added Date keeps that time as it steps
        // forward one day at a time.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        for (i in 1..max) {
            mDates.add(calendar.time)
            calendar.add(Calendar.DATE, 1)
        }

        // The month is sent as a yyyy-MM string formatted from mDate.
        ApiService.wday(mUid, DateUtil.dateToString(mDate, "yyyy-MM"), object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
                val map = any as Map<*, *>
                mDays.clear()
                // A "day" value of "3,15,28" becomes ["3","15","28"], which matches the cells
                // whose "d" text is 3, 15 or 28.
                mDays.addAll(map["day"].toString().split(","))
            }

            override fun onFinish() {
                super.onFinish()
                // The dates were already added above. This redraw runs in onFinish rather than
                // onSuccess, and it is what applies mDays to the cells.
                mAdapter.notifyDataSetChanged()
            }
        })
    }

}

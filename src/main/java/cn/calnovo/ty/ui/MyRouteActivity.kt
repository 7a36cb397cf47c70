/*
 * Shows a list of trips loaded from the server for the user id passed in the intent, and opens a
 * GPS detail screen when a row's route button is tapped. onCreate builds the adapter over the
 * shared mDatas list and wires both pull-to-refresh and the hint text to initData, then calls
 * initData once. initData shows the spinner, calls ApiService.route, and on success refills mDatas
 * in place, hiding the whole list when nothing comes back. formatTime builds each row's time-range
 * label from the begin and end strings.
 */
package cn.calnovo.ty.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.DataUtil
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

class MyRouteActivity : BaseActivity() {
    /**
     * Assigned in onCreate before the first initData, whose success callback calls
     * notifyDataSetChanged on it.
     */
    private lateinit var mAdapter: CommonAdapter<Map<String, Any>>
    /**
     * This same list instance is handed to the adapter, so reloads must clear and refill it;
     * assigning a new list would leave the adapter bound to the old one.
     */
    private var mDatas = ArrayList<Map<String, Any>>()
    private lateinit var mUid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_route)

        // Sent with every ApiService.route request, so it is fixed for the life of the screen.
        mUid = intent.getStringExtra("uid")
        var name = intent.getStringExtra("name")
        // A missing or empty name gives the generic title; otherwise the name is put before the
        // "的行程" suffix.
        if (TextUtils.isEmpty(name)) setAppTitle("我的行程")
        else setAppTitle(name + "的行程")



        var tvDataHint = findViewById<TextView>(R.id.tvDataHint)
        // initData sets the swipe layout to GONE on an empty result, so this click makes it
        // visible again before reloading; otherwise its spinner and any new rows could not be
        // seen.
        tvDataHint.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val refresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                refresh.visibility = View.VISIBLE
                initData()
            }
        })

        mAdapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_route, mDatas) {
            // Binds one row; the map may be null, and the safe calls then pass null on to
            // DataUtil.
            override fun convert(holder: ViewHolder?, map: Map<String, Any>?, position: Int) {
                // Example: a begin string laid out as yyyy-MM-dd HH:mm:ss becomes
                // yyyy年MM月dd日HH:mm, an end string adds only its HH:mm after " ~ ", and an empty
                // end leaves nothing after the separator.
                holder?.setText(R.id.tvTime, formatTime(DataUtil.getString(map?.get("begintime")), DataUtil.getString(map?.get("endtime"))))
                // Mileage is passed through DataUtil.getDouble with 2 as its second argument
                // before being shown.
                holder?.setText(R.id.tvMileage, DataUtil.getDouble(map?.get("mileage"), 2).toString())

                holder?.setText(R.id.tvTimeHour, DataUtil.getString(map?.get("hour")))
                holder?.setText(R.id.tvTimeMinute, DataUtil.getString(map?.get("minute")))
                // The typeface is created from assets again on each bind and applied to the three
                // numeric views.
                holder?.setTypeface(Typeface.createFromAsset(assets, "fonts/DINMittelschrift-Alternate.otf"), R.id.tvMileage, R.id.tvTimeHour, R.id.tvTimeMinute)

                // A new listener is set on each bind and captures this row's map, so a recycled
                // holder opens the trip it currently shows, passed on as "rid".
                holder?.setOnClickListener(R.id.tvRoute, object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(this@MyRouteActivity, GpsinfoActivity::class.java)
                        intent.putExtra("rid", DataUtil.getString(map?.get("id")))
                        startActivity(intent)
                    }
                })

            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent)
        // The layout is already refreshing when this fires, so initData's first check leaves the
        // spinner alone.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                initData()
            }
        })
        initData()
    }

    /**
     * 从服务器加载数据
     */
    private fun initData() {
        // Only sets the flag when it is not already set, so the first load and the hint click get
        // a spinner without a pull gesture.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        ApiService.route(mUid, object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(any: Any?) {
                mDatas.clear()
                // The success payload must be a list of maps, or this cast throws.
                mDatas.addAll(any as List<Map<String, Any>>)
                // On an empty result the list is hidden but the adapter is not notified, so it is
                // shown again only through the hint click or a later non-empty load.
                if (mDatas.isEmpty()) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                } else {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
                    mAdapter.notifyDataSetChanged()
                }
            }

            // The spinner is turned off here rather than in onSuccess.
            override fun onFinish() {
                super.onFinish()
                if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        })
    }

    /**
     * 格式化时间段
     * @param beginTime String 开始时间
     * @param endTime String 结束时间
     * @return String
     */
    internal fun formatTime(beginTime: String, endTime: String): String {
        // Returns "" only when both are empty. Otherwise each non-empty string is cut at fixed
        // positions, and an empty one (a trip still going) leaves its side blank. Begin supplies
        // year 0–3, month 5–6, day 8–9 and time 11–15, and end supplies only its time 11–15. Each
        // non-empty one must therefore be at least 16 characters long.
        if (TextUtils.isEmpty(beginTime) && TextUtils.isEmpty(endTime)) return ""
        else return (if (TextUtils.isEmpty(beginTime)) "" else beginTime.substring(0, 4) + "年" + beginTime.substring(5, 7) + "月"+ beginTime.substring(8, 10) + "日" + beginTime.substring(11, 16)) + " ~ " + (if (TextUtils.isEmpty(endTime)) "" else endTime.substring(11, 16))
    }

}

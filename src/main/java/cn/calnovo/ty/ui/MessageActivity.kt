/*
 * Shows pushed messages in a pull-to-refresh RecyclerView. onCreate binds a CommonAdapter to
 * mDatas, and both the first load and each pull call initData. initData fetches from
 * ApiService.pushmsg, refills the list in place, and stops the spinner in the callback's onFinish.
 */
package cn.calnovo.ty.ui

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.DataUtil
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

/**
 * 消息页面
 */
class MessageActivity : BaseActivity() {


    /**
     * The adapter holds this same list object, so updates clear and refill it instead of assigning
     * a new list.
     */
    private var mDatas: ArrayList<Map<String, Any>> = ArrayList()
    private lateinit var mAdapter: CommonAdapter<Map<String, Any>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        setAppTitle("消息")

        mAdapter = object : CommonAdapter<Map<String, Any>>(
            this@MessageActivity,
            R.layout.item_message, mDatas
        ) {
            // The safe calls skip binding when holder or map is null. Each row shows the title,
            // ctime and content entries as strings.
            override fun convert(holder: ViewHolder?, map: Map<String, Any>?, position: Int) {
                holder?.setText(R.id.tvTitle, DataUtil.getString(map?.get("title")))
                holder?.setText(R.id.tvDate, DataUtil.getString(map?.get("ctime")))
                holder?.setText(R.id.tvContent, DataUtil.getString(map?.get("content")))
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        //刷新
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeResources(R.color.colorAccent)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener { initData() }

        initData()
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        // A pull has already turned the spinner on, but the first load from onCreate has not, so
        // this check covers both cases.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        }

        ApiService.pushmsg(object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(any: Any?) {
                // Each successful reply replaces every shown row instead of appending.
                mDatas.clear()
                mDatas.addAll(any as List<Map<String, Any>>)
                mAdapter.notifyDataSetChanged()
            }

            // Turning the spinner off here lets the user pull again once this request ends.
            override fun onFinish() {
                super.onFinish()
                if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.isRefreshing) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.isRefreshing = false
                }
            }
        })
    }
}

/*
 * Shows the user's point balance and a list of point records. onCreate sets the title, adds a
 * right-hand action that opens PointDescActivity, and binds a CommonAdapter to mDatas. It then
 * calls initData, which shows the cached score from UserUtil and fetches the records with
 * ApiService.myPoint. The adapter and the network callback share the one mDatas instance.
 */
package cn.calnovo.ty.ui.express

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.UserUtil

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import kotlinx.android.synthetic.main.activity_my_point.*

class MyPointActivity : BaseActivity() {
    private lateinit var mAdapter: CommonAdapter<Map<String, Any>>
    // The adapter holds this exact list, so updates must change it in place rather than assign a
    // new list.
    private var mDatas: ArrayList<Map<String, Any>> = arrayListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_point)
        setAppTitle("我的积分")
        setAppRight("积分说明", View.OnClickListener {
            startActivity(Intent(this, PointDescActivity::class.java))
        })
        mAdapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_point, mDatas) {
            override fun convert(holder: ViewHolder?, bean: Map<String, Any>?, position: Int) {
                holder?.setText(R.id.tvDes, DataUtil.getString(bean?.get("des")))
                // Keeps the first ten characters of ctime, the yyyy-MM-dd part, and turns it into
                // yyyy/MM/dd.
                holder?.setText(R.id.tvTime, DataUtil.getString(bean?.get("ctime")).substring(0, 10).replace("-", "/"))
                holder?.setText(R.id.tvPoint, DataUtil.getString(bean?.get("point")))
            }
        }
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        initData()
    }

    private fun initData() {
        tvPoint.text = DataUtil.getString(UserUtil.getUserInfo()["score"])
        ApiService.myPoint(object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
                // clear followed by addAll reuses the list the adapter holds, so
                // notifyDataSetChanged sees the new records.
                mDatas.clear()
                mDatas.addAll(any as List<Map<String, Any>>)
                mAdapter.notifyDataSetChanged()
            }
        })
    }
}

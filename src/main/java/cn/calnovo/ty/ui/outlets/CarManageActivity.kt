/*
 * Lists the user's vehicles from ApiService.bikeList in a pull-to-refresh RecyclerView and sends
 * chosen vehicles to MoneyTwoActivity as a "deviceIds"/"deviceDIds" pair of string lists. The
 * activity has a normal mode, where each row has its own deposit button, and an edit mode, set by
 * mIsEdit, where rows toggle selection and btnCommit sends the whole selection. Row clicks, the
 * title-bar action from updateRight and onBackPressed all share mDatas, the two selection lists
 * and mIsEdit. After changing any of these they call updateRight and notifyDataSetChanged, so the
 * title action and the rows match the new state.
 */
package cn.calnovo.ty.ui.outlets

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.MoneyTwoActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.ToastUtil

import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import kotlinx.android.synthetic.main.activity_car_manage.*

class CarManageActivity : BaseActivity() {

    // Built in onCreate before anything calls updateRight, because its click handlers call
    // notifyDataSetChanged on it.
    private lateinit var mAdapter:CommonAdapter<Map<String, Any>>


    // Rows returned by bikeList, keyed by "bid", "deviceid", "money", "type", "lastday", "bstate"
    // and "name".
    private val mDatas = ArrayList<Map<String, Any>>()

    // Selected "bid" values. Each add or remove also updates mSelectDIds, so index i in both lists
    // belongs to the same row.
    internal val mSelectIds = ArrayList<String>()
    internal val mSelectDIds = ArrayList<String>()

    internal var mIsEdit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_manage)

        // Binds one row per map, reading every field through DataUtil so missing keys do not fail
        // here.
        mAdapter = object : CommonAdapter<Map<String, Any>>(this@CarManageActivity, R.layout.item_car, mDatas){
            override fun convert(holder: ViewHolder?, t: Map<String, Any>?, position: Int) {
                val deviceId = DataUtil.getString(t?.get("deviceid"))
                holder?.setText(R.id.tvCarId, "ID：" + deviceId)
                holder?.setText(R.id.tvMoney, DataUtil.getString(t?.get("money")))
                // A type of "0" shows daily settlement. Any other value shows the "lastday" count,
                // so a row with lastday 12 reads as 12 days left.
                if ("0" == DataUtil.getString(t?.get("type"))) {
                    holder?.setText(R.id.tvLastDay, "日结算")
                } else {
                    holder?.setText(R.id.tvLastDay, "月结算剩余${DataUtil.getInt(t?.get("lastday"))}天")
                }

                // Only bstate "1" shows the user's name in dark text. Any other value shows the
                // no-user label in red.
                if ("1" == DataUtil.getString(t?.get("bstate"))) {
                    holder?.setText(R.id.tvCarUse, DataUtil.getString(t?.get("name")))
                    holder?.setTextColor(R.id.tvCarUse, Color.parseColor("#FF333333"))
                } else {
                    holder?.setText(R.id.tvCarUse, "无使用人")
                    holder?.setTextColor(R.id.tvCarUse, Color.parseColor("#FFFB1F1F"))
                }

                val bid = DataUtil.getString(t?.get("bid"))

                // A single deposit sends one-element lists, so MoneyTwoActivity receives the same
                // extras as a batch with one vehicle.
                holder?.setOnClickListener(R.id.tvDeposit, View.OnClickListener {
                    val intent = Intent(this@CarManageActivity, MoneyTwoActivity::class.java)
                    intent.putStringArrayListExtra("deviceIds", arrayListOf(bid))
                    intent.putStringArrayListExtra("deviceDIds", arrayListOf(deviceId))
                    startActivity(intent)
                })

                // The check icon is taken from mSelectIds on every bind, so recycled views show
                // the right state after notifyDataSetChanged.
                if (mIsEdit) {
                    if (mSelectIds.contains(bid)) {
                        holder?.setImageResource(R.id.ivSelect, R.mipmap.icon_main_pre)
                    } else {
                        holder?.setImageResource(R.id.ivSelect, R.mipmap.icon_main_nor)
                    }

                    holder?.setVisible(R.id.tvDeposit, false)
                    holder?.setVisible(R.id.ivSelect, true)

                    // Toggles the icon and both lists together in place, without rebinding.
                    // updateRight then switches the title between select-all and cancel-all.
                    holder?.itemView?.setOnClickListener(View.OnClickListener {
                        if (mSelectIds.contains(bid)) {
                            holder?.setImageResource(R.id.ivSelect, R.mipmap.icon_main_nor)
                            mSelectIds.remove(bid)
                            mSelectDIds.remove(deviceId)
                        } else {
                            holder?.setImageResource(R.id.ivSelect, R.mipmap.icon_main_pre)
                            mSelectIds.add(bid)
                            mSelectDIds.add(deviceId)
                        }

                        updateRight()
                    })
                } else {
                    holder?.setVisible(R.id.tvDeposit, true)
                    holder?.setVisible(R.id.ivSelect, false)
                }
            }
        }

        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)

        swipeRefreshLayout.setOnRefreshListener {
            initData()
        }

        setAppTitle("车辆费用管理")
        // Puts the title action in place before the first load. With mIsEdit false, this is always
        // the batch-manage button.
        updateRight()
        initData()

        btnCommit.setOnClickListener {
            // In normal mode btnCommit is not made visible here, so this check mainly stops an
            // empty batch in edit mode.
            if (mSelectIds.isEmpty()) {
                ToastUtil.showShort("请选择充值车辆")
                return@setOnClickListener
            }

            val intent = Intent(this@CarManageActivity, MoneyTwoActivity::class.java)
            intent.putStringArrayListExtra("deviceIds", mSelectIds)
            intent.putStringArrayListExtra("deviceDIds", mSelectDIds)
            startActivity(intent)
        }
    }

    internal fun updateRight() {
        if (mIsEdit) {
            // Compares counts only. With 3 rows and 3 selected, the action becomes cancel-all.
            // Because refresh does not clear the selection, a reload that changes the row count
            // changes which branch is taken.
            if (mDatas.size == mSelectIds.size) {
                setAppRight("取消全选", View.OnClickListener {
                    mSelectIds.clear()
                    mSelectDIds.clear()
                    updateRight()
                    mAdapter.notifyDataSetChanged()
                })
            } else {
                setAppRight("全选", View.OnClickListener {
                    for (data in mDatas) {
                        val bid = DataUtil.getString(data["bid"])
                        // Skips rows that are already selected so neither list gets a duplicate
                        // id.
                        if (mSelectIds.contains(bid)) {
                            continue
                        }

                        val deviceId = DataUtil.getString(data["deviceid"])

                        mSelectIds.add(bid)
                        mSelectDIds.add(deviceId)
                    }

                    updateRight()
                    mAdapter.notifyDataSetChanged()
                })
            }
        } else {
            // Entering edit mode starts with an empty selection, whatever was left from a previous
            // session.
            setAppRight("批量管理", View.OnClickListener {
                mIsEdit = true
                mSelectIds.clear()
                mSelectDIds.clear()
                btnCommit.visibility = View.VISIBLE
                updateRight()
                mAdapter.notifyDataSetChanged()
            })
        }
    }
    private fun initData() {
        // Shows the spinner when the load comes from onCreate and not from a pull gesture.
        if (!swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = true
        }
        ApiService.bikeList(object :ApiService.Companion.PostHttpCallback(false){
            override fun onSuccess(any: Any?) {
                mDatas.clear()
                // Replaces all rows but keeps the selection lists, so ids of rows that are gone
                // can stay selected.
                mDatas.addAll(any as List<Map<String, Any>>)
                mAdapter.notifyDataSetChanged()
            }

            // The spinner is cleared here and not in onSuccess, so it also stops when the request
            // fails.
            override fun onFinish() {
                super.onFinish()
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })
    }

    override fun onBackPressed() {
        // Back first leaves edit mode. The selection is kept until the next batch-manage click
        // clears it.
        if (mIsEdit) {
            mIsEdit = false
            btnCommit.visibility = View.GONE
            updateRight()
            mAdapter.notifyDataSetChanged()
        } else {
            super.onBackPressed()
        }
    }
}

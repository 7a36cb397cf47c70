/*
 * Shows one list of the user's coupons, fetched from ApiService.myCoupon with the "flag" argument,
 * using one of two row layouts chosen by that flag. newInstance stores the arguments, and
 * onViewCreated reads them before it picks the adapter. Both adapters and initData share mDatas.
 * initData replaces that list's contents, then notifies the adapter that was already attached. In
 * usable mode, a coupon whose threshold the vipMoney amount reaches can be tapped: its id and
 * amount go back to the host activity as the result, and the screen closes.
 */
package cn.calnovo.ty.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.DateUtil
import cn.calnovo.ty.util.UserUtil

import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

import java.util.ArrayList
import java.util.Date

/**
 * Reads flag, vipMoney and cid only in onViewCreated, so they must be set as arguments before the
 * view is created.
 */
class UseCouponFragment : Fragment() {
    private lateinit var mAdapter: CommonAdapter<Map<String, Any>>
    /**
     * "0" selects the usable-coupon layout and click handling; any other value gets the read-only
     * layout. The same value is sent as the query to myCoupon.
     */
    private var flag = "0"
    /**
     * The amount each coupon's condition is compared with; when null or empty, rows get their
     * texts but no colouring, icon visibility or click listener.
     */
    var vipMoney: String? = ""
    /**
     * Id of the coupon already chosen, compared as a string with each row's id to pick the
     * selected icon.
     */
    var cid: String? = "0"
    /**
     * The adapter keeps this same list object, so it is refilled in place with clear and addAll
     * rather than replaced.
     */
    private val mDatas = ArrayList<Map<String, Any>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_use_coupon, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With the one-argument newInstance, the "vipMoney" and "cid" keys are absent, so
        // getString returns null and overwrites the field defaults.
        arguments?.run {
            flag = getString("flag")
            vipMoney = getString("vipMoney")
            cid = getString("cid")
        }
        if ("0" == flag) {//可使用的优惠券
            mAdapter = object : CommonAdapter<Map<String, Any>>(activity, R.layout.item_can_use_coupon, mDatas) {
                override fun convert(holder: ViewHolder, bean: Map<String, Any>, position: Int) {
                    // Both values are truncated to whole numbers before use; for example, a
                    // condition of 99.9 becomes "99" and money 20.5 becomes "20".
                    val condition = DataUtil.getDouble(bean["condition"], 0).toInt().toString()
                    val money = DataUtil.getDouble(bean["money"], 0).toInt().toString()
                    if (!(vipMoney == null || "" == vipMoney)) {
                        // For example, a vipMoney of "150" against a condition of 99 passes, so
                        // the row is active; against 200 it fails and is greyed out.
                        if (vipMoney!!.toDouble() >= condition.toDouble()) {
                            holder.setVisible(R.id.iv_coupon, true)
                            val id = DataUtil.getString(bean["id"])
                            // Only the row whose id equals cid shows the selected icon; every
                            // other usable row shows the unselected one.
                            if (cid == id) {
                                holder.setImageResource(R.id.iv_coupon, R.mipmap.icon_coupon_select)
                            } else {
                                holder.setImageResource(R.id.iv_coupon, R.drawable.icon_coupon_noselect)
                            }
                            holder.setTextColor(R.id.tv_title, Color.parseColor("#FF000000"))
                            holder.setTextColor(R.id.tv_money_unit, Color.parseColor("#FFFF0000"))
                            holder.setTextColor(R.id.tv_money_count, Color.parseColor("#FFFF0000"))
                            holder.setTextColor(R.id.tv_date, Color.parseColor("#FF4A4A4A"))
                            holder.setTextColor(R.id.tv_lday, Color.parseColor("#FFFF0000"))
                            holder.setTextColor(R.id.tv_condition, Color.parseColor("#FF888888"))
                            holder.setTextColor(R.id.tv_tel, Color.parseColor("#FF4A4A4A"))
                            // The listener captures this row's id and money when the row is bound,
                            // so a recycled view returns the coupon it currently shows.
                            holder.itemView.setOnClickListener {
                                if (activity != null) {
                                    val intent = Intent()
                                    intent.putExtra("cid", id)
                                    intent.putExtra("money", money)
                                    // The caller receives the chosen id and its whole-number
                                    // amount, then the screen closes.
                                    activity?.setResult(Activity.RESULT_OK, intent)
                                    activity?.onBackPressed()
                                }
                            }
                        } else {
                            holder.setVisible(R.id.iv_coupon, false)
                            holder.setTextColor(R.id.tv_title, Color.parseColor("#FFB2B2B2"))
                            holder.setTextColor(R.id.tv_money_unit, Color.parseColor("#FFB2B2B2"))
                            holder.setTextColor(R.id.tv_money_count, Color.parseColor("#FFB2B2B2"))
                            holder.setTextColor(R.id.tv_date, Color.parseColor("#FFB2B2B2"))
                            holder.setTextColor(R.id.tv_lday, Color.parseColor("#FFB2B2B2"))
                            holder.setTextColor(R.id.tv_condition, Color.parseColor("#FFB2B2B2"))
                            holder.setTextColor(R.id.tv_tel, Color.parseColor("#FFB2B2B2"))
                            // Rows are recycled, so this clears any listener left from an earlier
                            // usable binding that would return the wrong coupon.
                            holder.itemView.setOnClickListener(null)
                        }
                    }
                    holder.setText(R.id.tv_money_count, money)
                    // Keeps the first ten characters of each time string (the yyyy-MM-dd part); a
                    // string shorter than ten characters makes substring throw.
                    holder.setText(R.id.tv_tel, "有效期：" + DataUtil.getString(bean["begintime"]).substring(0, 10) + "至" + DataUtil.getString(bean["outtime"]).substring(0, 10))
                    holder.setText(R.id.tv_lday, "仅剩" + DataUtil.getString(bean["lday"]) + "天")
                    holder.setText(R.id.tv_condition, "满" + condition + "元可用")
                    holder.setText(R.id.tv_date, "仅限账号：" + UserUtil.getTel())
                }
            }
        } else {//不可使用的优惠券
            // Read-only rows: no click handling, and a state icon instead of a selection icon.
            mAdapter = object : CommonAdapter<Map<String, Any>>(activity, R.layout.item_nocan_use_coupon, mDatas) {
                override fun convert(holder: ViewHolder, bean: Map<String, Any>, position: Int) {
                    val begintime = DataUtil.getString(bean["begintime"])
                    holder.setText(R.id.tv_money_count, DataUtil.getDouble(bean["money"], 0).toInt().toString())
                    holder.setText(R.id.tv_tel, "有效期：" + begintime.substring(0, 10) + "至" + DataUtil.getString(bean["outtime"]).substring(0, 10))
                    holder.setText(R.id.tv_condition, "满" + DataUtil.getDouble(bean["condition"], 0).toInt().toString() + "元可用")
                    holder.setText(R.id.tv_date, "仅限账号：" + UserUtil.getTel())
                    // A state of "1" marks the coupon as used. Otherwise the begin time, parsed as
                    // yyyy-MM-dd HH:mm:ss, decides: if now is past it, the coupon shows as
                    // expired, and if not, as not yet in effect.
                    if ("1" == DataUtil.getString(bean["state"])) {
                        holder.setImageResource(R.id.iv_state, R.mipmap.icon_coupon_used)
                    } else {
                        val currentDate = Date()
                        val beginTime = DateUtil.stringToDate(begintime, "yyyy-MM-dd HH:mm:ss")
                        if (currentDate.time > beginTime.time) {
                            holder.setImageResource(R.id.iv_state, R.mipmap.icon_coupon_expired)
                        } else {
                            holder.setImageResource(R.id.iv_state, R.mipmap.icon_to_be_effective)
                        }
                    }
                }
            }
        }

        // The adapter must exist before this point, which is why both branches above assign
        // mAdapter first.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent)
        // A pull-to-refresh simply re-runs the same load.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { initData() }
        // First load, after the adapter is attached so that notifyDataSetChanged has a target.
        initData()
    }

    /**
     * Shows the loading state and spinner, requests the coupons for flag, swaps the results into
     * mDatas, and stops the spinner in onFinish.
     */
    fun initData() {
        requireView().findViewById<QMUIEmptyView>(R.id.emptyView).show(true)
        // Set only when it is not already refreshing, since a pull gesture has already started the
        // spinner.
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        ApiService.myCoupon(flag, object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(any: Any?) {
                // The screen may have been left while the request was out.
                if (view == null) return
                mDatas.clear()
                // Expects the response to be a list of maps keyed by the field names the adapters
                // read.
                mDatas.addAll(any as List<Map<String, Any>>)
                // An empty result hides the list and shows the "no coupons" text; the adapter is
                // notified only when there are rows to show.
                if (mDatas.isEmpty()) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                    requireView().findViewById<QMUIEmptyView>(R.id.emptyView).show("暂无优惠券", null)
                } else {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
                    requireView().findViewById<QMUIEmptyView>(R.id.emptyView).hide()
                    mAdapter.notifyDataSetChanged()
                }
            }

            override fun onFinish() {
                super.onFinish()
                // Same guard as in onSuccess, since the view may be gone by the time the request
                // ends.
                if (view == null) return
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
        })
    }

    companion object {
        /**
         * For the read-only or browsing case: only the flag is passed, so no row can match a
         * selection or pass the amount check.
         */
        fun newInstance(flag: String): Fragment {
            val fragment = UseCouponFragment()
            val bundle = Bundle()
            bundle.putString("flag", flag)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * For selection mode: vipMoney sets which coupons are usable, and cid marks the one
         * already chosen.
         */
        fun newInstance(flag: String, vipMoney: String, cid: String): Fragment {
            val fragment = UseCouponFragment()
            val bundle = Bundle()
            bundle.putString("flag", flag)
            bundle.putString("vipMoney", vipMoney)
            bundle.putString("cid", cid)
            fragment.arguments = bundle
            return fragment
        }
    }
}

/** Support 28's Fragment has no requireView(); this is what it means there. */
private fun Fragment.requireView(): View = view!!

/*
 * Shows one leaderboard in a RecyclerView that the fragment builds in code, with no layout file.
 * newInstance stores an integer board kind in the arguments, and onViewCreated reads it into
 * mState. onViewCreated then binds an adapter over mDatas and calls initData, which asks
 * ApiService.leaderBoard for that board. The reply replaces mDatas and refreshes the list. Each
 * row highlights the top three ranks, and mState picks how the value is formatted, which unit
 * label appears and where a tap leads.
 */
package cn.calnovo.ty.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseFragment
import cn.calnovo.ty.ui.MyRouteActivity
import cn.calnovo.ty.ui.WorkTableActivity
import cn.calnovo.ty.util.DataUtil

import com.bumptech.glide.Glide
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

class RankingFragment : BaseFragment() {
    /**
     * Kept across view recreation, so returning to this fragment reuses the same RecyclerView
     * instead of building a new one.
     */
    private var mRecyclerView: RecyclerView? = null
    /**
     * Backing list shared by reference with the adapter; initData's callback is the only place
     * that changes it.
     */
    private val mDatas = ArrayList<Map<String, Any>>()
    private lateinit var mAdapter: CommonAdapter<Map<String, Any?>>
    /**
     * Selects the board kind for both the request and the row formatting; 0 is the default.
     */
    internal var mState = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRecyclerView == null) {
            mRecyclerView = RecyclerView(activity)
            mRecyclerView!!.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        }
        return mRecyclerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments or no key, the board falls back to 0.
        mState = arguments?.getInt(KEY_STATE) ?: 0
        mAdapter = object : CommonAdapter<Map<String, Any?>>(activity, R.layout.item_ranking, mDatas) {

            override fun convert(holder: ViewHolder?, bean: Map<String, Any?>?, position: Int) {
                // The rank decides the row style: rank 2 shows the badge background and
                // tvRowNumber, while rank 7 hides both and shows tvRowNumber1.
                val rowNumber = DataUtil.getInt(bean?.get("row_number"))
                when (rowNumber) {
                    1, 2, 3 -> {
                        holder?.setVisible(R.id.ivRankingBg, true)
                        holder?.setVisible(R.id.tvRowNumber, true)
                        holder?.setVisible(R.id.tvRowNumber1, false)
                    }
                    else -> {
                        holder?.setVisible(R.id.ivRankingBg, false)
                        holder?.setVisible(R.id.tvRowNumber, false)
                        holder?.setVisible(R.id.tvRowNumber1, true)
                    }
                }
                // Only boards 0 and 3 attach a tap handler to layoutData, opening a different
                // screen with the row's name and uid.
                when (mState) {
                    0//里程比拼
                    -> {
                        // The value is shown as a Double, so a reading of 12 renders as "12.0".
                        holder?.setText(R.id.tvData, DataUtil.getDouble(bean?.get("value")).toString())
                        holder?.setText(R.id.tvDescribe, "公里")
                        holder?.setOnClickListener(R.id.layoutData, View.OnClickListener {
                            val intentMyRouteActivity = Intent(activity, MyRouteActivity::class.java)
                            intentMyRouteActivity.putExtra("name", DataUtil.getString(bean?.get("name")))
                            intentMyRouteActivity.putExtra("uid", DataUtil.getString(bean?.get("uid")))
                            startActivity(intentMyRouteActivity)
                        })
                    }
                    1//运动时间
                    -> {
                        holder?.setText(R.id.tvData, DataUtil.getDouble(bean?.get("value")).toString())
                        holder?.setText(R.id.tvDescribe, "小时")
                    }
                    2//平均时速
                    -> {
                        holder?.setText(R.id.tvData, DataUtil.getDouble(bean?.get("value")).toString())
                        holder?.setText(R.id.tvDescribe, "公里")
                    }
                    3//持续天数
                    -> {
                        // Read as an Int, so this board shows whole numbers with no decimal part.
                        holder?.setText(R.id.tvData, DataUtil.getInt(bean?.get("value")).toString())
                        holder?.setText(R.id.tvDescribe, "天")
                        holder?.setOnClickListener(R.id.layoutData, View.OnClickListener {
                            val intentWorkTableActivity = Intent(activity, WorkTableActivity::class.java)
                            intentWorkTableActivity.putExtra("name", DataUtil.getString(bean?.get("name")))
                            intentWorkTableActivity.putExtra("uid", DataUtil.getString(bean?.get("uid")))
                            startActivity(intentWorkTableActivity)
                        })
                    }
                }
                holder?.setText(R.id.tvNickName, DataUtil.getString(bean?.get("name")))
                holder?.setText(R.id.tvDes, DataUtil.getString(bean?.get("des")))
                // Both rank views get the same text, and the visibility set above decides which
                // one the user sees.
                holder?.setText(R.id.tvRowNumber, rowNumber.toString())
                holder?.setText(R.id.tvRowNumber1, rowNumber.toString())
                // The icon field is a relative path appended to ApiService.URI. The default
                // head image shows while loading and on failure.
                Glide.with(activity).load(ApiService.URI + DataUtil.getString(bean?.get("icon")))
                        .placeholder(R.mipmap.icon_user_head80).error(R.mipmap.icon_user_head80)
                        .into(holder?.getView<ImageView?>(R.id.ivHeadPortrait))
            }
        }
        // The adapter is rebuilt on each onViewCreated but keeps pointing at the same mDatas list.
        mRecyclerView?.adapter = mAdapter
        mRecyclerView?.layoutManager = LinearLayoutManager(activity)
        // Runs after mAdapter is assigned, because the success callback calls notifyDataSetChanged
        // on this lateinit property.
        initData()
    }

    private fun initData() {
        // The board kind is sent as text, so board 3 is requested as "3".
        ApiService.leaderBoard(mState.toString(),object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
                // Clearing first makes each response replace the rows rather than append to them.
                // The cast below is unchecked, so a reply that is not a List raises
                // ClassCastException.
                mDatas.clear()
                mDatas.addAll(any as List<Map<String, Any>>)
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    companion object {

        /**
         * The same key is used to write the board kind in newInstance and read it in
         * onViewCreated.
         */
        private var KEY_STATE = "key_state"

        /**
         * Factory that carries the board kind in the fragment's arguments Bundle, so onViewCreated
         * can read it back.
         */
        fun newInstance(state: Int): BaseFragment {
            val fragment = RankingFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_STATE, state)
            fragment.arguments = bundle
            return fragment
        }
    }
}

/*
 * Shows a leaderboard chosen by the state passed to newInstance, with the top entry in a header
 * and the remaining entries in a list. onViewCreated sets a custom font on the header's number and
 * value, builds the row adapter, and then calls initData. initData fetches the board from
 * ApiService.leaderBoard and moves the first entry out of mDatas into the header through setUi.
 * mState also decides how values are formatted and which unit label goes beside them, both in the
 * rows and in the header.
 */
package cn.calnovo.ty.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseFragment
import cn.calnovo.ty.util.DataUtil
import com.bumptech.glide.Glide
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class ExpressRankingFragment : BaseFragment() {

    /**
     * Chooses the board requested from ApiService and the display: 0 and 1 share one unit and
     * Double formatting, 2 uses another unit, and 3 uses integer formatting with a third unit.
     */
    private var mState = 0
    /**
     * Holds the list rows only; initData moves the first entry of each response into the header.
     */
    private val mDatas = ArrayList<Map<String, Any?>>()
    private lateinit var mAdapter: CommonAdapter<Map<String, Any?>>

    companion object {
        private val KEY_STATE = "key_state"

        fun newInstance(state: Int): BaseFragment {
            val fragment = ExpressRankingFragment()
            val bundle = Bundle()
            bundle.putInt(KEY_STATE, state)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_express_ranking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val typeface = Typeface.createFromAsset(activity?.assets, "fonts/DINMittelschrift-Alternate.otf")
        view.findViewById<TextView>(R.id.tvNumber).typeface = typeface
        view.findViewById<TextView>(R.id.tvValue).typeface = typeface


        // Bundle.getInt already returns 0 for a missing key; the elvis covers the case where there
        // are no arguments at all.
        mState = arguments?.getInt(KEY_STATE) ?: 0
        mAdapter = object : CommonAdapter<Map<String, Any?>>(activity, R.layout.item_ranking, mDatas) {
            override fun convert(holder: ViewHolder?, t: Map<String, Any?>?, position: Int) {
                // Rank is read from row_number rather than from position, because once the header
                // entry is removed, list position 0 holds the second entry.
                val rowNumber = DataUtil.getInt(t?.get("row_number"))
                when (rowNumber) {
                    // Ranks 1 to 3 show the background image together with tvRowNumber. Every
                    // other rank shows tvRowNumber1 instead, and both views get the same number
                    // below.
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
                // Value formatting follows mState: states 0 to 2 go through getDouble and state 3
                // through getInt.
                when (mState) {
                    0, 1 -> {
                        holder?.setText(R.id.tvValue, DataUtil.getDouble(t?.get("value")).toString())
                        holder?.setText(R.id.tvUnit, "公里")
                    }
                    2 -> {
                        holder?.setText(R.id.tvValue, DataUtil.getDouble(t?.get("value")).toString())
                        holder?.setText(R.id.tvUnit, "小时")
                    }
                    3 -> {
                        holder?.setText(R.id.tvValue, DataUtil.getInt(t?.get("value")).toString())
                        holder?.setText(R.id.tvUnit, "天")
                    }
                }
                holder?.setText(R.id.tvName, DataUtil.getString(t?.get("name")))
                holder?.setText(R.id.tvRowNumber, rowNumber.toString())
                holder?.setText(R.id.tvRowNumber1, rowNumber.toString())
                // The icon field is a path appended to ApiService.URI. The default head shows
                // while loading and on failure.
                Glide.with(activity)
                        .load(ApiService.URI + DataUtil.getString(t?.get("icon")))
                        .placeholder(R.mipmap.icon_user_head80)
                        .error(R.mipmap.icon_user_head80)
                        .into(holder?.getView<ImageView>(R.id.ivHead))
            }
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)

        initData()
    }

    private fun initData() {
        // mState is sent as its decimal string, so 2 becomes "2".
        ApiService.leaderBoard(mState.toString(), object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
                // The tab or screen may have been left while the request was out.
                if (view == null) return
                // Clearing first keeps a repeated call from appending to the old rows.
                mDatas.clear()
                mDatas.addAll(any as List<Map<String, Any?>>)
                // the first entry is shown in the header, the rest in the list
                if (mDatas.isNotEmpty()) {
                    // removeAt(0) both returns the header entry and drops it from the list. Ten
                    // entries give one header and nine rows.
                    setUi(mDatas.removeAt(0))
                }
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Needs the fragment's view, so initData calls it only while the view exists.
     */
    private fun setUi(map: Map<String, Any?>) {
        // Glide.with(this) ties this load to the fragment's lifecycle, while the rows load with
        // the activity. Only an error image is set here, with no placeholder.
        Glide.with(this)
                .load(ApiService.URI + DataUtil.getString(map["icon"]))
                .error(R.mipmap.icon_user_head60)
                .into(view!!.findViewById<CircleImageView>(R.id.ivHead))
        view!!.findViewById<TextView>(R.id.tvName).text = DataUtil.getString(map["name"])
        // The header shows row_number and value through getString, without the getInt or getDouble
        // conversion that the rows use.
        view!!.findViewById<TextView>(R.id.tvNumber).text = DataUtil.getString(map["row_number"])
        view!!.findViewById<TextView>(R.id.tvValue).text = DataUtil.getString(map["value"])

        // Uses the same mapping from mState to unit label as the list rows.
        when (mState) {
            0, 1 -> {
                view!!.findViewById<TextView>(R.id.tvUnit).text = "公里"
            }

            2 -> {
                view!!.findViewById<TextView>(R.id.tvUnit).text = "小时"
            }

            3 -> {
                view!!.findViewById<TextView>(R.id.tvUnit).text = "天"
            }
        }

    }
}

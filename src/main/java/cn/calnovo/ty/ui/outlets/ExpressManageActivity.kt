/*
 * Shows a pull-to-refresh list of groups loaded from the server, and lets the user add a group
 * through a text dialog or open AddExpressActivity. Every path ends in initData: it runs on
 * create, on pull-to-refresh, after a successful addGroup call, and when AddExpressActivity
 * returns RESULT_OK for request code 1. initData turns the spinner on, calls ApiService.groupList,
 * refills mDatas in place and notifies the adapter, then turns the spinner off in onFinish.
 */
package cn.calnovo.ty.ui.outlets

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import cn.calnovo.ty.R
import cn.calnovo.ty.adapter.ExpressAdapter
import cn.calnovo.ty.adapter.ExpressBase
import cn.calnovo.ty.adapter.ExpressGroup
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.ToastUtil

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

class ExpressManageActivity : BaseActivity() {

    /**
     * initData clears and refills this list and then calls notifyDataSetChanged on the adapter
     * that was built with it.
     */
    private var mDatas = ArrayList<ExpressBase>()
    private lateinit var mAdapter: ExpressAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_manage)

        setAppTitle("快递员管理")
        setAppRight("新增", View.OnClickListener {
            // Request code 1 is the value onActivityResult checks before reloading the list.
            startActivityForResult(Intent(this@ExpressManageActivity, AddExpressActivity::class.java), 1)
        })

        // The adapter must exist before the first initData call, because the success callback
        // touches the lateinit mAdapter.
        mAdapter = ExpressAdapter(this@ExpressManageActivity, mDatas)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        //加载RecyclerView
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@ExpressManageActivity)

        //加载swipeRefreshLayout
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources (R.color.colorAccent)
        // A pull gesture has already shown the spinner, which is why initData turns it on only
        // when it is not already refreshing.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            initData()
        }

        findViewById<TextView>(R.id.tvAddGroup).setOnClickListener {
            val builder = QMUIDialog.EditTextDialogBuilder(this@ExpressManageActivity)
            builder.setTitle("添加分组")
                    .setPlaceholder("在此输入分组名称")
                    .addAction("取消"
                    ) { dialog, _ -> dialog.dismiss() }
                    .addAction("确定"
                    ) { dialog, _ ->
                        val text = builder.editText.text.toString().trim()
                        // Input is trimmed first, so a name of only spaces gets the toast and the
                        // dialog stays open.
                        if (!TextUtils.isEmpty(text)) {
                            // The dialog is dismissed only inside onSuccess, so the typed name
                            // stays in the dialog if that callback never runs.
                            ApiService.addGroup(text, object : ApiService.Companion.PostHttpCallback(){
                                override fun onSuccess(any: Any?) {
                                    initData()
                                    dialog.dismiss()
                                }
                            })
                        } else {
                            ToastUtil.showShort("请输入分组名称")
                        }
                    }
            builder.create(R.style.QMUI_Dialog).show()
        }

        initData()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initData() {
        // Programmatic loads (onCreate, after adding) start with the spinner off, so it is
        // switched on here to show the request.
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        }
        ApiService.groupList(object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(any: Any?) {
                // The untyped response is serialized back to JSON text and parsed as a list of
                // ExpressGroup, which is stored in the ExpressBase list.
                val list = JSONArray.parseArray(JSON.toJSONString(any), ExpressGroup::class.java)
                // The old rows are cleared only after a response arrives, so they stay on screen
                // while a request is pending.
                mDatas.clear()
                mDatas.addAll(list)
                mAdapter.notifyDataSetChanged()
            }

            override fun onFinish() {
                super.onFinish()
                // The spinner is turned off in onFinish, separately from the list update in
                // onSuccess.
                if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the result and the request code must match; a cancelled add leaves the list as it
        // is.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            initData()
        }
    }

}

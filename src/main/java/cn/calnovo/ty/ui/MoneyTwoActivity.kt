/*
 * Shows a recharge screen where the user either picks a preset amount from a server-loaded grid or
 * types a custom one, then opens MoneyPaymentActivity with that per-device price and the device ID
 * list. Two ID lists come from intent extras: "deviceIds" drives the payment total and is
 * forwarded, while "deviceDIds" only fills a three-column display grid. The amount adapter keeps
 * the selection in clickPosition, and binding the selected cell writes its price into mMoney and
 * refreshes the total label. initData runs after adapter setup because its callback notifies
 * mAdapter.
 */
package cn.calnovo.ty.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.ToastUtil
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.zhy.adapter.recyclerview.CommonAdapter
import com.zhy.adapter.recyclerview.base.ViewHolder

class MoneyTwoActivity : BaseActivity() {

    /**
     * Rows from the payParams response; each map is read for "title", "content" (optional bonus
     * text) and "price".
     */
    private val mDatas = ArrayList<Map<String, Any>>()
    private lateinit var mAdapter: CommonAdapter<Map<String, Any>>

    /**
     * IDs shown in the car grid only; they are never forwarded to the payment screen.
     */
    private val mDeviceDIds = ArrayList<String>()
    private lateinit var mCarAdapter: CommonAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        QMUIStatusBarHelper.setStatusBarLightMode(this)

        setContentView(R.layout.activity_money_two)
        setAppTitle("充值")

        // The custom amount bypasses the grid selection and mMoney, sending the typed value
        // straight as "price".
        setAppRight("自定义充值", View.OnClickListener {
            val builder: QMUIDialog.EditTextDialogBuilder = QMUIDialog.EditTextDialogBuilder(this)
            builder.setTitle("自定义充值")
                    .setPlaceholder("在此输入充值金额")
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .addAction("取消", QMUIDialogAction.ActionListener { dialog, index -> dialog.dismiss() })
                    .addAction("确定", QMUIDialogAction.ActionListener { dialog, index ->
                        val input = builder.editText.text.toString()
                        val amount = input.trim()
                        // Whitespace-only input counts as empty, so a toast is shown and the
                        // dialog stays open.
                        if (amount.isNotEmpty()) {
                            val intent = Intent(this, MoneyPaymentActivity::class.java)
                            intent.putExtra("price", amount)
                            intent.putStringArrayListExtra("deviceIds", mDeviceIds)
                            startActivity(intent)

                            dialog.dismiss()
                        } else ToastUtil.showShort("请输入充值金额")
                    })
                    .show()
        })

        mDeviceIds.clear()
        mDeviceDIds.clear()

        // A missing extra leaves the list empty; an empty mDeviceIds makes the shown total 0.
        intent?.apply {
            var deviceIds = getStringArrayListExtra("deviceIds")
            if (deviceIds != null)
                mDeviceIds.addAll(deviceIds)
        }

        intent?.apply {
            var deviceDIds = getStringArrayListExtra("deviceDIds")
            if (deviceDIds != null)
                mDeviceDIds.addAll(deviceDIds)
        }

        mAdapter = object : CommonAdapter<Map<String, Any>>(this, R.layout.item_money, mDatas) {
            override fun convert(holder: ViewHolder?, map: Map<String, Any>?, position: Int) {

                // Cells without bonus text show the title in the single-line tv_money1; otherwise
                // the two-part layout shows the title plus the bonus.
                var content = DataUtil.getString(map?.get("content"))
                if (TextUtils.isEmpty(content)) {
                    holder?.setVisible(R.id.layout_money, false)
                    holder?.setVisible(R.id.tv_money1, true)
                    holder?.setText(R.id.tv_money1, DataUtil.getString(map?.get("title")))
                } else {
                    holder?.setVisible(R.id.layout_money, true)
                    holder?.setVisible(R.id.tv_money1, false)
                    holder?.setText(R.id.tv_money2, DataUtil.getString(map?.get("title")))
                    holder?.setText(R.id.tv_money_give, content)
                }

                // Selection is applied while binding, so mMoney stays uninitialized until data has
                // loaded and the selected row is bound. Because clickPosition starts at 0, the
                // first row is preselected.
                if (clickPosition == position) {
                    mMoney = DataUtil.getString(map?.get("price"))

                    var tvMoney = findViewById<TextView>(R.id.tv_money)
                    // The label shows the total for all devices: for example, 3 device IDs and
                    // price "50" give "支付金额：150元". mMoney keeps the per-device price.
                    tvMoney.text = "支付金额：" + mDeviceIds.size * Integer.parseInt(mMoney) + "元"

                    // Both branches set the background and colors because ViewHolders are
                    // recycled. Without the else branch, a reused cell would keep the highlighted
                    // look.
                    holder?.setBackgroundRes(R.id.layout_money_main, R.drawable.view_radius4_mian_stroke)
                    holder?.setTextColor(R.id.tv_money1, Color.parseColor("#FFFF5500"))
                    holder?.setTextColor(R.id.tv_money2, Color.parseColor("#FFFF5500"))
                } else {
                    holder?.setBackgroundRes(R.id.layout_money_main, R.drawable.view_radius4_gray_stroke)
                    holder?.setTextColor(R.id.tv_money1, Color.parseColor("#FF404040"))
                    holder?.setTextColor(R.id.tv_money2, Color.parseColor("#FF404040"))
                }

                // Clicking rebinds every cell, so the old cell loses its highlight and the new one
                // updates mMoney and the total.
                holder?.setOnClickListener(R.id.layout_money_main, View.OnClickListener {
                    clickPosition = position
                    notifyDataSetChanged()
                })
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false

        // Each entry is shown as "ID：" followed by the raw ID string.
        mCarAdapter = object : CommonAdapter<String>(this, R.layout.item_pay_car, mDeviceDIds) {
            override fun convert(holder: ViewHolder?, device: String?, position: Int) {
                holder?.setText(R.id.tv_car_info, "ID：" + device)
            }
        }

        findViewById<RecyclerView>(R.id.recyclerViewCar).adapter = mCarAdapter
        findViewById<RecyclerView>(R.id.recyclerViewCar).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recyclerViewCar).isNestedScrollingEnabled =

                false

        initData()

        initEvent()
    }

    lateinit var mMoney: String
    /**
     * Index into mDatas of the highlighted cell; it defaults to the first row.
     */
    internal var clickPosition: Int = 0

    private fun initData() {
        ApiService.payParams(object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(body: Any?) {
                mDatas.clear()
                // The callback body is cast to a list of maps. Earlier rows are replaced rather
                // than merged.
                mDatas.addAll(body as List<Map<String, Any>>)
                mAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.btn_commit).setOnClickListener {
            // No amount has been picked yet when the list is still empty
            if (!::mMoney.isInitialized || TextUtils.isEmpty(mMoney)) {
                ToastUtil.showShort("请选择充值金额")
                return@setOnClickListener
            }

            // Sends the per-device price, not the displayed total, together with mDeviceIds.
            val intent = Intent(this, MoneyPaymentActivity::class.java)
            intent.putExtra("price", mMoney)
            intent.putStringArrayListExtra("deviceIds", mDeviceIds)
            startActivity(intent)
        }
    }

    /**
     * Although declared after onCreate, this list is initialized at construction, so it already
     * exists when onCreate fills it. The adapter and the dialog also read it.
     */
    internal val mDeviceIds = ArrayList<String>()
}

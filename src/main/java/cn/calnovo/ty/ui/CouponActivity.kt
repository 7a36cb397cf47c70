/*
 * Shows coupons in two tabs backed by a two-page pager whose pages are fragments. onCreate reads
 * vipMoney and cid from the launching intent before it builds the tabs and the pager, because the
 * first page's fragment is created from those fields. The adapter queues every attach, add and
 * detach in one shared transaction and commits it in finishUpdate. It also tracks the primary
 * fragment, so only the page currently shown has its menu and user-visible hint turned on.
 */
package cn.calnovo.ty.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.view.ViewGroup
import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.fragment.UseCouponFragment
import com.qmuiteam.qmui.widget.QMUIPagerAdapter
import com.qmuiteam.qmui.widget.QMUITabSegment
import kotlinx.android.synthetic.main.activity_coupon.*

class CouponActivity : BaseActivity() {
    private var vipMoney = ""
    private var cid = "0"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        setAppTitle("我的优惠券")

        // Missing extras fall back to an empty vipMoney and a cid of "0", which are the same
        // values the fields start with.
        intent?.let {
            vipMoney = it.getStringExtra("vipMoney") ?: ""
            cid = it.getStringExtra("cid") ?: "0"
        }

        initTabs()
        initPagers()
    }

    private fun initTabs() {

        // Unselected tabs use a fixed colour, and the selected tab uses the theme's accent colour.
        val normalColor = Color.parseColor("#FF4A4A4A")
        val selectColor = resources.getColor(R.color.colorAccent)

        tabs.setDefaultNormalColor(normalColor)
        tabs.setDefaultSelectedColor(selectColor)
        tabs.setHasIndicator(true)
        tabs.setIndicatorPosition(false)
        tabs.setIndicatorWidthAdjustContent(true)

        // These labels match getPageTitle for positions 0 and 1.
        tabs.addTab(QMUITabSegment.Tab("可使用"))
        tabs.addTab(QMUITabSegment.Tab("不可使用"))
    }

    private fun initPagers() {
        // Pages are fragments, attached/detached through one pending transaction committed in finishUpdate
        val pageAdapter = object : QMUIPagerAdapter() {

            private var mCurrentPrimaryItem: Fragment? = null

            private var mCurrentTransaction: FragmentTransaction? = null

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // Each page object is the fragment itself, so a view belongs to it only when it is
                // that same fragment's root view.
                return view === (obj as Fragment).view
            }

            override fun getCount(): Int {
                // Any position other than 0 or 1 falls into the else branches, which mirror
                // position 1.
                return 2
            }

            override fun getPageTitle(position: Int): CharSequence {
                return when (position) {
                    0 -> "可使用"
                    1 -> "不可使用"
                    else -> "不可使用"
                }
            }

            override fun hydrate(container: ViewGroup, position: Int): Any {
                // A page that the fragment manager restored under its tag stays the page.
                supportFragmentManager.findFragmentByTag(makeFragmentName(container.id, position.toLong()))?.let { return it }
                return when (position) {
                    // Only the first page receives vipMoney and cid. The second page is built from
                    // "1" alone.
                    0 -> UseCouponFragment.newInstance("0", vipMoney, cid)
                    1 -> UseCouponFragment.newInstance("1")
                    else -> UseCouponFragment.newInstance("1")
                }
            }

            @SuppressLint("CommitTransaction")
            override fun populate(container: ViewGroup, item: Any, position: Int) {
                // Tags combine the container id and position. For example, a container id of 100
                // at position 1 gives "UseCouponFragment:100:1".
                val name = makeFragmentName(container.id, position.toLong())
                // The transaction is opened lazily, so all populate and destroy calls within one
                // update are batched into it until finishUpdate runs.
                if (mCurrentTransaction == null) {
                    mCurrentTransaction = supportFragmentManager.beginTransaction()
                }
                var fragment: Fragment? = supportFragmentManager.findFragmentByTag(name)
                // If the manager already holds a fragment under this tag, for example one detached
                // by destroy, that fragment is reattached and the passed item is ignored.
                if (fragment != null) {
                    mCurrentTransaction!!.attach(fragment)
                } else {
                    fragment = item as Fragment
                    mCurrentTransaction!!.add(container.id, fragment, name)
                }
                // Newly placed pages start with their menu and visibility hint off. setPrimaryItem
                // later turns them on for the page being shown.
                if (fragment !== mCurrentPrimaryItem) {
                    fragment.setMenuVisibility(false)
                    fragment.setUserVisibleHint(false)
                }
            }

            @SuppressLint("CommitTransaction")
            override fun destroy(container: ViewGroup, position: Int, obj: Any) {
                if (mCurrentTransaction == null) {
                    mCurrentTransaction = supportFragmentManager.beginTransaction()
                }
                // Detaching rather than removing keeps the fragment in the manager under its tag,
                // so hydrate and populate can find and reuse it later.
                mCurrentTransaction!!.detach(obj as Fragment)
            }

            override fun startUpdate(container: ViewGroup) {
                // Both the tags and add() depend on container.id, so a pager without an id cannot
                // host the pages.
                if (container.id == View.NO_ID) {
                    throw IllegalStateException("ViewPager with adapter " + this
                            + " requires a view id")
                }
            }

            override fun finishUpdate(container: ViewGroup) {
                if (mCurrentTransaction != null) {
                    // The commit runs synchronously, so fragments are attached before the pager
                    // continues. Clearing the field lets the next update start a fresh
                    // transaction.
                    mCurrentTransaction!!.commitNowAllowingStateLoss()
                    mCurrentTransaction = null
                }
            }

            override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
                val fragment = obj as Fragment
                // Setting the same fragment as primary again changes nothing. A different fragment
                // is turned on, and the previous one is turned off.
                if (fragment !== mCurrentPrimaryItem) {
                    if (mCurrentPrimaryItem != null) {
                        mCurrentPrimaryItem!!.setMenuVisibility(false)
                        mCurrentPrimaryItem!!.setUserVisibleHint(false)
                    }
                    fragment.setMenuVisibility(true)
                    fragment.setUserVisibleHint(true)
                    mCurrentPrimaryItem = fragment
                }
            }

            private fun makeFragmentName(viewId: Int, id: Long): String {
                return "UseCouponFragment:$viewId:$id"
            }
        }
        pager.adapter = pageAdapter
        // Links the tab segment to the pager, so tab selection and swiping stay in step.
        tabs.setupWithViewPager(pager)
    }

}

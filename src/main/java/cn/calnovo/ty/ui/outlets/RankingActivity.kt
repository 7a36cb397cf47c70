/*
 * Builds a four-tab ranking screen: a QMUITabSegment with fixed titles, linked to a QMUIViewPager
 * whose adapter supplies RankingFragment pages. The adapter manages fragment transactions itself.
 * startUpdate requires the container to have an id, populate adds or re-attaches fragments in one
 * pending transaction, and finishUpdate commits it at once. setPrimaryItem gives the menu and
 * user-visible hint to the current page only. Fragments are tagged by container id and position,
 * so hydrate and populate reuse a fragment that is already registered instead of making a second
 * one. The adapter fields mCurrentTransaction and mCurrentPrimaryItem carry state between these
 * callbacks.
 */
package cn.calnovo.ty.ui.outlets

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.view.ViewGroup

import cn.calnovo.ty.R
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.support.BaseFragment
import cn.calnovo.ty.ui.fragment.RankingFragment

import com.qmuiteam.qmui.util.QMUIResHelper
import com.qmuiteam.qmui.widget.QMUIPagerAdapter
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.qmuiteam.qmui.widget.QMUIViewPager

class RankingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)
        setAppTitle("排行榜")
        initTab()
    }

    private fun initTab() {
        // Unselected tabs take their color from the theme attribute, and the selected tab takes
        // colorAccent.
        val defaultNormalColor = QMUIResHelper.getAttrColor(this, R.attr.qmui_config_color_black)
        val defaultSelectedColor = resources.getColor(R.color.colorAccent)

        findViewById<QMUITabSegment>(R.id.tabSegment).setDefaultNormalColor(defaultNormalColor)
        findViewById<QMUITabSegment>(R.id.tabSegment).setDefaultSelectedColor(defaultSelectedColor)

        findViewById<QMUITabSegment>(R.id.tabSegment).setHasIndicator(true)
        findViewById<QMUITabSegment>(R.id.tabSegment).setIndicatorPosition(false)

        //添加tab
        findViewById<QMUITabSegment>(R.id.tabSegment).addTab(QMUITabSegment.Tab("当天里程"))
        // The tabs are added in the same order as the titles in getPageTitle and the pages 0 to 3
        // built in hydrate.
        findViewById<QMUITabSegment>(R.id.tabSegment).addTab(QMUITabSegment.Tab("当月里程"))
        findViewById<QMUITabSegment>(R.id.tabSegment).addTab(QMUITabSegment.Tab("月骑行时间"))
        findViewById<QMUITabSegment>(R.id.tabSegment).addTab(QMUITabSegment.Tab("月出勤"))

        //创建适配器
        val adapter = object : QMUIPagerAdapter() {

            // Holds the page that currently has the menu and user-visible hint; populate and
            // setPrimaryItem compare against it.
            private var mCurrentPrimaryItem: BaseFragment? = null

            // Created lazily by the first populate of an update pass, shared by all populate calls
            // in it, and committed and cleared in finishUpdate.
            private var mCurrentTransaction: FragmentTransaction? = null

            public override fun isViewFromObject(view: View, any: Any): Boolean {
                // Page objects are fragments, so a page view matches its object when it is that
                // fragment's root view.
                return view === (any as BaseFragment).view
            }

            override fun getPageTitle(position: Int): CharSequence {
                // A position outside 0 to 3 falls back to the first title, though getCount only
                // ever reports 4 pages.
                when (position) {
                    0 -> return "当天里程"
                    1 -> return "当月里程"
                    2 -> return "月骑行时间"
                    3 -> return "月出勤"
                    else -> return "当天里程"
                }
            }

            override fun hydrate(container: ViewGroup, position: Int): Any {
                // A page that the fragment manager restored under its tag stays the page.
                supportFragmentManager.findFragmentByTag(makeFragmentName(container.id, position.toLong()))?.let { return it }
                // The argument differs from the page index on the middle pages: position 0 gives
                // newInstance(0), 1 gives newInstance(2), 2 gives newInstance(1), and 3 gives
                // newInstance(3).
                when (position) {
                    0 -> return RankingFragment.newInstance(position)
                    1 -> return RankingFragment.newInstance(position + 1)
                    2 -> return RankingFragment.newInstance(position - 1)
                    3 -> return RankingFragment.newInstance(position)
                    else -> return RankingFragment.newInstance(position)
                }
            }

            @SuppressLint("CommitTransaction")
            override fun populate(container: ViewGroup, item: Any, position: Int) {
                // The tag is built from the container id and the position. If a fragment with that
                // tag already exists, it is attached again; hydrate has answered that same
                // fragment.
                val name = makeFragmentName(container.getId(), position.toLong())
                if (mCurrentTransaction == null) {
                    mCurrentTransaction = supportFragmentManager.beginTransaction()
                }
                // 已存在的 fragment 重新 attach，否则添加新的 fragment
                var fragment = supportFragmentManager.findFragmentByTag(name)
                if (fragment != null) {
                    mCurrentTransaction!!.attach(fragment)
                } else {
                    // No fragment is registered under this tag, so the object from hydrate is
                    // added into the container under it.
                    fragment = item as BaseFragment
                    mCurrentTransaction!!.add(container.getId(), fragment, name)
                }
                // A page that is not the primary one starts with its menu and hint off, until
                // setPrimaryItem picks it.
                if (fragment !== mCurrentPrimaryItem) {
                    fragment.setMenuVisibility(false)
                    fragment.setUserVisibleHint(false)
                }
            }

            override fun startUpdate(container: ViewGroup) {
                // The container id goes into every fragment tag and into the add call, so a pager
                // without an id is rejected here.
                if (container.getId() == View.NO_ID) {
                    throw IllegalStateException("ViewPager with adapter " + this + " requires a view id")
                }
            }

            @SuppressLint("CommitTransaction")
            override fun destroy(container: ViewGroup, position: Int, `object`: Any) {
            }

            override fun finishUpdate(container: ViewGroup) {
                if (mCurrentTransaction != null) {
                    // The pending work runs at once and is allowed after state is saved; clearing
                    // the field makes the next pass begin a new transaction.
                    mCurrentTransaction!!.commitNowAllowingStateLoss()
                    mCurrentTransaction = null
                }
            }

            public override fun setPrimaryItem(container: ViewGroup, position: Int, any: Any) {
                val fragment = any as BaseFragment
                // Nothing changes when the same page is set again; otherwise the previous page
                // loses its menu and hint and the new one gains them.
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

            public override fun getCount(): Int {
                return 4
            }

            private fun makeFragmentName(viewId: Int, index: Long): String {
                // For example, container id 7 and position 2 give the tag
                // "QDFitSystemWindowViewPagerFragment:7:2".
                return "QDFitSystemWindowViewPagerFragment:" + viewId + ":" + index
            }
        }

        // The adapter is set before setupWithViewPager, so the tab segment is linked to a pager
        // that already has its pages.
        findViewById<QMUIViewPager>(R.id.viewPager).adapter = adapter

        //将VP及TabSegment通过setupWithViewPager关联起来
        findViewById<QMUITabSegment>(R.id.tabSegment).setupWithViewPager(findViewById<QMUIViewPager>(R.id.viewPager))
    }

}

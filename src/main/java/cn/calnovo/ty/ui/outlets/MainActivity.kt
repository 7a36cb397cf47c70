/*
 * Shows devices on a map around the camera centre, with status filters, search, shaded areas and a
 * side drawer menu. onCreate wires up the map, the buttons, the drawer and the marker bitmaps, and
 * onMapLoaded then asks for location permission and pins a marker to the screen centre. When the
 * camera settles more than 8000 m from the last recorded centre, updateMarker fetches the nearby
 * devices into mDatas, and drawMarker turns them into markers according to the filter flags. Each
 * marker carries a "type,did" string, which onMarkerClick reads to swap in a rendered selection
 * bitmap and later restore the plain icon. isJump lets a search move the camera without starting a
 * nearby reload.
 */
package cn.calnovo.ty.ui.outlets

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.TextView
import cn.calnovo.ty.AppManager
import cn.calnovo.ty.R
import cn.calnovo.ty.adapter.DrawerAdapter
import cn.calnovo.ty.adapter.DrawerMenu
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.CouponActivity
import cn.calnovo.ty.ui.MessageActivity
import cn.calnovo.ty.ui.SettingActivity
import cn.calnovo.ty.ui.express.FeedbackActivity
import cn.calnovo.ty.util.BitmapUtil
import cn.calnovo.ty.util.ConfigUtil
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.ToastUtil
import cn.calnovo.ty.util.UiHelper
import cn.calnovo.ty.util.UserUtil
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.animation.TranslateAnimation
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.tbruyelle.rxpermissions.RxPermissions
import com.tencent.bugly.beta.Beta
import kotlinx.android.synthetic.main.activity_outlets_main.*
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask
import overlay.WalkRouteOverlay

/**
 * Implements five AMap listener interfaces, and initMap registers this activity for all of them,
 * so location, marker, map-click, camera and load callbacks all arrive here.
 */
class MainActivity : BaseActivity(), AMap.OnMyLocationChangeListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener, AMap.OnMapLoadedListener {
    /**
     * Assigned in initMap, which onCreate runs before any other setup.
     */
    private lateinit var mAMap: AMap
    /**
     * The marker now showing the selection bitmap; its object prefix tells onMarkerClick which
     * plain icon to put back when another marker is chosen.
     */
    private var selectMarker: Marker? = null
    /**
     * Device markers now on the map; onMarkerClick ignores any marker outside this list, such as
     * park markers or the centre pin.
     */
    private val mMarkers = ArrayList<Marker>()
    /**
     * Kept apart from mMarkers so that toggling areas off removes only these.
     */
    private val mParkMarkers = ArrayList<Marker>()
    /**
     * The last fetched device list, or the single search result; drawMarker redraws from it when a
     * filter changes, with no new request.
     */
    private var mDatas: MutableList<Map<String, Any>> = ArrayList()
    /**
     * Filled and emptied together with mParkMarkers, one polygon per area entry.
     */
    private val mPolygons = ArrayList<Polygon>()

    /**
     * Built once by initBitmap and shared by every device marker.
     */
    private lateinit var onlineBitmap: BitmapDescriptor
    private lateinit var usingBitmap: BitmapDescriptor
    private lateinit var disabledBitmap: BitmapDescriptor
    private lateinit var offlineBitmap: BitmapDescriptor
    private lateinit var mParkBitmapDescriptor: BitmapDescriptor
    /**
     * One-shot flag set by initLocate, so only the first location fix after it moves the camera.
     */
    private var isLocate: Boolean = false

    /**
     * Filter flags tied to the checkboxes; all start true, so every category shows until a box is
     * cleared.
     */
    private var isOnline = true
    private var isUsing = true
    private var isDisabled = true
    private var isOffline = true
    private var isPark = true

    private var screenMarker: Marker? = null// 屏幕中心marker
    private var screenLatLng: LatLng? = null// 屏幕中心坐标
    /**
     * When false, the next onCameraChangeFinish only records the new centre and skips the reload;
     * search clears it before moving the camera.
     */
    private var isJump = true
    private var mLocation: Location? = null
    /**
     * True for two seconds after the first back press.
     */
    private var isExit: Boolean? = false
    private var mWalkRouteOverlay: WalkRouteOverlay? = null

    private lateinit var mDrawerAdapter: DrawerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_outlets_main)
        // The MapView must get each lifecycle call from its activity; the four overrides below
        // forward the rest the same way.
        mapView.onCreate(savedInstanceState)
        ToastUtil.init(this)

        initMap()
        initEvent()
        initNavigationView()
        initBitmap()

        // Asks Bugly's upgrade module to check for a newer version.
        Beta.checkUpgrade(false, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    private fun initEvent() {
        ivUserInfo.setOnClickListener { drawerLayout.openDrawer(navigationView) }
        ivMessage.setOnClickListener { startActivity(Intent(this@MainActivity, MessageActivity::class.java)) }
        ivRanking.setOnClickListener { startActivity(Intent(this@MainActivity, RankingActivity::class.java)) }
        ivMapAdd.setOnClickListener { mAMap.animateCamera(CameraUpdateFactory.zoomIn()) }
        ivMapLess.setOnClickListener { mAMap.animateCamera(CameraUpdateFactory.zoomOut()) }
        ivLocation.setOnClickListener { clickLocation() }
        // Clears the search and reloads around the recorded centre; before onMapLoaded sets
        // screenLatLng, both coordinates are null.
        ivRefresh.setOnClickListener {
            ObjectAnimator.ofFloat(ivRefresh, "rotation", 0f, 360f).start()
            etSearch.text.clear()
            etSearch.clearFocus()
            updateMarker(screenLatLng?.longitude, screenLatLng?.latitude)
        }
        ivFilter.setOnClickListener { layoutFilter.visibility = View.VISIBLE }
        ivFilterPre.setOnClickListener { layoutFilter.visibility = View.GONE }
        ivPark.setOnClickListener {
            isPark = !isPark
            updatePark(screenLatLng?.longitude, screenLatLng?.latitude)
        }
        // Only the key-down half of Enter starts a search; returning false lets the key pass on to
        // the EditText.
        etSearch.setOnKeyListener { _, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) search();false }
        etSearch.setOnTouchListener { _, event ->
            val rightDrawable = etSearch.compoundDrawables[2] ?: return@setOnTouchListener false
            if (event?.action == MotionEvent.ACTION_UP) {
                //触摸位置落在输入框右侧图标范围内时执行搜索，否则恢复输入框的焦点
                if (event.x > etSearch.width - etSearch.paddingRight - rightDrawable.intrinsicWidth) {
                    // Making the field unfocusable stops a tap on the icon from bringing up the
                    // keyboard; the else branch restores focus for typing.
                    etSearch.isFocusableInTouchMode = false
                    etSearch.isFocusable = false
                    search()
                } else {
                    etSearch.isFocusableInTouchMode = true
                    etSearch.isFocusable = true
                }
            }
            false
        }
        // Each checkbox copies its state into a flag and redraws from the cached mDatas.
        cbOnline.setOnClickListener {
            isOnline = cbOnline.isChecked
            drawMarker()
        }
        cbUsing.setOnClickListener {
            isUsing = cbUsing.isChecked
            drawMarker()
        }
        cbDisabled.setOnClickListener {
            isDisabled = cbDisabled.isChecked
            drawMarker()
        }
        cbOffline.setOnClickListener { }
        ivGuide.setOnClickListener { UiHelper.openWeb(this@MainActivity, ConfigUtil.getMuserManual()) }
    }

    private fun initMap() {
        mAMap = mapView.map
        // The map's own zoom buttons are hidden because ivMapAdd and ivMapLess give zoom in and
        // out.
        mAMap.uiSettings.isZoomControlsEnabled = false//地图自带缩放控件
        mAMap.setOnMyLocationChangeListener(this)//定位回调监听
        mAMap.setOnMarkerClickListener(this)
        mAMap.setOnMapClickListener(this)
        mAMap.setOnCameraChangeListener(this)//移动地图监听
        mAMap.setOnMapLoadedListener(this)
        // With rotation and tilt off, the camera stays north-up and flat.
        mAMap.uiSettings.isRotateGesturesEnabled = false
        mAMap.uiSettings.isTiltGesturesEnabled = false
    }

    private fun initBitmap() {
        // Each resource is decoded once here, so markers do not decode it again.
        onlineBitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_online_car))
        usingBitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_using_car))
        disabledBitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_disabled_car))
        offlineBitmap = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_offline_car))
        mParkBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_park_marker))
    }

    private fun initNavigationView() {
        mDrawerAdapter = DrawerAdapter()

        val listData = ArrayList<DrawerMenu>()
        // The when in onItemClick maps positions 0 to 5 to these entries in this order, so the
        // list and the when must change together.
        listData.add(DrawerMenu(R.mipmap.icon_menu_car, "车辆管理"))
        listData.add(DrawerMenu(R.mipmap.icon_menu_express, "快递员管理"))
        listData.add(DrawerMenu(R.mipmap.icon_menu_coupon, "优惠券"))
        listData.add(DrawerMenu(R.mipmap.icon_menu_feedback, "异常反馈"))
        listData.add(DrawerMenu(R.mipmap.icon_menu_message, "我的消息", true))
        listData.add(DrawerMenu(R.mipmap.icon_menu_setting, "设置"))

        navigationView.adapter = mDrawerAdapter
        navigationView.layoutManager = LinearLayoutManager(this)

        val header = LayoutInflater.from(this).inflate(R.layout.layout_outlets_header, navigationView, false)
        // Header text comes from the stored user map through DataUtil.getString.
        header.findViewById<TextView>(R.id.tvAccount).text = "账号：" + DataUtil.getString(UserUtil.getUserMap()["tel"])
        header.findViewById<TextView>(R.id.tvOutlets).text = DataUtil.getString(UserUtil.getUserMap()["uname"])
        mDrawerAdapter.headerView = header

        mDrawerAdapter.addDatas(listData)

        mDrawerAdapter.setOnItemClickListener(object : DrawerAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                when (position) {
                    0 -> startActivity(Intent(this@MainActivity, CarManageActivity::class.java))
                    1 -> startActivity(Intent(this@MainActivity, ExpressManageActivity::class.java))
                    2 -> startActivity(Intent(this@MainActivity, CouponActivity::class.java))
                    3 -> startActivity(Intent(this@MainActivity, FeedbackActivity::class.java))
                    4 -> {
                        // Calls setShowTip with "0" before opening the message screen.
                        mDrawerAdapter.setShowTip("0")
                        startActivity(Intent(this@MainActivity, MessageActivity::class.java))
                    }
                    5 -> startActivity(Intent(this@MainActivity, SettingActivity::class.java))
                }
            }
        })
        // Locked closed so swipes on the map never pull the drawer open; only ivUserInfo opens it,
        // the lock lifts while it is open so it can be swiped shut, and it locks again on close.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            override fun onDrawerClosed(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        })
    }

    private fun search() {
        etSearch.clearFocus()
        if (!TextUtils.isEmpty(etSearch.text.toString())) {
            // Spaces are stripped from the entered id before the request.
            ApiService.searchBike(etSearch.text.toString().replace(" ", ""), object : ApiService.Companion.PostHttpCallback() {
                override fun onSuccess(data: Any?) {
                    val bike = data as Map<String, Any>
                    // All filters are switched back on so the found device is not hidden by a
                    // cleared checkbox.
                    isOnline = true
                    isUsing = true
                    isDisabled = true
                    isOffline = true
                    cbOnline.isChecked = true
                    cbUsing.isChecked = true
                    cbDisabled.isChecked = true
                    cbOffline.isChecked = true
                    if (bike.isEmpty()) {
                        layoutInfo.visibility = View.GONE
                        ToastUtil.showShort("没有搜到车辆信息")
                        return
                    }
                    // Nearby markers are dropped so the found device is the only one shown.
                    for (marker in mMarkers) marker.remove()
                    mMarkers.clear()
                    // Cleared before moving the camera, so the move that follows records the
                    // centre without replacing the single result with a nearby list.
                    isJump = false
                    mAMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(DataUtil.getDouble(bike["lat"]), DataUtil.getDouble(bike["lon"]))))
                    mDatas.clear()
                    mDatas.add(bike)
                    // Draws the device and selects it at once; if markerMap draws nothing (state
                    // neither "0" nor "1", and money not below zero), onMarkerClick gets null,
                    // hides the panels and returns.
                    onMarkerClick(markerMap(bike))
                }
            })
        } else {
            ToastUtil.showShort("请输入需要搜索的设备ID")
            QMUIKeyboardHelper.hideKeyboard(etSearch)
        }
    }

    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) {// 如果主菜单打开，关闭菜单
            drawerLayout.closeDrawer(navigationView)
        } else {
            exitBy2Click()// 调用双击退出函数
        }
    }

    /**
     * 双击退出程序
     */
    private fun exitBy2Click() {
        // The first press sets the flag and a Timer thread clears it after 2000 ms; a second press
        // inside that window finishes every activity through AppManager.
        if (isExit == false) {
            isExit = true
            ToastUtil.showShort("再按一次退出程序")
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    isExit = false
                }
            }, 2000)
        } else {
            AppManager.getAppManager().finishAllActivity()
        }
    }

    private fun checkPermissions() {
        // RxPermissions emits one result that is true only when both permissions are granted; if
        // either is refused, location never starts.
        RxPermissions(this).request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { granted ->
            if (granted) initLocate()
        }
    }

    internal fun initLocate() {
        val myLocationStyle = MyLocationStyle()
        // Shows a rotating location dot without the camera following it; the one-time centring is
        // done through isLocate instead.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
        myLocationStyle.interval(2000)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_my_location))
        // Alpha 128 of 255 makes the accuracy circle about half transparent.
        myLocationStyle.radiusFillColor(Color.argb(128, 227, 233, 241))
        myLocationStyle.strokeColor(Color.argb(128, 227, 233, 241))
        mAMap.myLocationStyle = myLocationStyle
        mAMap.isMyLocationEnabled = true

        // The zoom to 12.5 is delayed by 1000 ms.
        Handler().postDelayed({ mAMap.animateCamera(CameraUpdateFactory.zoomTo(12.5f)) }, 1000)
        isLocate = true
    }

    private fun clickLocation() {
        // Does nothing until the first fix has been stored; changeLatLng keeps the current zoom.
        val location = mLocation ?: return
        mAMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(location.latitude, location.longitude)))
    }

    /**
     * 屏幕中心添加marker
     */
    private fun addMarkerInScreenCenter() {
        val latLng = mAMap.cameraPosition?.target
        // Records the first centre, the baseline for the 8000 m check in onCameraChangeFinish.
        screenLatLng = latLng
        val screenPosition = mAMap.projection?.toScreenLocation(latLng)
        screenMarker = mAMap.addMarker(MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.purple_pin)))
        screenMarker?.setToTop()
        // Fixing the marker by screen pixels keeps it at the screen centre while the map pans
        // under it.
        if (screenPosition != null) screenMarker?.setPositionByPixels(screenPosition.x, screenPosition.y)
        screenMarker?.isDraggable = false
    }

    private fun startJumpAnimation() {
        if (screenMarker != null) {
            //根据屏幕距离计算需要移动的目标点
            val latLng = screenMarker?.position
            val point = mAMap.projection?.toScreenLocation(latLng)
            // Screen y grows downward, so subtracting 85 dp puts the target above the pin.
            if (point != null) point.y -= QMUIDisplayHelper.dp2px(this, 85)
            val target = mAMap.projection?.fromScreenLocation(point)
            //使用TranslateAnimation,填写一个需要移动的目标点
            val animation = TranslateAnimation(target)
            // 前半段上移、后半段回落，形成跳动效果
            animation.setInterpolator(Interpolator { input -> if (input <= 0.5f) input * 2 else (1 - input) * 2 })
            //整个移动所需要的时间
            animation.setDuration(600)
            //设置动画
            screenMarker?.setAnimation(animation)
            //开始动画
            screenMarker?.startAnimation()

        } else {
            Log.e("ama", "screenMarker is null")
        }
    }

    /**
     *  更新显示范围内单车的marker
     */
    internal fun updateMarker(lng: Double?, lat: Double?) {
        // Old device markers go at once, so the map is empty of devices until the response
        // arrives.
        mWalkRouteOverlay?.removeFromMap()
        layoutInfo.visibility = View.GONE
        startJumpAnimation()
        for (marker in mMarkers) marker.remove()
        this.mMarkers.clear()
        // Latitude goes first, then longitude, both sent as strings.
        ApiService.arroundBike(lat.toString(), lng.toString(), "0", object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(data: Any?) {
                mDatas.clear()
                val total = (data as Map<*, *>)["total"] as Map<*, *>
                // Each label shows a count from the "total" map; a "nouse" of 12 shows as "未使用
                // 12".
                cbOnline.text = "未使用 " + total["nouse"]
                cbUsing.text = "使用中 " + total["using"]
                cbDisabled.text = "欠费 " + total["overdue"]
                cbOffline.text = "总数 " + total["count"]
                // The response list replaces mDatas outright, so filter changes redraw exactly
                // this result.
                mDatas = data["list"] as MutableList<Map<String, Any>>
                drawMarker()
            }
        })
        // The area request runs beside the device request, around the same point.
        updatePark(lng, lat)
    }

    /**
     * 车位创建marker
     */
    private fun updatePark(lng: Double?, lat: Double?) {
        // Turning areas off clears them locally and skips the request.
        if (!isPark) {
            ivPark.setImageResource(R.mipmap.icon_park)
            for (polygon in mPolygons) polygon.remove()
            mPolygons.clear()
            for (marker in mParkMarkers) marker.remove()
            mParkMarkers.clear()
            return
        }
        ivPark.setImageResource(R.mipmap.icon_park_pre)
        ApiService.forbidArea(lat.toString(), lng.toString(), object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(data: Any?) {
                // Old areas are removed only when new ones arrive, so the previous set stays
                // visible while the request runs.
                for (polygon in mPolygons) polygon.remove()
                mPolygons.clear()
                for (marker in mParkMarkers) marker.remove()
                mParkMarkers.clear()
                for (map in data as List<Map<String, Any>>) {
                    val polygonList = ArrayList<LatLng>()
                    // Each area point arrives as a longitude-latitude pair, so index 1 is the
                    // latitude: [120.1, 30.2] gives LatLng(30.2, 120.1).
                    for (point in map["area"] as List<List<BigDecimal>>) polygonList.add(LatLng(point[1].toDouble(), point[0].toDouble()))
                    // 添加画多边形
                    mPolygons.add(mAMap.addPolygon(PolygonOptions().addAll(polygonList).strokeWidth(1f)
                            .strokeColor(Color.parseColor("#FF3e3e3e")).fillColor(Color.argb(76, 62, 62, 62))))
                    // 添加画Marker
                    val markerOptions = MarkerOptions()
                    markerOptions.position(LatLng(DataUtil.getDouble(map["lat"]), DataUtil.getDouble(map["lng"])))
                    markerOptions.draggable(false)
                    markerOptions.icon(mParkBitmapDescriptor)
                    markerOptions.isFlat = false
                    mParkMarkers.add(mAMap.addMarker(markerOptions))
                }
            }
        })
    }

    /**
     * 按筛选条件重新绘制已获取单车的marker
     */
    private fun drawMarker() {
        // Redraws only from the cached mDatas and never sends a request.
        mWalkRouteOverlay?.removeFromMap()
        for (marker in mMarkers) marker.remove()
        mMarkers.clear()
        for (map in mDatas) markerMap(map)
    }

    /**
     * Negative money draws a disabled marker while isDisabled is set; otherwise, and for money at
     * or above zero, state "1" draws a using marker if isUsing and state "0" an online one if
     * isOnline. Money -3.5, state "1", isDisabled false and isUsing true gives a marker tagged
     * "using,<did>". When no branch applies, it returns null and nothing is added to mMarkers.
     */
    private fun markerMap(map: Map<String, Any>): Marker? {
        val money = DataUtil.getDouble(map["money"], 2)
        var marker: Marker? = null
        val options = MarkerOptions()
        options.position(LatLng(DataUtil.getDouble(map["lat"]), DataUtil.getDouble(map["lon"])))
        options.draggable(false)
        options.isFlat = false
        if (money < 0) {
            if (isDisabled) {
                options.icon(disabledBitmap)
                marker = mAMap.addMarker(options)
                marker?.`object` = "disabled," + map["did"]
            } else {
                if (map["state"].toString() == "1" && isUsing) {
                    options.icon(usingBitmap)
                    marker = mAMap.addMarker(options)
                    marker?.`object` = "using," + map["did"]
                } else if (map["state"].toString() == "0" && isOnline) {
                    options.icon(onlineBitmap)
                    marker = mAMap.addMarker(options)
                    marker?.`object` = "online," + map["did"]
                }
            }
        } else {
            if (map["state"].toString() == "1") {
                if (isUsing) {
                    options.icon(usingBitmap)
                    marker = mAMap.addMarker(options)
                    marker?.`object` = "using," + map["did"]
                }
            } else if (map["state"].toString() == "0" && isOnline) {
                options.icon(onlineBitmap)
                marker = mAMap.addMarker(options)
                marker?.`object` = "online," + map["did"]
            }
        }
        marker?.let { mMarkers.add(it) }
        return marker
    }

    private fun selectMarker(type: String, deviceId: String): Bitmap {
        // Builds the selection icon from a layout each time, rendered to a bitmap through
        // BitmapUtil; an unmatched type keeps the layout's own image.
        val view = View.inflate(this, R.layout.item_marker_select, null)
        val ivSelect: ImageView = view.findViewById(R.id.ivSelect)
        when (type) {
            "offline" -> ivSelect.setImageResource(R.mipmap.icon_offline_select)
            "disabled" -> ivSelect.setImageResource(R.mipmap.icon_disabled_select)
            "using" -> ivSelect.setImageResource(R.mipmap.icon_using_select)
            "online" -> ivSelect.setImageResource(R.mipmap.icon_online_select)
        }
        (view.findViewById<View>(R.id.tvDeviceId) as TextView).text = deviceId
        return BitmapUtil.convertViewToBitmap(view)
    }

    override fun onMyLocationChange(location: Location?) {
        // Every fix is stored for clickLocation, but only the first after initLocate moves the
        // camera.
        this.mLocation = location
        if (isLocate) {
            isLocate = false
            clickLocation()
        }
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Returns true on every path, which tells AMap the click is handled.
        mWalkRouteOverlay?.removeFromMap()
        QMUIKeyboardHelper.hideKeyboard(etSearch)
        layoutFilter.visibility = View.GONE
        layoutInfo.visibility = View.GONE
        // Clicks on park markers or the centre pin stop here, after the panels are closed.
        if (mMarkers.indexOf(marker) == -1) return true
        // Puts the plain icon back on the earlier selection, chosen by the prefix of its object
        // string.
        if (selectMarker != null) when (selectMarker?.`object`.toString().split(",")[0]) {
            "disabled" -> selectMarker?.setIcon(disabledBitmap)
            "using" -> selectMarker?.setIcon(usingBitmap)
            "online" -> selectMarker?.setIcon(onlineBitmap)
            "offline" -> selectMarker?.setIcon(offlineBitmap)
        }
        // "using,123" splits into the type "using" and the id "123".
        val information = marker?.`object`.toString().split(",")
        marker?.setIcon(BitmapDescriptorFactory.fromBitmap(selectMarker(information[0], information[1])))
        selectMarker = marker
        // The info panel opens only once the bikeInfo request succeeds.
        ApiService.bikeInfo(information[1], object : ApiService.Companion.PostHttpCallback(false) {
            override fun onSuccess(data: Any?) {
                layoutInfo.visibility = View.VISIBLE
            }
        })
        return true
    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        if (isJump) {
            // Reloads only when the new centre is more than 8000 m from the recorded one: a 5 km
            // pan does nothing and a 9 km pan reloads. Small pans add up, because screenLatLng
            // changes only on a reload.
            if (AMapUtils.calculateLineDistance(screenLatLng, cameraPosition?.target) > 8000) {
                screenLatLng = cameraPosition?.target
                if (cameraPosition?.target != null) updateMarker(cameraPosition.target.longitude, cameraPosition.target.latitude)
            }
        } else {
            // Uses up the single skip set by search, so later camera moves reload as usual.
            isJump = true
            screenLatLng = cameraPosition?.target
        }
    }

    override fun onMapLoaded() {
        isJump = true
        // Waits for the map to load, so the projection exists when the centre pin is placed.
        checkPermissions()
        addMarkerInScreenCenter()
    }

    /**
     * Left empty; these two callbacks exist only to meet the listener interfaces.
     */
    override fun onCameraChange(cameraPosition: CameraPosition?) {}
    override fun onMapClick(latLng: LatLng?) {}
}

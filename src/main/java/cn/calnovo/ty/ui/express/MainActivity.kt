/*
 * Runs the main map screen. An AMap view with a pin fixed at the screen centre shows nearby bikes
 * when no car is bound, or only parking overlays when one is. It also holds a locked side drawer
 * of account menus and controls for the user's own car over Bluetooth. onCreate wires everything
 * in order: receiver, marker icons, map listeners, button handlers, drawer, camera helper and an
 * RxBus subscription for CarEvent. onMapLoaded then requests permissions and drops the centre pin.
 * Large camera moves, the refresh button and unbinding all lead to updateMarker, which rebuilds
 * the bike markers and calls updatePark for the polygon layer, while the stored device id, with
 * "0" meaning no car bound, picks the branch throughout.
 */
package cn.calnovo.ty.ui.express

import android.Manifest
import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.calnovo.ty.AppManager
import cn.calnovo.ty.R
import cn.calnovo.ty.adapter.DrawerAdapter
import cn.calnovo.ty.adapter.DrawerMenu
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.common.BleScan
import cn.calnovo.ty.common.BleService
import cn.calnovo.ty.event.CarEvent
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.ui.CouponActivity
import cn.calnovo.ty.ui.MessageActivity
import cn.calnovo.ty.ui.MyRouteActivity
import cn.calnovo.ty.ui.SettingActivity
import cn.calnovo.ty.ui.WorkTableActivity
import cn.calnovo.ty.util.CameraHelper
import cn.calnovo.ty.util.ConfigUtil
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.LogUtil
import cn.calnovo.ty.util.RxBus
import cn.calnovo.ty.util.TelUtil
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.tbruyelle.rxpermissions.RxPermissions
import com.tencent.bugly.beta.Beta

import java.io.File
import java.math.BigDecimal
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_express_main.*

import rx.Subscription
import rx.functions.Action1

/**
 * Implements the AMap listener interfaces itself, so initMap registers this same object for
 * location, marker, map-click, camera and load callbacks.
 */
class MainActivity : BaseActivity(),
        AMap.OnMyLocationChangeListener,
        AMap.OnMarkerClickListener,
        AMap.OnMapClickListener,
        AMap.OnCameraChangeListener,
        AMap.OnMapLoadedListener {

    /**
     * Holds only the subscription from the latest regist call; unregist cancels it in onDestroy.
     */
    private var subscription: Subscription? = null
    /**
     * Set for 2 s after a first back press by exitBy2Click; a second press inside that window
     * closes every activity.
     */
    private var isExit: Boolean? = false
    /**
     * One-shot flag set by initLocate so that the next location fix recentres the camera;
     * onMyLocationChange clears it on first use.
     */
    private var isLocate = false
    /**
     * While true, onCameraChangeFinish reloads markers after a move over 1000 m; while false, the
     * next camera stop only records the new centre and turns it back to true.
     */
    private var isJump = true
    /**
     * Latest fix from the map's location layer; clickLocation does nothing while it is still null.
     */
    private var mLocation: Location? = null
    private lateinit var mAMap: AMap
    private lateinit var mBitmapDescriptor: BitmapDescriptor
    private lateinit var mParkBitmapDescriptor: BitmapDescriptor
    /**
     * Raw bike rows from aroundBike, kept index-aligned with mMarkers so onMarkerClick can map a
     * tapped marker back to its deviceid.
     */
    private var mDatas: MutableList<Map<String, Any>> = mutableListOf()
    private lateinit var mDrawerAdapter: DrawerAdapter
    /**
     * Map point under the centre pin, the base point for bike and park queries and the reference
     * for the 1000 m reload distance; null until addMarkerInScreenCenter runs.
     */
    internal var screenLatLng: LatLng? = null
    private var screenMarker: Marker? = null
    internal val mMarkers = ArrayList<Marker>()
    /**
     * Park markers and polygons are filled together, one of each per forbidArea row, and always
     * cleared together.
     */
    private val mParkMarkers = ArrayList<Marker>()
    private val mPolygons = ArrayList<Polygon>()
    internal lateinit var mBleScan: BleScan
    /**
     * Last code passed to getBikeInfo, queried again when a borrow request is agreed.
     */
    private var mBikeCode = ""
    /**
     * Whether the parking overlay is shown; starts on and is flipped by the park button.
     */
    private var isPark = true
    internal lateinit var mCameraHelper: CameraHelper
    internal var isFirstMoneyDialog = true
    internal var imagePath: File? = null

    /**
     * Reacts to Bluetooth adapter changes. Going off re-applies the stored car state to the icon,
     * and coming on restarts the scan through clickBleStatus. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // The adapter states are all non-zero, so a missing extra falls to the default
                    // 0, matches no branch and is ignored.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        BluetoothAdapter.STATE_OFF -> {
                            // Re-applies the last stored open/closed state, so the car icon and
                            // the stored state stay in step after the link drops.
                            setUibyState(false, UserUtil.getCarState())
                            LogUtil.e("TAG", "STATE_OFF");
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            LogUtil.e("TAG", "STATE_TURNING_OFF");
                        }
                        BluetoothAdapter.STATE_ON -> {
                            clickBleStatus()
                            LogUtil.e("TAG", "STATE_ON");
                        }
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            LogUtil.e("TAG", "TURNING_ON");
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters: the layout must exist before mapView is touched, and mapView.onCreate
     * must receive the saved state before initMap reads mapView.map. mBleScan is created before
     * the receiver is registered because its STATE_ON path uses it, and the marker icons exist
     * before any marker update.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_express_main)
        // AMap's MapView needs every lifecycle call forwarded; onResume, onPause,
        // onSaveInstanceState and onDestroy below pass on the rest.
        mapView.onCreate(savedInstanceState)
        ToastUtil.init(this)
        mBleScan = BleScan(applicationContext)
        updateUI()
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(mReceiver, intentFilter)

        // Both descriptors are built once and shared by every bike and park marker added later.
        mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_location_marker))
        mParkBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_park_marker))

        initMap()
        initEvent()
        initNavigationView()
        initCameraHelper()
        // Routes each CarEvent posted on the RxBus to CarEventSubscriber; unregist in onDestroy
        // cancels it.
        regist(CarEvent::class.java, CarEventSubscriber(this))
        Beta.checkUpgrade(false, false);
    }

    /**
     * mCameraHelper is given every activity result first in onActivityResult, before the scan
     * result is checked.
     */
    private fun initCameraHelper() {
        mCameraHelper = CameraHelper(this)
        mCameraHelper.setCrop(true)
        mCameraHelper.setCameraListen(CameraListener(this))
    }

    /**
     * Dispatches a CarEvent by its index. A null event gives a null index, which matches no
     * branch, so nothing happens.
     */
    internal fun postData(carEvent: CarEvent?) {
        when (carEvent?.getIndex()) {
            CarEvent.B1 -> {
                val flags = carEvent.getValue()
                // Reads character 0 as the first flag and character 3 as the open flag, each true
                // only when it is '1'. For example, "1001" shows the car open and "1000" shows it
                // closed. A null value makes both false, so the car shows closed.
                setUibyState(flags?.get(0) == '1', flags?.get(3) == '1')
            }
            CarEvent.CONNECTED -> {
                BleService.getState()
                // 3 is the same number onResume compares getBleState() against before deciding not
                // to rescan.
                BleScan.mbleManager!!.connectstate.set(3)
                val drawable = resources.getDrawable(R.mipmap.icon_ble_yes)
                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are set to its minimum size first.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                tvBleState.text = "蓝牙已连接"
                tvBleState.setCompoundDrawables(null, drawable, null, null)
            }
            CarEvent.DISCONNECTED -> {
                val drawable = getResources().getDrawable(R.mipmap.icon_ble_no)
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight())
                tvBleState.text = "蓝牙未连接"
                tvBleState.setCompoundDrawables(null, drawable, null, null)
            }
            CarEvent.NEED_CONN -> {
                BleService.login()
            }
            CarEvent.NEED_REG -> {
                BleService.register()
            }
            CarEvent.CAR_BORROW -> {
                // The borrow prompt is shown only while a car is bound.
                if ("0" != UserUtil.getDeviceId()) {
                    layoutBorrow.visibility = View.VISIBLE
                    tvBorrowTip.text = carEvent.getValue()
                }
            }
            CarEvent.CAR_BORROW_AGREE -> {
                ToastUtil.showShort(carEvent.getValue())
                // Re-queries the code stored by the last getBikeInfo call, now that the owner
                // agreed.
                getBikeInfo(mBikeCode)
            }
            CarEvent.CAR_BORROW_REFUSE -> {
                QMUIDialog.MessageDialogBuilder(this)
                        .setMessage("对方未同意你的借车请求")
                        .addAction("知道了", PostDataActionListener)
                        .show()
            }
            CarEvent.USER_UPDATE -> {
                updateUI()
            }
            CarEvent.CAR_UNBIND -> {
                // updateMarker branches on the device id: store the unbound car first, so the
                // rebuild fetches the nearby bikes.
                UserUtil.setDeviceId("0")
                updateUI()
                updateMarker(screenLatLng?.longitude, screenLatLng?.latitude)
            }
        }
    }

    /**
     * Persists the car's open/closed state through UserUtil and swaps the start button image to
     * match the open flag.
     */
    private fun setUibyState(alert: Boolean, open: Boolean) {
        if (open) {
            UserUtil.setCarState(true)
            ivCarStart.setImageResource(R.mipmap.icon_car_open)
        } else {
            UserUtil.setCarState(false)
            ivCarStart.setImageResource(R.mipmap.icon_car_close)
        }
    }

    private fun initEvent() {
        // One asset font is loaded once and shared by the five numeric text views;
        // Typeface.createFromAsset throws if the asset is missing, so a wrong path fails at
        // startup.
        val typeface = Typeface.createFromAsset(assets, "fonts/DINMittelschrift-Alternate.otf")
        tvMoney.typeface = typeface
        tvMileage.typeface = typeface
        tvBattery.typeface = typeface
        tvCarMileage.typeface = typeface
        tvCarTime.typeface = typeface
        ivService.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                TelUtil.telDialog400(this@MainActivity)
            }
        })
        ivMapAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAMap.animateCamera(CameraUpdateFactory.zoomIn())
            }
        })
        ivMapLess.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mAMap.animateCamera(CameraUpdateFactory.zoomOut())
            }
        })
        ivLocation.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                clickLocation()
            }
        })
        ivPark.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Flipping the flag first lets updatePark pick its branch. Turning the overlay off
                // clears it locally without a request.
                isPark = !isPark
                updatePark(screenLatLng?.longitude, screenLatLng?.latitude)
            }
        })
        ivUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The spin is only visual; the marker refresh runs whether or not the animation
                // finishes.
                val oa = ObjectAnimator.ofFloat(ivUpdate, "rotation", 0.0f, 360.0f)
                oa.start()
                updateMarker(screenLatLng?.longitude, screenLatLng?.latitude)
            }
        })
        ivUserInfo.setOnClickListener(UserInfoClickListener(this))
        tvMainScan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Request code 1 is the one onActivityResult checks to read the scanned code.
                startActivityForResult(Intent(this@MainActivity, ScanActivity::class.java), 1)
            }
        })
        ivCarStart.setOnClickListener(CarStartClickListener(this))
        tvFindSound.setOnClickListener(FindSoundClickListener)
        tvFindMap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@MainActivity, FindCarActivity::class.java))
            }
        })
        tvBleState.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                clickBleStatus()
            }
        })
        tvBorrowAgree.setOnClickListener(BorrowAgreeClickListener(this))
        tvBorrowDisagree.setOnClickListener(BorrowDisagreeClickListener(this))
        tvGuidance.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UiHelper.openWeb(this@MainActivity, ConfigUtil.getUserManual())
            }
        })
    }

    /**
     * Zoom goes through the ivMapAdd and ivMapLess buttons instead of the built-in controls, and
     * rotate and tilt gestures are off, so the map stays north-up and flat.
     */
    private fun initMap() {
        mAMap = mapView.map
        mAMap.uiSettings.isZoomControlsEnabled = false
        mAMap.uiSettings.isRotateGesturesEnabled = false
        mAMap.uiSettings.isTiltGesturesEnabled = false

        mAMap.setOnMyLocationChangeListener(this)
        mAMap.setOnMarkerClickListener(this)
        mAMap.setOnMapClickListener(this)
        mAMap.setOnCameraChangeListener(this)
        mAMap.setOnMapLoadedListener(this)
    }

    /**
     * The cases in onItemClick are numbered 0 to 7 in the same order these menus are added, so
     * adding or moving a menu means renumbering them.
     */
    private fun initNavigationView() {
        mDrawerAdapter = DrawerAdapter()
        val menus = ArrayList<DrawerMenu>()
        menus.add(DrawerMenu(R.mipmap.icon_menu_car, "车辆账户"))
        menus.add(DrawerMenu(R.mipmap.icon_menu_stroke, "我的行程"))
        menus.add(DrawerMenu(R.mipmap.icon_menu_work, "我的出勤"))
        menus.add(DrawerMenu(R.mipmap.icon_menu_coupon, "优惠券"))
        menus.add(DrawerMenu(R.mipmap.icon_menu_message, "我的消息", true))
        menus.add(DrawerMenu(R.mipmap.icon_menu_feedback, "异常反馈"))
        menus.add(DrawerMenu(R.mipmap.icon_menu_service, "联系客服"))
        menus.add(DrawerMenu(R.mipmap.icon_menu_setting, "设置"))

        navigationView.adapter = mDrawerAdapter
        navigationView.layoutManager = LinearLayoutManager(this)
        val headerView = LayoutInflater.from(this).inflate(R.layout.layout_express_header, navigationView, false)
        // The phone number is set once here at inflation; setUserInfo writes it again when user
        // data arrives.
        headerView.findViewById<TextView>(R.id.tvTel).text = DataUtil.getString(UserUtil.getUserMap()["tel"])
        mDrawerAdapter.setHeaderView(headerView)
        mDrawerAdapter.addDatas(menus)
        mDrawerAdapter.setOnItemClickListener(object : DrawerAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                when (position) {
                    0 -> {
                        // The car account opens only while a car is bound; otherwise a toast asks
                        // the user to bind one first.
                        if ("0" != UserUtil.getDeviceId()) {
                            startActivity(Intent(this@MainActivity, CarWalletActivity::class.java))
                        } else {
                            ToastUtil.showShort("请先绑定车辆")
                        }
                    }
                    1 -> {
                        val ri = Intent(this@MainActivity, MyRouteActivity::class.java)
                        ri.putExtra("uid", "")
                        startActivity(ri)
                    }
                    2 -> {
                        val oi = Intent(this@MainActivity, WorkTableActivity::class.java)
                        val userInfo = UserUtil.getUserInfo()
                        oi.putExtra("name", DataUtil.getString(userInfo["name"]))
                        oi.putExtra("uid", "")
                        startActivity(oi)
                    }
                    3 -> {
                        startActivity(Intent(this@MainActivity, CouponActivity::class.java))
                    }
                    4 -> {
                        // Resets the message tip to "0" before opening messages; setUserInfo sets
                        // it from the msgcnt field.
                        mDrawerAdapter.setShowTip("0")
                        startActivity(Intent(this@MainActivity, MessageActivity::class.java))
                    }
                    5 -> {
                        startActivity(Intent(this@MainActivity, FeedbackActivity::class.java))
                    }
                    6 -> {
                        TelUtil.telDialog400(this@MainActivity)
                    }
                    7 -> {
                        startActivity(Intent(this@MainActivity, SettingActivity::class.java))
                    }
                }
            }
        })

        // Locked closed so a swipe cannot open the drawer. onDrawerOpened unlocks it so it can be
        // swiped shut, and onDrawerClosed locks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

            override fun onDrawerOpened(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        })
    }

    /**
     * Fills the drawer header from UserUtil.getUserInfo(); it needs initNavigationView to have set
     * the header view first.
     */
    internal fun setUserInfo() {
        val userInfo = UserUtil.getUserInfo()
        val headerView = mDrawerAdapter.getHeaderView()
        val ivHead = headerView.findViewById<ImageView>(R.id.ivHead)
        val tvTel = headerView.findViewById<TextView>(R.id.tvTel)
        val tvIntegral = headerView.findViewById<TextView>(R.id.tvIntegral)
        val tvSite = headerView.findViewById<TextView>(R.id.tvSite)
        val tvTotalRiding = headerView.findViewById<TextView>(R.id.tv_total_riding)
        val tvSavingCarbon = headerView.findViewById<TextView>(R.id.tv_saving_carbon)
        val tvSavingFare = headerView.findViewById<TextView>(R.id.tv_saving_fare)
        val tvSign = headerView.findViewById<TextView>(R.id.tvSign)

        mDrawerAdapter.setShowTip(DataUtil.getString(userInfo["msgcnt"]))

        // The avatar URL is ApiService.URI plus the icon path. The same placeholder serves while
        // loading and on error, and the target is overridden to wrap the bitmap in a circular
        // drawable.
        Glide.with(this)
                .load(ApiService.URI + DataUtil.getString(userInfo["icon"]))
                .asBitmap()
                .centerCrop()
                .placeholder(R.mipmap.icon_user_head80)
                .error(R.mipmap.icon_user_head80)
                .into(object : BitmapImageViewTarget(ivHead) {
                    override fun setResource(resource: Bitmap?) {
                        val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                        circularBitmapDrawable.isCircular = true
                        ivHead.setImageDrawable(circularBitmapDrawable)
                    }
                })
        ivHead.setOnClickListener(HeadClickListener(this))
        tvTel.text = DataUtil.getString(UserUtil.getUserMap()["tel"])
        tvIntegral.text = "我的积分：${DataUtil.getString(userInfo["score"])}"
        tvSite.text = "所属网点：${DataUtil.getString(userInfo["uname"])}"
        tvTotalRiding.text = DataUtil.getString(userInfo["milleage"])
        tvSavingCarbon.text = DataUtil.getString(userInfo["cmilleage"])
        tvSavingFare.text = DataUtil.getString(userInfo["time"])

        tvIntegral.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@MainActivity, MyPointActivity::class.java))
            }
        })

        // An already signed-in user gets the label without a click listener. Otherwise
        // SignClickListener receives both the sign and points views.
        if (DataUtil.getBoolean(userInfo["signin"])) {
            tvSign.text = "已签到"
            tvSign.setOnClickListener(null)
        } else {
            tvSign.text = "签到"
            tvSign.setOnClickListener(SignClickListener(tvSign, tvIntegral))
        }
    }

    /**
     * Asynchronous: the user state request returns to UserStateCallback, which receives this
     * activity.
     */
    internal fun updateUI() {
        val callback = UserStateCallback(this)
        ApiService.userState(callback)
    }

    /**
     * initBle runs before the static mbleManager is used. Any current link is then dropped before
     * a fresh scan starts, so the scan always begins from a disconnected state.
     */
    private fun clickBleStatus() {
        mBleScan.initBle()
        BleScan.mbleManager!!.disconnect()
        mBleScan.scanLeDevice(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        unregist()
        unregisterReceiver(mReceiver)
    }

    /**
     * Returning to the screen with a car bound and the link not in state 3 drops the link and
     * rescans; with no car bound nothing is scanned.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
        if ("0" != UserUtil.getDeviceId()) {
            if (mBleScan.getBleState() != 3) {
                BleScan.mbleManager!!.disconnect()
                mBleScan.scanLeDevice(true)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * The reset runs on a Timer thread after 2000 ms. A press at 0 s shows the toast, a press at
     * 1.5 s closes everything, and a press at 2.5 s starts the cycle again.
     */
    private fun exitBy2Click() {
        if (isExit == false) {
            isExit = true
            ToastUtil.showShort("再按一次退出程序")
            var tExit = Timer()
            tExit.schedule(object : TimerTask() {
                override fun run() {
                    isExit = false
                }
            }, 2000);
        } else {
            AppManager.getAppManager().finishAllActivity()
        }
    }

    /**
     * Requests location, storage and camera together; the combined result goes to
     * PermissionCallback.
     */
    private fun checkPermissions() {
        val rxPermissions = RxPermissions(this)
        rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)
                .subscribe(PermissionCallback(this))
    }

    /**
     * Turns on the location layer with a 2000 ms update interval, zooms to level 18 after 1 s, and
     * sets isLocate so that the first fix centres the camera.
     */
    internal fun initLocate() {
        val myLocationStyle = MyLocationStyle()
        // With this type the icon follows the fix but the camera does not move, so centring is
        // left to clickLocation.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
        myLocationStyle.interval(2000)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_my_location))
        // The literal exceeds Int's range, so Kotlin types it as Long. toInt() keeps the bits as
        // ARGB with alpha 0x80, about half opaque.
        myLocationStyle.radiusFillColor(0x80e3e9f1.toInt())
        myLocationStyle.strokeColor(0x80e3e9f1.toInt())
        mAMap.setMyLocationStyle(myLocationStyle)
        mAMap.isMyLocationEnabled = true

        Handler().postDelayed(object : Runnable {
            override fun run() {
                mAMap.animateCamera(CameraUpdateFactory.zoomTo(18f))
            }
        }, 1000)
        isLocate = true
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it count towards the
     * double-press exit.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView)
        } else {
            exitBy2Click()
        }
    }

    /**
     * moveCamera jumps without animation. The resulting onCameraChangeFinish can still reload
     * markers if the fix is over 1000 m from screenLatLng.
     */
    private fun clickLocation() {
        if (mLocation != null) {
            mAMap.moveCamera(CameraUpdateFactory
                    .changeLatLng(LatLng(mLocation!!.latitude, mLocation!!.longitude)))
        }
    }

    /**
     * The pin is placed by screen pixels, so it stays at the view centre while the map pans
     * beneath it. screenLatLng starts as the camera target, and the 0.5/0.5 anchor centres the
     * icon on that point.
     */
    private fun addMarkerInScreenCenter() {
        val latLng = mAMap.cameraPosition?.target
        val screenPosition = mAMap.projection?.toScreenLocation(latLng)
        screenLatLng = latLng
        screenMarker = mAMap.addMarker(MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.purple_pin)))

        screenMarker?.setToTop()
        screenPosition?.let { screenMarker?.setPositionByPixels(it.x, it.y) }
        screenMarker?.isDraggable = false
    }

    /**
     * Jumps the pin toward a point 85 dp above it, halfway up and back down (JumpInterpolator).
     */
    private fun startJumpAnimation() {
        // The pin exists only after onMapLoaded, so an earlier call just logs and returns.
        if (screenMarker != null) {
            //根据屏幕距离计算需要移动的目标点
            val latLng = screenMarker?.position
            val point = mAMap.projection?.toScreenLocation(latLng)
            point?.apply { y -= QMUIDisplayHelper.dp2px(this@MainActivity, 85) }
            val target = mAMap.projection?.fromScreenLocation(point)
            //使用TranslateAnimation,填写一个需要移动的目标点
            val animation = TranslateAnimation(target)
            animation.setInterpolator(JumpInterpolator)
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
     * With a car bound, bike markers are removed at once and only the park layer is refreshed.
     * Without one, the pin jumps and nearby bikes are requested, and updatePark is called straight
     * away rather than after the bike reply, so both requests run in parallel.
     */
    fun updateMarker(lng: Double?, lat: Double?) {
        if ("0" != UserUtil.getDeviceId()) {
            for (m: Marker in mMarkers) {
                m.remove()
            }
            mMarkers.clear()
            updatePark(lng, lat)
        } else {
            startJumpAnimation()
            // The API takes latitude before longitude, both sent as text.
            ApiService.aroundBike(lat.toString(), lng.toString(), object : ApiService.Companion.PostHttpCallback() {
                override fun onSuccess(data: Any?) {
                    // Old markers are removed only inside the callback, so they stay on the map
                    // until a reply arrives.
                    for (m: Marker in mMarkers) {
                        m.remove()
                    }
                    mMarkers.clear()
                    mDatas.clear()
                    // Replacing the list with the response keeps mDatas index-aligned with the
                    // markers added in the loop below.
                    mDatas = data as MutableList<Map<String, Any>>
                    for (map: Map<String, Any> in mDatas) {
                        val markerOption = MarkerOptions()
                        // Bike rows use the key lon for longitude, while park rows below use lng.
                        markerOption.position(LatLng(DataUtil.getDouble(map["lat"]), DataUtil.getDouble(map["lon"])))
                        markerOption.draggable(false)
                        markerOption.icon(mBitmapDescriptor)
                        markerOption.setFlat(false)
                        mMarkers.add(mAMap.addMarker(markerOption))
                    }
                }
            })
            updatePark(lng, lat)
        }
    }

    /**
     * Shows or hides the forbidden-area polygons and their park markers around the given point,
     * and sets the park button image to match isPark.
     */
    private fun updatePark(lng: Double?, lat: Double?) {
        if (!isPark) {
            ivPark.setImageResource(R.mipmap.icon_park)
            for (p: Polygon in mPolygons) {
                p.remove()
            }
            mPolygons.clear()
            for (mp: Marker in mParkMarkers) {
                mp.remove()
            }
            mParkMarkers.clear()
        } else {
            ivPark.setImageResource(R.mipmap.icon_park_pre)
            ApiService.forbidArea(lat.toString(), lng.toString(), object : ApiService.Companion.PostHttpCallback() {
                override fun onSuccess(data: Any?) {
                    // Old shapes are cleared only once the reply arrives, so a slow request leaves
                    // the previous overlay visible.
                    for (p: Polygon in mPolygons) {
                        p.remove()
                    }
                    mPolygons.clear()
                    for (mp: Marker in mParkMarkers) {
                        mp.remove()
                    }
                    mParkMarkers.clear()

                    val list: List<Map<String, Any>> = data as List<Map<String, Any>>
                    for (map: Map<String, Any> in list) {
                        val latList = ArrayList<LatLng>()
                        // Each area point is a [longitude, latitude] pair, so [120.1, 30.2]
                        // becomes LatLng(30.2, 120.1).
                        for (aList: List<BigDecimal> in map["area"] as List<List<BigDecimal>>) {
                            latList.add(LatLng(aList[1].toDouble(), aList[0].toDouble()))
                        }
                        mPolygons.add(mAMap.addPolygon(PolygonOptions().addAll(latList)
                                .strokeWidth(1f)
                                .strokeColor(Color.parseColor("#FF3e3e3e"))
                                .fillColor(Color.argb(76, 62, 62, 62))))

                        val parkOption = MarkerOptions()
                        // Each area gets one park marker at the row's own lat/lng fields, separate
                        // from the polygon points.
                        parkOption.position(LatLng(DataUtil.getDouble(map["lat"]), DataUtil.getDouble(map["lng"])))
                        parkOption.draggable(false)
                        parkOption.icon(mParkBitmapDescriptor)
                        parkOption.setFlat(false)
                        mParkMarkers.add(mAMap.addMarker(parkOption))
                    }
                }
            })
        }
    }

    /**
     * Stores the code before the request so CAR_BORROW_AGREE can query it again; BikeInfoCallback
     * handles the reply.
     */
    private fun getBikeInfo(code: String) {
        mBikeCode = code
        ApiService.scanCode(code, BikeInfoCallback(this))
    }

    override fun onMyLocationChange(location: Location?) {
        mLocation = location
        if (isLocate) {
            isLocate = false
            clickLocation()
        }
    }

    override fun onMapClick(latLng: LatLng?) {
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Always returns true, consuming the tap so AMap applies no default behaviour. The centre
        // pin and park markers are not in mMarkers, so they give -1 and are ignored.
        val index = mMarkers.indexOf(marker ?: return true)
        if (index == -1) {
            return true
        }
        layoutBikeInfo.visibility = View.GONE
        // Depends on mDatas and mMarkers sharing order, as built together in updateMarker.
        val map = mDatas[index]
        getBikeInfo(DataUtil.getString(map["deviceid"]))
        return true
    }

    override fun onCameraChange(cameraPosition: CameraPosition?) {
    }

    /**
     * Reloads only when the new centre is over 1000 m from the last reload point. For example,
     * three 400 m pans the same way reload on the third, at 1200 m, since screenLatLng is updated
     * only on a reload.
     */
    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        if (isJump) {
            if (AMapUtils.calculateLineDistance(screenLatLng, cameraPosition?.target) > 1000) {
                screenLatLng = cameraPosition?.target
                if (cameraPosition?.target != null) {
                    updateMarker(screenLatLng!!.longitude, screenLatLng!!.latitude)
                }
            }
        } else {
            isJump = true
            screenLatLng = cameraPosition?.target
        }
    }

    /**
     * Permissions and the centre pin wait for the map to load, because the pin's pixel placement
     * needs the map's projection.
     */
    override fun onMapLoaded() {
        isJump = true
        checkPermissions()
        addMarkerInScreenCenter()
    }

    /**
     * The camera helper sees each result first. A scan result with request code 1 hides the bike
     * panel and queries the code, using an empty string if none came back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mCameraHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 1) {
            layoutBikeInfo.visibility = View.GONE
            getBikeInfo(data?.getStringExtra("code") ?: "")
        }
    }

    /**
     * Subscribes action1 to RxBus events of the given class and keeps the subscription for
     * unregist.
     */
    private fun <T> regist(clazz: Class<T>, action1: Action1<T>) {
        subscription = RxBus.getDefault().toObservable<T>(clazz).subscribe(action1)
    }

    private fun unregist() {
        subscription?.unsubscribe()
    }
}

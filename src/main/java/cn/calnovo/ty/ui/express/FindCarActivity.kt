/*
 * Shows a map with the user's live position and a marker for the vehicle tied to this device, and
 * draws a walking route between them. onCreate forwards lifecycle events to mapView and registers
 * this activity as the map's listener. When the map finishes loading, location tracking starts and
 * ApiService.scanCode supplies the vehicle coordinates, which fill mCarLat/mCarLon and place
 * mCurrentMarker. Each later location fix is stored in mLocation and, once the vehicle coordinates
 * are known, refreshes the straight-line distance label and starts a new asynchronous
 * walking-route search, whose result replaces mWalkRouteOverlay.
 */
package cn.calnovo.ty.ui.express

import android.graphics.BitmapFactory
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.DataUtil
import cn.calnovo.ty.util.TelUtil
import cn.calnovo.ty.util.ToastUtil
import cn.calnovo.ty.util.UserUtil

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

import kotlinx.android.synthetic.main.activity_find_car.*

import overlay.WalkRouteOverlay

/**
 * Implements the map listener interfaces itself, so initMap can register this one instance for
 * location, marker, click, camera and load events.
 */
class FindCarActivity : BaseActivity(), AMap.OnMyLocationChangeListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener, AMap.OnCameraChangeListener, AMap.OnMapLoadedListener {
    private lateinit var mAMap: AMap
    private var isLocate = false
    private var mLocation: Location? = null
    private lateinit var mCurrentMarker: Marker
    private var mWalkRouteOverlay: WalkRouteOverlay? = null
    /**
     * Vehicle coordinates as strings; they stay null until the scanCode response arrives, and
     * onMyLocationChange measures and routes only when both are non-empty.
     */
    private var mCarLat: String? = null
    private var mCarLon: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        setContentView(R.layout.activity_find_car)
        setAppTitle("地图找车")
        // MapView must receive each lifecycle callback, and onCreate with the saved state has to
        // run before initMap reads mapView.map.
        mapView.onCreate(savedInstanceState)
        initMap()
        initEvent()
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
        ivLocation.setOnClickListener {
            clickLocation()
        }
        ivService.setOnClickListener {
            TelUtil.telDialog400(this)
        }
        ivMapAdd.setOnClickListener {
            mAMap.animateCamera(CameraUpdateFactory.zoomIn())
        }
        ivMapLess.setOnClickListener {
            mAMap.animateCamera(CameraUpdateFactory.zoomOut())
        }
        ivSound.setOnClickListener {
            ApiService.findbike(object : ApiService.Companion.PostHttpCallback() {
                override fun onSuccess(any: Any?) {


                }
            })
        }
        btnCommit.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initMap() {
        val aMap = mapView.map
        val settings = aMap.uiSettings
        // The built-in zoom buttons are turned off because ivMapAdd and ivMapLess zoom the camera.
        // Rotation and tilt gestures are also disabled.
        settings.isZoomControlsEnabled = false
        settings.isRotateGesturesEnabled = false
        settings.isTiltGesturesEnabled = false
        mAMap = aMap
        mAMap.setOnMyLocationChangeListener(this)
        mAMap.setOnMarkerClickListener(this)
        mAMap.setOnMapClickListener(this)
        mAMap.setOnCameraChangeListener(this)
        mAMap.setOnMapLoadedListener(this)
    }

    private fun initLocate() {
        //设置样式
        val myLocationStyle = MyLocationStyle()
        // LOCATION_ROTATE follows the position and rotates the icon; the 2000 ms interval sets how
        // often onMyLocationChange is fed new fixes.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
        myLocationStyle.interval(2000)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_my_location))
        // The accuracy circle's fill and outline use the same translucent ARGB color.
        myLocationStyle.radiusFillColor(0x80E3E9F1.toInt())
        myLocationStyle.strokeColor(0x80E3E9F1.toInt())
        mAMap.myLocationStyle = myLocationStyle
        mAMap.isMyLocationEnabled = true
        // Handler() binds to the calling UI thread's looper, so the zoom to level 18 runs on the
        // main thread one second after tracking is enabled.
        Handler().postDelayed({
            mAMap.animateCamera(CameraUpdateFactory.zoomTo(18f))
        }, 1000)
        isLocate = true
    }

    private fun clickLocation() {
        // Does nothing until the first location fix has been stored.
        val location = mLocation ?: return
        // moveCamera recenters instantly, without animation, and keeps the current zoom.
        mAMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(location.latitude, location.longitude)))
    }

    override fun onMyLocationChange(location: Location?) {
        mLocation = location
        if (!TextUtils.isEmpty(mCarLat) && !TextUtils.isEmpty(mCarLon) && mLocation != null) {
            var distance = 0.0f
            try {
                distance = AMapUtils.calculateLineDistance(LatLng(mLocation!!.latitude, mLocation!!.longitude),
                        LatLng(mCarLat!!.toDouble(), mCarLon!!.toDouble()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // calculateLineDistance returns meters, so the label shows whole meters after
            // DataUtil.getDouble with 0 places and toInt.
            tv_end.text = DataUtil.getDouble(distance, 0).toInt().toString()
            // The previous route is cleared before each new search so stale lines do not linger
            // while the async result is pending.
            mWalkRouteOverlay?.removeFromMap()
            clickNavigation()
        }
    }


    override fun onCameraChange(cameraPosition: CameraPosition?) {

    }

    override fun onMapClick(latLng: LatLng?) {

    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {

    }

    /**
     * Returning true consumes the click, which suppresses the map's default marker-click handling.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        return true
    }

    override fun onMapLoaded() {
        // Tracking and the vehicle request both wait until the map has loaded, so mAMap is ready
        // to take the style and the marker.
        initLocate()
        updateMarker()
    }

    private fun updateMarker() {
        // The device id is sent to fetch the vehicle record, and the response is read as a map
        // with lat and lon entries.
        ApiService.scanCode(UserUtil.getDeviceId(), object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
                val map = any as Map<String, Any>
                // The raw strings are kept for onMyLocationChange's emptiness check, while the
                // marker position uses DataUtil.getDouble values.
                mCarLat = DataUtil.getString(map["lat"])
                mCarLon = DataUtil.getString(map["lon"])
                val markerOption = MarkerOptions()
                markerOption.position(LatLng(DataUtil.getDouble(map["lat"]), DataUtil.getDouble(map["lon"])))
                markerOption.draggable(false)
                markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.icon_location_marker)))
                markerOption.isFlat = false
                // clickNavigation takes its route destination from this marker's position.
                mCurrentMarker = mAMap.addMarker(markerOption)
            }
        })
    }

    private fun clickNavigation() {
        // Each call builds a fresh RouteSearch with its own listener, so every location update
        // issues an independent query.
        val mRouteSearch = RouteSearch(this)
        mRouteSearch.setRouteSearchListener(object : RouteSearch.OnRouteSearchListener {
            override fun onBusRouteSearched(busRouteResult: BusRouteResult, errorCode: Int) {

            }

            override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult, errorCode: Int) {

            }

            override fun onWalkRouteSearched(walkRouteResult: WalkRouteResult?, errorCode: Int) {

                // Only a success code draws a route; any other code shows the same "no data"
                // toast.
                if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (mWalkRouteOverlay != null) {
                        mWalkRouteOverlay!!.removeFromMap()
                    }

                    if (walkRouteResult != null && walkRouteResult.paths != null) {
                        if (walkRouteResult.paths.size > 0) {
                            // Only the first returned path is drawn.
                            val walkPath = walkRouteResult.paths[0]
                            mWalkRouteOverlay = WalkRouteOverlay(this@FindCarActivity, mAMap, walkPath,
                                    walkRouteResult.startPos,
                                    walkRouteResult.targetPos)
                            mWalkRouteOverlay!!.removeFromMap()
                            mWalkRouteOverlay!!.addToMap()
                        } else if (walkRouteResult.paths == null) {
                            ToastUtil.showShort("对不起，没有搜索到相关数据！")
                        }
                    } else {
                        ToastUtil.showShort("对不起，没有搜索到相关数据！")
                    }
                } else {
                    ToastUtil.showShort("对不起，没有搜索到相关数据！")
                }
            }

            override fun onRideRouteSearched(rideRouteResult: RideRouteResult, errorCode: Int) {
            }
        })

        // The listener is already attached, but no query is sent without a location.
        val location = mLocation ?: return
        // The route runs from the user's position to the marker's position, not to the
        // mCarLat/mCarLon strings.
        val fromAndTo = RouteSearch.FromAndTo(LatLonPoint(location.latitude, location.longitude),
                LatLonPoint(mCurrentMarker.position.latitude, mCurrentMarker.position.longitude))
        val query = RouteSearch.WalkRouteQuery(fromAndTo)
        // The search runs asynchronously, and the result arrives in onWalkRouteSearched above.
        mRouteSearch.calculateWalkRouteAsyn(query)
    }
}

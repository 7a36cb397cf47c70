/*
 * Shows a trip's recorded track on an AMap map. Once the map finishes loading, onMapLoaded turns
 * on the my-location layer and posts a message to handler, which runs updateData. updateData
 * fetches the route points for the "rid" intent extra and hands them to path, which draws a
 * textured polyline, fits the camera to the track and animates a marker along it. Location fixes
 * are kept in mLocation so the location button can pan back to the user, and each lifecycle
 * callback is forwarded to the MapView.
 */
package cn.calnovo.ty.ui

import android.annotation.SuppressLint
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ImageView

import cn.calnovo.ty.R
import cn.calnovo.ty.common.ApiService
import cn.calnovo.ty.support.BaseActivity
import cn.calnovo.ty.util.DataUtil

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.utils.SpatialRelationUtil
import com.amap.api.maps.utils.overlay.SmoothMoveMarker
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult

class GpsinfoActivity : BaseActivity(), GeocodeSearch.OnGeocodeSearchListener,
    AMap.OnMyLocationChangeListener,
    AMap.OnMarkerClickListener,
    AMap.OnMapClickListener,
    AMap.OnCameraChangeListener,
    AMap.OnMapLoadedListener {

    /**
     * Latest fix from onMyLocationChange; it stays null until the first fix arrives, and until
     * then clickLocation returns without moving the map.
     */
    private var mLocation: Location? = null
    private lateinit var mAMap: AMap
    private var isLocate: Boolean = false


    /**
     * Message code posted by onMapLoaded; handleMessage runs updateData only for this code and
     * ignores any other.
     */
    private val AMAP_LOADED = 2
    private var isJump: Boolean = true

    /**
     * Created on the main thread, so sendEmptyMessage queues updateData for a later pass of that
     * thread's looper instead of running it inside the map-loaded callback.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == AMAP_LOADED) {
                updateData()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gpsinfo)
        setAppTitle("行程轨迹")
        // The MapView must get onCreate with the saved state before initMap reads its map; the
        // other lifecycle overrides forward to it in the same way.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        initMap()
        initEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    private fun initMap() {
        val mapView = findViewById<MapView>(R.id.mapView)
        mAMap = mapView.map
        mAMap.uiSettings.isZoomControlsEnabled = false
        mAMap.uiSettings.isRotateGesturesEnabled = false
        mAMap.uiSettings.isTiltGesturesEnabled = false
        // onMapLoaded, registered here, is what starts locating and the route request, so these
        // listeners must be set before the map finishes loading.
        mAMap.setOnMyLocationChangeListener(this)
        mAMap.setOnMarkerClickListener(this)
        mAMap.setOnMapClickListener(this)
        mAMap.setOnCameraChangeListener(this)
        mAMap.setOnMapLoadedListener(this)
    }

    private fun initEvent() {
        findViewById<ImageView>(R.id.ivMapAdd).setOnClickListener { mAMap.animateCamera(CameraUpdateFactory.zoomIn()) }
        findViewById<ImageView>(R.id.ivMapLess).setOnClickListener { mAMap.animateCamera(CameraUpdateFactory.zoomOut()) }
        findViewById<ImageView>(R.id.ivLocation).setOnClickListener { clickLocation() }
    }


    private fun clickLocation() {
        val location = mLocation ?: return
        // Pans to the last fix and keeps the current zoom level.
        mAMap.moveCamera(CameraUpdateFactory.changeLatLng(LatLng(location.latitude, location.longitude)))
    }


    private fun initLocate() {
        val locationStyle = MyLocationStyle()
        // The map shows and rotates the position marker without recentering the camera, with
        // updates every 2000 ms and a half-transparent accuracy circle (alpha 0x80).
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
        locationStyle.interval(2000)
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_my_location))
        locationStyle.radiusFillColor(0x80E3E9F1.toInt())
        locationStyle.strokeColor(0x80E3E9F1.toInt())
        mAMap.myLocationStyle = locationStyle
        mAMap.isMyLocationEnabled = true
        // Set when locating starts and cleared by the first onMyLocationChange.
        isLocate = true
    }

    private fun updateData() {
        // Each returned entry is read as a map with "lat" and "lon" values, which
        // DataUtil.getDouble converts into one LatLng per entry, kept in response order.
        val rid = intent.getStringExtra("rid")
        ApiService.routeInfo(rid, object : ApiService.Companion.PostHttpCallback() {
            override fun onSuccess(any: Any?) {
                any as List<Map<String, Any>>

                val points = arrayListOf<LatLng>()
                any.forEach {
                    points.add(LatLng(DataUtil.getDouble(it["lat"]), DataUtil.getDouble(it["lon"])))
                }

                // An empty result only zooms to level 18 where the camera already is; path reads
                // points[0], so it is called only when at least one point exists.
                if (points.isNullOrEmpty()) {
                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(18F))
                } else {
                    path(points)
                }
            }
        })
    }

    private fun path(points: ArrayList<LatLng>) {
        // First centers on the start point at zoom 18, then the bounds animation below, with 50 px
        // padding, frames every point of the track.
        mAMap.moveCamera(CameraUpdateFactory.changeLatLng(points[0]))
        mAMap.animateCamera(CameraUpdateFactory.zoomTo(18F))
        //渐变色多线段（多颜色）
        addPolylineInPlayGround(points)
        //定义一 LatLngBounds.Builder 对象
        val latLngBounds = LatLngBounds.builder()
        //得到坐标集合中的每个点
        points.forEach {
            latLngBounds.include(it)
        }
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 50))
        val smoothMarker = SmoothMoveMarker(mAMap)
        // 设置滑动的图标
        smoothMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.marker))
        val drivePoint = points[0]
        // pair.first is used as the index in points of the spot nearest drivePoint; that entry is
        // replaced by drivePoint, and the marker moves from there to the last point.
        val pair = SpatialRelationUtil.calShortestDistancePoint(points, drivePoint)
        points[pair.first] = drivePoint
        // subList is a view backed by points, not a copy. The total duration set below is the full
        // point count, not the sublist length: 50 points give 50 even if the marker starts at
        // index 10.
        val subList = points.subList(pair.first, points.size)
        // 设置滑动的轨迹坐标点
        smoothMarker.setPoints(subList)
        // 设置滑动的总时间
        smoothMarker.setTotalDuration(points.size)
        // 开始滑动
        smoothMarker.startSmoothMove()
    }


    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        TODO("not implemented")
    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
        TODO("not implemented")
    }

    override fun onMyLocationChange(location: Location?) {
        // Stores every fix, null included, so clickLocation always uses the most recent one.
        mLocation = location
        if (isLocate) {
            isLocate = false
        }
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Returning true consumes marker taps, so the map skips its default marker-click handling.
        return true
    }

    override fun onMapClick(latLng: LatLng?) {
    }

    override fun onCameraChangeFinish(position: CameraPosition?) {
    }

    override fun onCameraChange(position: CameraPosition?) {
    }

    override fun onMapLoaded() {
        // Runs once the map is ready, so locating and the route request start only after map
        // loading completes.
        isJump = true
        initLocate()
        handler.sendEmptyMessage(AMAP_LOADED)
    }


    private fun addPolylineInPlayGround(points: ArrayList<LatLng>) {
        // Draws the whole track as one 18 px line tiled with the custtexture drawable, with
        // gradient enabled.
        mAMap.addPolyline(
            PolylineOptions().setCustomTexture(BitmapDescriptorFactory.fromResource(R.drawable.custtexture))
                .addAll(points)
                .useGradient(true)
                .width(18F)
        )
    }


}

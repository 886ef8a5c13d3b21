/*
 * Lets the user pick a position on a Baidu map and returns it to the calling activity. The
 * starting point comes from the launching intent's gps_lng, gps_lat and city extras, and device
 * location fixes take over while that point's coordinates sum to less than 1. Pressing the mod
 * button enters edit mode, where short taps move a red cross; each move starts a reverse geocode
 * whose callback fills in the address text. A place-name search can also recenter the map.
 * Pressing the button again stores the coordinates and address in the application object and the
 * database, puts them in the result intent and finishes.
 */
package selnotia.zu.pkg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.util.MyFormat;

/**
 * The map manager lives in the application object and is shared; this activity starts it in
 * onCreate and onResume and stops it in onPause.
 */
public class SetMyPosActivity extends MapActivity {

    String tag = "SetMyPosActivity-TAG";

    MapView         mMapView = null;
    LocationListener    mLocationListener = null;
    MyLocationOverlay   mLocationOverlay  = null;	//定位图层

    /**
     * Position that will be returned: set from the intent, from a location fix while no usable
     * point is set, from a tap in edit mode or from a search hit.
     */
    double  gps_lng  = 0;
    double  gps_lat  = 0;

    /**
     * Latest device fix, used as the red cross start when gps_lng + gps_lat is not above 1.
     */
    double  cur_lng  = 0;
    double  cur_lat  = 0;

    /**
     * Address text from the last reverse geocode; null until one succeeds, though the UI runnable
     * may replace it with a placeholder.
     */
    String  locAddr  = null;

    String  city     = null;

    Bitmap  marker   = null;

    Bitmap  redCrossBm = null;

    SelnotiaApplication   app = null;

    TextView    titleText  = null;
    TextView    gpsInfoText= null;
    View    busBtn  = null;
    View    searchText = null;
    View    searchImg  = null;

    Button      modPos  = null;

    SelnotiaDb    db_handler  = null;


    /**
     * Shared by the search text and search icon; opens a dialog whose confirm button sends the
     * typed text, possibly empty, to searchLoc.
     */
    View.OnClickListener     searchClk   = new View.OnClickListener(){

        @Override
        public void onClick( View v ) {
            final EditText  searchEdit  = new EditText(SetMyPosActivity.this);
            new AlertDialog.Builder(SetMyPosActivity.this).setTitle("搜索地名：")
                            .setView( searchEdit )
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String value = searchEdit.getText().toString();
                                            searchLoc( value );
                                        }
                                    })
                            .create()
                            .show();
        }

    };

    /**
     * Set by searchLoc and cleared only when an address callback gets a null result, so it decides
     * whether that failure shows a toast.
     */
    boolean     bSearch = false;

    long        lastOnModStatus  = 0L;
    boolean     bShowModTips     = false;

    String     userName          = null;
    String     userPhone         = null;
    String     user_addr         = null;
    String     ibg_udid          = null;

    MapOverlay  markerOverlay    =  null;

    /**
     * Read in the location callback as one of the two conditions that recenter the map on a fix.
     */
    boolean    bFirstGetCurPos   = false;

    /**
     * Center of the nearby place search; starts at the intent's position and is replaced by every
     * location fix.
     */
    GeoPoint curPoint  = null;

    /**
     * True once the mod button has been pressed; enables taps that move the cross, turns the mod
     * button's next press into save-and-finish and makes the return button ask for confirmation.
     */
    boolean  onModStatus = false;

    View.OnTouchListener mapViewTouchListener = new View.OnTouchListener () {

        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            Log.d(tag, "xy: " + event.getX() + "," + event.getY());
            GeoPoint    point = null;
            point = mMapView.getProjection().fromPixels( (int)event.getX(), (int)event.getY());
            Log.d(tag, "gps: " + point.getLongitudeE6() + "," + point.getLatitudeE6());
            Log.d(tag,
                    "event-time:" + event.getEventTime() + ", down-time:"
                            + event.getDownTime());

            // A touch counts as a tap only when the finger is lifted under 100 ms after it went
            // down. Only a tap in edit mode moves the red cross; longer presses and drags just pan
            // the map.
            if( onModStatus && event.getAction() == MotionEvent.ACTION_UP
                    && event.getEventTime() - event.getDownTime() < 100 ) {
                    // The map works in microdegrees, so dividing by 1,000,000 gives degrees. For
                    // example, 116397000 becomes 116.397. The chosen point is where the cross is.
                    gps_lng  = point.getLongitudeE6() / 1000000.0;
                    gps_lat  = point.getLatitudeE6() / 1000000.0;
                    showRedCross( gps_lng, gps_lat );
            }

            // Returning false leaves the event to the map view, so panning and zooming keep
            // working in edit mode.
            return false;
        }
    };

    RedCrossOverlay     redCrossMaker = null;
    RedCrossOverlay     oldRedCrossMaker = null;

    double      cross_lng   = 0;
    double      cross_lat   = 0;

    double      old_lng     = 0;
    double      old_lat     = 0;

    /**
     * The handler is created with the activity on its main thread, so the posted runnable can
     * touch views.
     */
    final Handler  updateUiHandler  = new Handler();
    final Runnable mUpdateResults   = new Runnable () {
        public void run() {

            // The placeholder is written back into locAddr, so a save or result intent made before
            // the next geocode carries it as the address.
            locAddr = locAddr == null ? "未知地址" : locAddr;

            // Both coordinates go through MyFormat.getDoubleScaleVal with scale 3 for display
            // only; the stored values keep full precision.
            double show_lng = MyFormat.getDoubleScaleVal( gps_lng, 3 );
            double show_lat = MyFormat.getDoubleScaleVal( gps_lat, 3 );

            gpsInfoText.setText( locAddr + "(" + show_lng + "," + show_lat + ")" );
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature( Window.FEATURE_NO_TITLE);

        setContentView(R.layout.map_pos);

        db_handler = new SelnotiaDb( this );
        
        initTitleArea();

        app = (SelnotiaApplication) (SetMyPosActivity.this).getApplication();

        // The manager is created and initialized with the application's key only on first use,
        // then reused by later activity instances.
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplication());
            app.mBMapMan.init(app.mStrKey, new SelnotiaApplication.MyGeneralListener());
        }

        app.mBMapMan.start();

        // 加载地图。如果不调用此方法，则无法初始化地图
        super.initMapActivity( app.mBMapMan );

        mMapView = (MapView) findViewById( R.id.bmapView );

        mMapView.setBuiltInZoomControls(true);
        mMapView.setDrawOverlayWhenZooming(true);

        mMapView.setOnTouchListener( mapViewTouchListener );


        // Order matters: initMapParam loads the bitmaps and the intent position that showCurPos
        // draws, and getCurrentPos builds the location listener and overlay that onResume then
        // registers and enables.
        initMapParam();
        getCurrentPos();
        showCurPos();
    }

    void initTitleArea() {
        View  titleAreaView  = findViewById( R.id.title_area );
        if(titleAreaView != null) {
        	titleAreaView.setVisibility(View.VISIBLE);
        }
        Button  retBtn = (Button)findViewById( R.id.ret_btn);
        titleText = (TextView) findViewById( R.id.inner_title );

        gpsInfoText = (TextView) findViewById( R.id.gps_info_text );

        if( titleText != null ) {
            titleText.setText( "选择所在位置" );
        }

        if( retBtn != null ) {
            retBtn.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    if( !onModStatus )
                        finish();
                    else {
                        // In edit mode, leaving would discard the picked point, so the user
                        // confirms first; cancel simply closes the dialog.
                        new AlertDialog.Builder(SetMyPosActivity.this).setTitle("确定不保存选择的位置？")
                                        .setMessage("要保存选择的位置，请点击右上角的“确定”按钮！")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick( DialogInterface dialog, int which ) {
                                                finish();
                                            }
                                        }).setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick( DialogInterface dialog, int which ) {
                                                        return;
                                                    }
                                                }).show();
                    }
                }
            });
        }

        modPos  = (Button) findViewById( R.id.mod_btn );

        if( modPos !=null ) {
            modPos.setVisibility(View.VISIBLE);
            modPos.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( View v ) {
                    // The first press only enters edit mode and relabels the button; the second
                    // press saves and returns.
                    if( !onModStatus )
                        setModStatus();
                    else {
                        Toast.makeText(SetMyPosActivity.this, "已经修改了当前位置", Toast.LENGTH_SHORT)
                                        .show();
                        // shareLocInfo runs before the intent is built, so the application object
                        // and database hold the same values the caller receives.
                        shareLocInfo();
                        Intent  i = new Intent();

                        i.putExtra( "gps_lng", gps_lng );
                        i.putExtra( "gps_lat", gps_lat );
                        i.putExtra( "loc_addr", locAddr );

                        // The result code is 0, with the position and address in the extras.
                        setResult(0, i);
                        finish();

                    }
                }
            });
        }

        searchText  = findViewById( R.id.search_text );
        searchImg  = findViewById( R.id.search_img );
        searchText.setOnClickListener( searchClk );
        searchImg.setOnClickListener( searchClk );
    }

    void searchLoc( String  loc ) {

        this.bSearch = true;

        MKSearch search = new MKSearch();
        search.init( app.mBMapMan, new MyMKSearchListener() );
        search.setTransitPolicy( 4 );
        // Searches for the text near curPoint within a radius of 30 * 1000; the hit arrives in
        // onGetPoiResult of a fresh listener.
        search.poiSearchNearBy( loc, curPoint, 30 * 1000);
    }

    void shareLocInfo() {
        app.put( "gps_lng", gps_lng );
        app.put( "gps_lat", gps_lat );

        app.put( "loc_addr", locAddr );

        // The address is saved to the database only when known; the application map gets it even
        // when null.
        if( locAddr != null ) 
            db_handler.forceSaveKeyValue( "loc_addr", locAddr, "" );

        // The absolute-value sum skips saving a position still at the 0,0 default: |0| + |0| = 0
        // is not above 1, while 116.4, 39.9 gives 156.3 and is saved.
        if( Math.abs(gps_lng) + Math.abs(gps_lat) > 1 ) {
            db_handler.forceSaveKeyValue( "gps_lng", "" + gps_lng, "" );
            db_handler.forceSaveKeyValue( "gps_lat", "" + gps_lat, "" );
        }

    }

    void setModStatus() {
        modPos.setText("确定");
        // Picks the cross start: the intent or picked position when gps_lng + gps_lat exceeds 1
        // (for 0, 0 it does not), otherwise the latest device fix in cur_lng, cur_lat.
        if( gps_lng + gps_lat > 1 ) {
            showRedCross( gps_lng, gps_lat );
            animateTo( gps_lng, gps_lat );
        }
        else {
            showRedCross( cur_lng, cur_lat );
            animateTo( cur_lng, cur_lat );
        }

        onModStatus  = true;
    }

    /**
     * Reads three stored user fields and turns any missing one into an empty string, so later
     * string use does not meet null.
     */
    void getUserInfoOldValue() {
        userName    = db_handler.queryOnlyValue( "user-name" );
        userPhone   = db_handler.queryOnlyValue( "user-phone" );
        user_addr   = db_handler.queryOnlyValue( "p-user-address" );

        userName    = userName  == null ? "" : userName;
        userPhone   = userPhone == null ? "" : userPhone;
        user_addr   = user_addr == null ? "" : user_addr;
    }

    /**
     * Logged in means the stored login_phone equals the stored ibg_udid; on null or mismatch it
     * toasts, starts UserLoginActivity with request code 1 and returns false.
     */
    boolean checkLogined() {
        boolean result = true;
        String udid = db_handler.queryOnlyValue("login_phone");

        ibg_udid = db_handler.queryOnlyValue("ibg_udid");

        Log.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);

        if ((udid == null) || !(udid.equals(ibg_udid))) {
            Toast.makeText(this,
                            getResources().getString(R.string.not_login_info2),
                            Toast.LENGTH_LONG).show();
            //跳转至登录页面;
            Intent intent = new Intent(this, UserLoginActivity.class);

            startActivityForResult(intent, 1);
            result = false;
        }

        return result;
    }

    /**
     * Must run before showCurPos and the overlays' draw methods, which use these bitmaps and
     * coordinates.
     */
    void initMapParam() {
        marker  = BitmapFactory.decodeResource(getResources(),
                        R.drawable.marker_y);

        redCrossBm  = BitmapFactory.decodeResource(getResources(),
                        R.drawable.red_cross);

        Intent  i = getIntent();
        // Missing extras default to 0, which the rest of the code treats as no position through
        // its greater-than-1 and less-than-1 sums.
        gps_lng     = i.getDoubleExtra( "gps_lng", 0);
        gps_lat     = i.getDoubleExtra( "gps_lat", 0);

        // Degrees become microdegrees by multiplying by 1E6 and truncating, e.g. 39.9123456 gives
        // 39912345.
        curPoint = new GeoPoint( (int) (gps_lat * 1E6), (int)( gps_lng * 1E6));

        city        = i.getStringExtra( "city" );
    }

    /**
     * Replaces rather than adds the marker overlay, since MapOverlay fixes its point from gps_lng,
     * gps_lat at creation; call it again whenever those change to move the marker.
     */
    void showCurPos() {

        if( markerOverlay != null)
            mMapView.getOverlays().remove( markerOverlay );

        markerOverlay = new MapOverlay();

        mMapView.getOverlays().add(markerOverlay);

        Log.d(tag, "gps:" + gps_lng + "," + gps_lat );
        GeoPoint pt = new GeoPoint((int) (gps_lat * 1000000), (int) (gps_lng * 1000000));

        mMapView.getController().animateTo(pt);
        mMapView.getController().setZoom(13);
    }

    /**
     * 初始化定位图层和定位监听
     */
    void getCurrentPos() {

        // Removing the old overlay keeps repeated calls from stacking location overlays.
        if( mLocationOverlay != null )
            mMapView.getOverlays().remove(mLocationOverlay);

        // 初始化定位，只是显示个人位置，但还未发起定位请求
        mLocationOverlay = new MyLocationOverlay( this, mMapView );

        mMapView.getOverlays().add( mLocationOverlay );

        // The listener is only built here; onResume registers it with the manager's location
        // manager and onPause removes it.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged( Location location ) {
                if( location != null ) {
                    cur_lng  = location.getLongitude();
                    cur_lat  = location.getLatitude();
                    GeoPoint pt = new GeoPoint((int) (cur_lat * 1000000), (int) (cur_lng * 1000000));

                    curPoint = pt;

                    Log.d(tag, "cur pos:" + cur_lng + "," + cur_lat );

                    // A fix recenters the map and becomes the chosen position only while gps_lng +
                    // gps_lat is below 1 or bFirstGetCurPos is set; otherwise fixes only update
                    // cur_lng, cur_lat and curPoint.
                    if( bFirstGetCurPos ||
                            gps_lng + gps_lat < 1) {
                        mMapView.getController().animateTo(pt);
                        mMapView.getController().setZoom(13);

                        gps_lng = cur_lng;
                        gps_lat = cur_lat;

                        reserveGeoPoint( cur_lng, cur_lat );
                    }
                }
            }
        }; 
    }

    /**
     * Keeps a single cross on the map by removing the previous overlay before adding the new one.
     */
    void showRedCross( double lng, double lat ) {
        Log.d(tag, "into showRedCross!" );

        cross_lng   = lng;
        cross_lat   = lat;

        if( redCrossMaker != null ) {

            oldRedCrossMaker = redCrossMaker;

            old_lng = cross_lng;
            old_lat = cross_lat;

            mMapView.getOverlays().remove( redCrossMaker );
        }

        redCrossMaker = new RedCrossOverlay( lng, lat );

        mMapView.getOverlays().add( redCrossMaker );

        // invalidate forces a redraw, so the cross appears without waiting for a map gesture.
        mMapView.invalidate();

        // The geocode uses gps_lng, gps_lat rather than the arguments; they match for a tap, where
        // the caller sets them first.
        reserveGeoPoint( gps_lng, gps_lat ); //更新城市等信息
    }

    /**
     * Draws the red cross bitmap at a point fixed when the overlay is built.
     */
    class RedCrossOverlay extends Overlay {
        GeoPoint    geoPoint = null;
        Paint       paint    = new Paint();

        public RedCrossOverlay( double gps_lng, double gps_lat ) {
            geoPoint = new GeoPoint( (int) (gps_lat * 1E6), (int)( gps_lng * 1E6));
        }


        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {

            Point point = mMapView.getProjection().toPixels( geoPoint, null);

            // The bitmap's top-left corner is placed 60 px left of and 60 px above the point's
            // screen position.
            canvas.drawBitmap(redCrossBm, point.x - 60, point.y - 60, paint);
        }

    }

    /**
     * A new instance is created per search; only the address and place results are handled, and
     * the route and suggestion callbacks do nothing.
     */
    class MyMKSearchListener implements MKSearchListener {

        @Override
        public void onGetAddrResult(MKAddrInfo result, int iError) {

            // A null result toasts only when a search set bSearch, and then clears it; lookups
            // started from taps or fixes fail silently.
            if (result == null) {
                if( bSearch ) {
                    Toast.makeText( SetMyPosActivity.this,
                                 "查找、解析地址失败！", Toast.LENGTH_SHORT).show(); 
                    bSearch = false;
                }
                return;
            }

            String  street = result.strBusiness;

            street = street == null ? "" : street;

            Log.d(tag, result.geoPt + "," + result.strAddr + street);

            // The address is the SDK's address string followed by the business area, which becomes
            // empty when missing.
            locAddr = result.strAddr + street;

            if (result.addressComponents != null) {
                city = result.addressComponents.city;
            }

                // View updates are posted to the main-thread handler rather than done in the
                // callback.
                updateUiHandler.post(mUpdateResults);
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {}

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {}

        @Override
        public void onGetPoiResult(MKPoiResult res, int type, int error) {
            // 错误号可参考MKEvent中的定义
            if (error != 0 || res == null) {
                // Any nonzero error code or null result is shown as the same failure toast; no
                // other error detail is used.
                Toast.makeText( SetMyPosActivity.this,
                        "查找、解析地址失败！", Toast.LENGTH_SHORT).show(); 
                return;
            }

            // 找到地点, 只需关注第一个,其他的为推荐地点(目前不做处理)
            if (res != null && res.getCurrentNumPois() > 0) {

                // Only the first hit is used; with zero hits and no error, nothing happens.
                GeoPoint    ptGeo = res.getAllPoi().get(0).pt;

                mMapView.getController().animateTo( ptGeo );

                // A search moves gps_lng, gps_lat and the yellow marker through showCurPos but not
                // the red cross, and no reverse geocode runs, so locAddr keeps its previous value.
                gps_lng = ptGeo.getLongitudeE6() / 1E6;
                gps_lat = ptGeo.getLatitudeE6() / 1E6;

                showCurPos();

                // Zoom 16 overrides the 13 that showCurPos sets, giving a closer view of the hit.
                mMapView.getController().setZoom(16);

                String strInfo = String.format("纬度：%f 经度：%f\r\n", ptGeo.getLatitudeE6() / 1e6, ptGeo.getLongitudeE6() / 1e6);
                strInfo += "\r\n附近有：";
                // All hit names are gathered for the log only.
                for (int i = 0; i < res.getAllPoi().size(); i++) {
                    strInfo += res.getAllPoi().get(i).name + ";";
                }
                Log.d(tag, strInfo);
                return;
            }
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result,
                int iError) {

        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {

        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult res, int error) {
        }

    }

    /**
     * Starts an asynchronous reverse geocode of the given point; the result goes to
     * onGetAddrResult, which updates locAddr, city and the info text.
     */
    void reserveGeoPoint( double lng, double lat ) {
        MKSearch search = new MKSearch();
        search.init( app.mBMapMan, new MyMKSearchListener() );
        search.setTransitPolicy( 4 );
        search.reverseGeocode( new GeoPoint ((int)(lat * 1E6), (int)(lng * 1E6) ));
    }

    // 移动位置
    void animateTo(double lng, double lat) {
        GeoPoint pt = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
        mMapView.getController().animateTo(pt);
    }

    @Override
    protected void onPause() {
        SelnotiaApplication app = (SelnotiaApplication) this.getApplication();
        // Location updates, the location overlay and the compass are shut off before the manager
        // is stopped; onResume turns them on again in the same order.
        app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);

        mLocationOverlay.disableMyLocation();
        mLocationOverlay.disableCompass(); // 关闭指南针

        app.mBMapMan.stop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        SelnotiaApplication app = (SelnotiaApplication) this.getApplication();
        // Relies on onCreate having built mLocationListener and mLocationOverlay in getCurrentPos.
        app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);

        mLocationOverlay.enableMyLocation(); // 打开定位
        mLocationOverlay.enableCompass(); // 打开指南针

        app.mBMapMan.start();
        super.onResume();
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this map.
        return false;
    }

    /**
     * Yellow marker for the chosen position as it was when the overlay was created.
     */
    class MapOverlay extends Overlay {
        /**
         * The field initializer reads the outer gps values once, so the marker stays put when they
         * change later.
         */
        GeoPoint    geoPoint = new GeoPoint( (int) (gps_lat * 1E6), (int)( gps_lng * 1E6));
        Paint       paint    = new Paint();

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {

            Point point = mMapView.getProjection().toPixels( geoPoint, null);

            paint.setTextSize(22);
            paint.setFakeBoldText(true);
            paint.setColor(Color.RED);

            // The bitmap's top-left corner is 20 px left of and 50 px above the point, so the
            // point falls 20 px in from the bitmap's left edge and 50 px down from its top.
            canvas.drawBitmap(marker, point.x - 20, point.y - 50, paint);

            paint.setAlpha( 100 );
        }
    }
}

/*
 * Shows one shop on a Baidu map, follows the device's position, draws a route from there to the
 * shop and lets a logged-in user propose a corrected shop position. The shop's coordinates come
 * from the launching Intent. When the Intent has none, they come from an HTTP request whose JSON
 * reply is cached in the local database. HTTP callbacks hand their replies to runnables posted on
 * updateUiHandler, and those runnables update the map. Each non-null location fix triggers
 * showBusRound, which picks a transit, walking or driving search by distance, and
 * MyMKSearchListener turns the results into a route overlay and the text in busLineText.
 * Correction uses two taps of one button: the first enters mod status and places a red cross that
 * short taps move, and the second posts old and new coordinates and, on success, moves the shop
 * marker to the cross.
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
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLine;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRoutePlan;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;

import selnotia.dbop.SelnotiaDb;
import selnotia.global.SelnotiaApplication;
import selnotia.http.HttpAsyn;
import selnotia.http.HttpAsynCallback;
import selnotia.util.GPSTool;
import selnotia.util.MyFormat;

import org.json.JSONObject;

public class ShopMapActivity extends MapActivity
{
  String tag = "ShopMapActivity-TAG";

  MapView mMapView = null;  
  LocationListener mLocationListener = null;
  MyLocationOverlay mLocationOverlay = null; 

  /**
   * Shop position in degrees; both stay 0 when the Intent carries none, and after an accepted
   * correction they take the red cross position.
   */
  double gps_lng = 0, gps_lat = 0;
  /**
   * Latest device position from mLocationListener; both are 0 until the first fix, so a distance
   * computed before then measures from longitude 0, latitude 0.
   */
  double cur_lng = 0, cur_lat = 0;
  /**
   * City passed to transitSearch; filled from the Intent, the shop JSON or the first
   * reverse-geocode result.
   */
  String city = null;

  /**
   * Bitmaps decoded once in initMapParam and drawn by MapOverlay and RedCrossOverlay on every map
   * redraw.
   */
  Bitmap marker = null; 
  Bitmap redCrossBm = null; 
 
  String shop_name = null;
  String shop_address= null;
  String shop_id = null;

  SelnotiaApplication app = null;

  TextView titleText = null;
  TextView busLineText = null;
  View busBtn = null;
  Button modPos = null;

  SelnotiaDb db_handler = null;
  long lastOnModStatus = 0;
  boolean bShowModTips = false;
  /**
   * Set while a correction POST is outstanding, so repeated taps on submit send one request;
   * cleared only after modGpsJson has handled the reply.
   */
  boolean bModGpsLoading = false;

  /**
   * Reply of the correction POST, stored by the HTTP callback and read by modGpsJson when this
   * runnable runs on updateUiHandler.
   */
  JSONObject retModJson = null;
  final Runnable mUpdateModGpsResults = new Runnable() {
    public void run() {
      modGpsJson();
      bModGpsLoading = false;
    }
  };

  String userName = null;
  String userPhone = null;
  String user_addr = null;
  String ibg_udid = null;

  
  /**
   * Replaced, not moved, by showShopPos, because MapOverlay fixes its point when it is
   * constructed.
   */
  MapOverlay markerOverlay = null;
  /**
   * True from confirming the correction dialog until a successful submit; switches the touch
   * listener and the mod button to correction behaviour.
   */
  boolean onModStatus = false;

  /**
   * In mod status, converts the touch pixel to a map point through the current projection.
   * Returning false leaves the event unconsumed, so the map still pans and zooms under the finger.
   */
  View.OnTouchListener mapViewTouchListener =  new View.OnTouchListener() {
    public boolean onTouch(View v, MotionEvent event) {
      if( onModStatus ) {
        Log.d(tag, "xy: "  + event.getX()  + "," + event.getY() );
        
        GeoPoint point = mMapView.getProjection().fromPixels( ( int)event.getX(), ( int)event.getY() ) ;
        Log.d(tag, "gps: " + point.getLongitudeE6() + "," + point.getLatitudeE6());
        
        Log.d(tag, "event-time:" + event.getEventTime() + ", down-time:"+event.getDownTime() );

        // a short tap (lifted within 100 ms) moves the red cross to the touched point
        if( event.getAction() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < 100 )
        {
          // The E6 values are divided back to degrees because showRedCross takes degrees, e.g.
          // 39915000 becomes 39.915.
          showRedCross( point.getLongitudeE6()/1e6, point.getLatitudeE6()/1e6 );
        }
        
      }// on mod status

      return false;
    }//touch-event
 
  };

  /**
   * Guards getShopInfo() against a second request while one is pending; cleared in mUpdateResults.
   */
  boolean bLoading = false;
  JSONObject retJson = null;  

  /**
   * Bound to the looper of the thread that constructs the activity; HTTP callbacks post runnables
   * here instead of touching views themselves.
   */
  final Handler updateUiHandler = new Handler();
  /**
   * Runs after shop info arrives. It re-adds the location overlay, which also resets zoomed so the
   * next route search zooms again, then redraws the shop marker at the possibly updated
   * coordinates.
   */
  final Runnable mUpdateResults = new Runnable() {
    public void run() {
      bLoading = false;

      getCurrentPos();
      showShopPos();
    }
  };

  /**
   * redCrossMaker is the cross now on the map; cross_lng and cross_lat hold its degrees and are
   * what a submit sends as the new position.
   */
  RedCrossOverlay redCrossMaker = null;
  RedCrossOverlay oldRedCrossMaker = null;
  double cross_lng = 0, cross_lat = 0;
  double old_lng = 0, old_lat = 0;

  /**
   * Lets showBusRound call showBusLineOnMap only on its first run after getCurrentPos, so later
   * fixes don't keep resetting the zoom level.
   */
  boolean zoomed = false;
  /**
   * Index of the transit plan shown by showBusLine, kept between 0 and the plan count minus one by
   * a modulo.
   */
  int  iLineNo = 0;
  MKTransitRouteResult busRouteResult = null;
  TransitOverlay transitOverlay = null;
  RouteOverlay routeOverlay = null;  
  /**
   * Whichever route overlay is on the map now, transit or plain, so each new result can remove it
   * before adding its own.
   */
  Overlay mRouteOverlay = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Must come before setContentView, because Android rejects window features requested after the
    // content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.shop_map);
    
    db_handler = new SelnotiaDb( this );
    initTitleArea();

    app = (SelnotiaApplication) this.getApplication();

    // The map manager lives on the application object and is created only once, so later
    // activities reuse it; start is still called each time.
    if (app.mBMapMan == null) {
      app.mBMapMan = new BMapManager(getApplication());
      app.mBMapMan.init(app.mStrKey, new SelnotiaApplication.MyGeneralListener());
    }
    app.mBMapMan.start();
    super.initMapActivity( app.mBMapMan );

    mMapView = (MapView) findViewById( R.id.bmapView );
    mMapView.setBuiltInZoomControls(true);
    mMapView.setDrawOverlayWhenZooming( true );
    mMapView.setOnTouchListener( mapViewTouchListener );

    // Reads the shop id, name, city and coordinates from the Intent before the coordinate test
    // below.
    initMapParam();

    
    // Creates the location overlay and listener here because onResume, which follows onCreate,
    // enables them.
    getCurrentPos();

    // The sum treats default zero coordinates as missing: an Intent without gps values gives 0+0,
    // which fails the test and starts the HTTP fetch.
    if( gps_lng+gps_lat > 1 )
      showShopPos(); 
    else 
      getShopInfo();

  }

  /**
   * Wires the title bar: back finishes, the mod button either enters mod status or submits, the
   * bus button shows or hides the route text, and tapping the text steps to the next transit plan.
   */
  void initTitleArea()
  {
    View titleAreaView = findViewById( R.id.title_area );
    if( null != titleAreaView )
      titleAreaView.setVisibility( View.VISIBLE );
    Button retBtn = (Button)findViewById( R.id.ret_btn );
    titleText = (TextView)findViewById( R.id.inner_title );
    busLineText = (TextView)findViewById( R.id.bus_line );

    if( null != titleText )
      titleText.setText( "查看地图" );

    if( null != retBtn )
      retBtn.setOnClickListener( new View.OnClickListener() {
        public void onClick( View v ) {
          finish();
        }
      });

    modPos = (Button)findViewById( R.id.mod_btn );
    if( null != modPos ) {
      modPos.setVisibility( View.VISIBLE );
      modPos.setOnClickListener( new View.OnClickListener() {
        public void onClick( View v ) {
          // 点击修正
          if( !onModStatus ) {
            setModStatus();
          }
          else {// 提交处理 
            submitNewShopPos();
          }
        }
      });
    }

    busBtn = findViewById( R.id.bus_btn );
    // The route text starts hidden until the bus button is pressed.
    busLineText.setVisibility( View.GONE );
    busBtn.setOnClickListener( new View.OnClickListener() {
      public void onClick(View v) {
        
        if( busLineText.getVisibility()== View.VISIBLE ) {
          busLineText.setVisibility( View.GONE );
        }
        else {
          busLineText.setVisibility( View.VISIBLE );
          showBusLineOnMap();
          // Centres on the shop after showBusLineOnMap has picked a zoom level from the distance.
          animateTo( gps_lng, gps_lat );
        }// else
        
      }// click
    });

    busLineText.setOnClickListener( new View.OnClickListener() {
      public void onClick(View v) {
        // Advances to the next transit plan, wrapping to the first, then zooms again; without a
        // transit result showBusLine returns at once.
        showBusLine( true );
        showBusLineOnMap();
      }
      
    });      

  }// init title area

  /**
   * Asks for confirmation first. Only on confirm does it switch the button to submit, zoom to 18,
   * drop the red cross on the current shop position and centre the map there.
   */
  void setModStatus()
  {
    new AlertDialog.Builder( ShopMapActivity.this)
        .setTitle( getResources().getString( R.string.mod_shop_loc_title ) )
        .setMessage(getResources().getString( R.string.mod_shop_loc_tips ) + "")
        .setPositiveButton("确定", new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int which) {
              
            modPos.setText( "提交" );
            mMapView.getController().setZoom( 18 );

            // 在当前位置添加一个红叉图标，以供用户移动
            showRedCross( gps_lng, gps_lat );
            // Set only on confirm, so after a cancel the touch listener still ignores taps.
            onModStatus = true;

            GeoPoint geoPoint=new GeoPoint( (int)( gps_lat * 1e6) ,  ( int)( gps_lng * 1e6) );

            mMapView.getController().animateTo( geoPoint );
                
            
          }
        })
        .setNegativeButton("取消",
            new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show(); 

    // Set as soon as the dialog is shown, whichever button the user then picks.
    bShowModTips = true;
    
  }// void set-mod-status

  void submitNewShopPos()
  {
    // When checkLogined opens the login screen instead, nothing is sent and the user must tap
    // submit again after logging in.
    if( checkLogined() ) {
      saveModGpsLog();
    }
  }

  /**
   * Applies the correction reply on the UI thread. On ret true, the cross becomes the shop
   * position and the mod state is left; otherwise a toast reports the failure.
   */
  void modGpsJson()
  {
    try {

      JSONObject json = retModJson;

      if( null!= json && json.getBoolean( "ret" ) ) {
        Toast.makeText( ShopMapActivity.this, "保存纠错纪录成功，客服会在2天内完成审核。", Toast.LENGTH_LONG).show();   
        // The cross coordinates are copied before showShopPos, so the rebuilt marker is drawn at
        // the cross.
        gps_lng = cross_lng;
        gps_lat = cross_lat;
        showShopPos();
        if( null != redCrossMaker )
          this.mMapView.getOverlays().remove(redCrossMaker);
        modPos.setText("纠错");
        onModStatus = false;
        
      }
      else {
        // A null reply gives a message without a reason; msg is read only when a JSON object came
        // back.
        Toast.makeText( ShopMapActivity.this, "保存纠错纪录失败！" + (( null!= json)?"原因:"+json.getString("msg"):""), Toast.LENGTH_SHORT).show();   
      }
      
    }
    catch( Exception ex ) {
      // Any JSON error, such as a missing ret key, is only logged and leaves mod status unchanged.
      Log.d( tag, "" + ex.getLocalizedMessage() );
    }
  }

  /**
   *  向服务器发送纠错纪录的请求 
   */
  protected void saveModGpsLog() {
    // Sends cross_* as the new and gps_* as the old coordinates, together with ibg_udid, which
    // checkLogined loaded just before.
    if (!bModGpsLoading) {
      bModGpsLoading = true;

      String shopHost = getResources().getString(R.string.shop_service_host);
      String shopUrl = getResources().getString(R.string.mod_shop_gps_url);

      String url = "http://" + shopHost + shopUrl ;
      Log.d(tag, "url:" + url);

      // Reloads the user fields so the POST carries the current database values.
      getUserInfoOldValue(); 

      HttpAsyn asyn = new HttpAsyn(db_handler);
      asyn.getJsonByPostFunc( url, new HttpAsynCallback() {
        public void dealWithData(JSONObject json) {
          retModJson = json;
          // The callback only stores the reply and posts, so modGpsJson and the reset of
          // bModGpsLoading run on updateUiHandler.
          updateUiHandler.post( mUpdateModGpsResults );
        }}, "shop_id", shop_id,
            "name", shop_name, 
            "phone_uid", ibg_udid, 
            "new_lng", cross_lng, 
            "new_lat", cross_lat, 
            "old_lng", gps_lng, 
            "old_lat", gps_lat, 
            "user_name", userName, 
            "phone", userPhone, 
            "addr", user_addr  
      );

    }
  }


  void getUserInfoOldValue()
  {
    userName = db_handler.queryOnlyValue( "user-name" );
    userPhone = db_handler.queryOnlyValue( "user-phone" );
    user_addr = db_handler.queryOnlyValue( "p-user-address" );

    // Missing values become empty strings, so no POST parameter is null.
    userName = ( userName == null ) ? "" : userName;
    userPhone = ( userPhone == null ) ? "" : userPhone;
    user_addr = ( user_addr == null ) ? "" : user_addr;
  
  }

  /**
   * Treats the user as logged in when the stored login_phone equals the stored ibg_udid; a missing
   * login_phone counts as logged out. Otherwise it shows a toast, opens UserLoginActivity with
   * request code 1 and returns false. It also loads ibg_udid as a side effect, which saveModGpsLog
   * reads.
   */
  boolean checkLogined()
  {
    boolean bLogined = true; 

    String udid = db_handler.queryOnlyValue("login_phone");
    ibg_udid = db_handler.queryOnlyValue("ibg_udid");
    Log.d(tag, "udid:" + udid + " ibg_udid:" + ibg_udid);
    if (udid == null || !udid.equals( ibg_udid ) ) {
      Toast.makeText(ShopMapActivity.this, getResources()
          .getString(R.string.not_login_info2), Toast.LENGTH_LONG).show();
      Intent intent = new Intent(ShopMapActivity.this,
          UserLoginActivity.class);
      startActivityForResult(intent, 1);
      bLogined = false; 
    }

    return bLogined;
  }

  void initMapParam()
  {
    marker =  BitmapFactory.decodeResource( getResources(), R.drawable.marker_y );
    redCrossBm =  BitmapFactory.decodeResource( getResources(), R.drawable.red_cross );
    
    Intent intent = this.getIntent();

    shop_id = intent.getStringExtra( "shop_id" );
    // Missing doubles default to 0, which onCreate reads as no position.
    gps_lng = intent.getDoubleExtra( "gps_lng", 0 );
    gps_lat = intent.getDoubleExtra( "gps_lat", 0 );
    shop_name = intent.getStringExtra( "shop_name" );
    city = intent.getStringExtra( "city" );
    
  }

  /**
   * Replaces the marker overlay so it picks up the current gps_* values, then centres on the shop
   * at zoom 18.
   */
  void showShopPos()
  {

    if( null != markerOverlay )
      this.mMapView.getOverlays().remove( markerOverlay );  

    markerOverlay = new MapOverlay();
    mMapView.getOverlays().add( markerOverlay );

    Log.d( tag, "gps:" + gps_lng + "," + gps_lat );
    // Degrees to microdegrees with truncation: latitude 39.9151234 gives 39915123.
    GeoPoint pt = new GeoPoint((int)(gps_lat*1e6) , (int)(gps_lng*1e6) );

    mMapView.getController().animateTo(pt);
    
    mMapView.getController().setZoom(18);

  }

  /**
   * Puts the location overlay at the end of the overlay list, creating it and the listener only
   * once.
   */
  void getCurrentPos() {

    // A second call (after the shop info arrives) keeps the overlay and listener onResume enabled.
    if( null != mLocationOverlay )
      mMapView.getOverlays().remove( mLocationOverlay );
    else
      mLocationOverlay = new MyLocationOverlay( this, mMapView);
    mMapView.getOverlays().add(mLocationOverlay);

    // Resetting zoomed makes the next showBusRound zoom to fit the distance once more.
    zoomed = false;
 
    if( null == mLocationListener )
    mLocationListener = new  LocationListener(){
      public void onLocationChanged(Location location) {
         if (location != null){
           cur_lng = location.getLongitude();  
           cur_lat = location.getLatitude();
            
           Log.d( tag, "cur pos:" + cur_lng + "," + cur_lat );
           // Each non-null fix starts a new route search from the new position.
           showBusRound();
         }              
      }
    };
    
  }// get current pos



  /**
   * Called from the HTTP callback. It copies name and address, then reads the coordinates and city
   * in an inner try, so a reply without gps fields keeps the Intent values. A successful reply is
   * cached under shop_info: plus the shop id, and the UI update is posted whether or not ret was
   * true.
   */
  protected void getShopInfo( JSONObject json )
  {
    try {

      if( null != json && json.getBoolean( "ret" ) ){
        shop_name = json.getString( "name" );
        shop_address = json.getString( "address" );
        try{
          gps_lng = json.getDouble( "gps_lng" );
          gps_lat = json.getDouble( "gps_lat" );
          city = json.getString( "city" );
        }catch( Exception ex ) { ; }

        // save to db cache 
        boolean bSave = db_handler.forceSaveKeyValue( "shop_info:"+shop_id, json.toString(), "" ); 
        Log.d( tag, "save shop_info to dbcache:" + bSave );
      }
      
      // Posting clears bLoading and rebuilds the location overlay and marker on updateUiHandler.
      updateUiHandler.post( mUpdateResults );
      
    }
    catch( Exception ex ) {
      Log.d( tag, ex.getMessage() );
    }

  } // get shop info 
  
  protected void getShopInfo()
  {

    // Sends shop_id with from=user; the reply goes to getShopInfo(JSONObject).
    if( !bLoading ) {
      bLoading = true;

      String shopHost = getResources().getString(R.string.shop_service_host);
      String shopUrl = getResources().getString(R.string.shop_info_url);

      String url = "http://" + shopHost + shopUrl ;
      Log.d(tag, "url:" + url);

      HttpAsyn asyn = new HttpAsyn(db_handler);
      asyn.getJsonByPostFunc( url, new HttpAsynCallback() {
        public void dealWithData(JSONObject json) {
          retJson = json;
          getShopInfo( json );
        }}, "shop_id", shop_id, "from", "user"  );

    }

  } // get shop info 

  /**
   * Replaces any existing cross overlay with one at the given degrees and stores them in cross_*,
   * which a submit reads; invalidate makes the map redraw at once.
   */
  void showRedCross( double lng, double lat )
  {
    Log.d( tag, "into showRedCross!" );

    cross_lng = lng; cross_lat = lat;

    if( redCrossMaker != null ) {

      oldRedCrossMaker = redCrossMaker;
      old_lng = cross_lng;
      old_lat = cross_lat;
      
      this.mMapView.getOverlays().remove( redCrossMaker );
    }

    redCrossMaker = new RedCrossOverlay( lng, lat );
    mMapView.getOverlays().add( redCrossMaker );
    mMapView.invalidate();
  }

  /**
   * Searches a route from the device to the shop with a new MKSearch on each call. It picks the
   * mode from the straight-line distance: above 500 and below 20000 metres is transit, up to 500
   * is walking, 20000 or more is driving. Results arrive in MyMKSearchListener.
   */
  void showBusRound()
  {
    MKSearch mkSearch = new MKSearch();
    mkSearch.init( app.mBMapMan, new MyMKSearchListener() );

    mkSearch.setTransitPolicy(4);

    MKPlanNode start = new MKPlanNode();    
    start.pt = new GeoPoint( (int)(cur_lat*1e6),  (int)(cur_lng*1e6)  );

    MKPlanNode end = new MKPlanNode(); 
    end.pt = new GeoPoint( (int)(gps_lat*1e6), (int)(gps_lng*1e6)  );

    int distance = (int) GPSTool.calcDistance( cur_lng, cur_lat, gps_lng, gps_lat )  ; 

    if( city == null ) {
      // the city is resolved from the shop position; the result triggers a new search
      mkSearch.reverseGeocode( end.pt ); 
    }

    // Worked cases: 3000 m gives a transit search, 500 m or 400 m a walking search, 20000 m or
    // 25000 m a driving search.
    if( distance > 500 && distance < 20000 )
      mkSearch.transitSearch(  city, start, end  );
    else if ( distance < 20000 )
      mkSearch.walkingSearch( null, start, null, end );
    else
      mkSearch.drivingSearch( null, start, null, end );

    if( !zoomed ) {
      zoomed = true;
      showBusLineOnMap();
    }
  }

  /**
   *  显示当前地点与当前位置的范围，方便用户查看
   */
  void showBusLineOnMap()
  {
    // Picks a zoom level from the straight-line distance between device and shop. Each band
    // excludes its upper bound, so 500 m gives 17 and 2000 m gives 15.
    int distance = (int) GPSTool.calcDistance( cur_lng, cur_lat, gps_lng, gps_lat )  ; 

    if( distance < 500 ) { mMapView.getController().setZoom(18);}
    else if( distance < 1000 ) { mMapView.getController().setZoom(17);}
    else if( distance < 3500 ) { mMapView.getController().setZoom(15); }
    else if( distance < 8000 ) { mMapView.getController().setZoom(14); }
    else if( distance <  13000 ) { mMapView.getController().setZoom(13); }
    else if( distance <  20000 ) { mMapView.getController().setZoom(12); }
    else if( distance <  50000 ) { mMapView.getController().setZoom(9); }
    else if( distance < 1000000 ) { mMapView.getController().setZoom(7); }
    else { mMapView.getController().setZoom(5); } 
  }

  void animateTo( double lng, double lat )
  {
    GeoPoint pt = new GeoPoint( (int)(lat*1e6), (int)(lng*1e6) );
    mMapView.getController().animateTo( pt );
  }

  @Override
  protected void onPause()
  {
    SelnotiaApplication app = (SelnotiaApplication) this.getApplication();
    // Stops location updates, overlay tracking and the map manager while the activity is hidden;
    // onResume undoes each step.
    app.mBMapMan.getLocationManager().removeUpdates( mLocationListener );
    // disable location
    mLocationOverlay.disableMyLocation();
    // disable compass
    mLocationOverlay.disableCompass();

    app.mBMapMan.stop();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    SelnotiaApplication app = (SelnotiaApplication) this.getApplication();
    // Relies on onCreate having created mLocationListener and mLocationOverlay through
    // getCurrentPos.
    app.mBMapMan.getLocationManager().requestLocationUpdates( mLocationListener );

    // get my location
    mLocationOverlay.enableMyLocation();
    // update compass
    mLocationOverlay.enableCompass();

    app.mBMapMan.start();
    super.onResume();
  }

  @Override
  protected boolean isRouteDisplayed()
  {
      return false;
  }
  

  /**
   * Shows transit plan iLineNo and replaces the current route overlay. With bChange the index
   * moves one forward and wraps, e.g. with 3 plans, index 2 gives (1+2)%3 = 0. It writes a
   * numbered HTML list of the plan's lines and a walking total into busLineText.
   */
  public void showBusLine(boolean bChange)
  {
   // Returns at once after a walking or driving result, since those set busRouteResult to null.
   if( null == busRouteResult || null== mMapView||null==mMapView.getOverlays() ) return;
    
   iLineNo = ( (bChange ? 1 : 0) + iLineNo )%busRouteResult.getNumPlan();
 
      if (mMapView != null && mMapView.getOverlays()!=null && mRouteOverlay!=null) {
        mMapView.getOverlays().remove(mRouteOverlay);
      }
      transitOverlay = new TransitOverlay(this, mMapView);
      transitOverlay.setData( busRouteResult.getPlan(iLineNo) );
      mMapView.getOverlays().add(transitOverlay);
      mRouteOverlay = transitOverlay;
      mMapView.invalidate();

      MKTransitRoutePlan plan = busRouteResult.getPlan(iLineNo);

      Log.d( tag, "bus-plan:" + plan.getContent() );
      String content = "";
      for( int i = 0 ; i< plan.getNumLines(); i++ ) {
        MKLine line = plan.getLine( i );
        String title = line.getTitle();
        if( title != null ) {
          // Keeps only the part of a line title before the first '(', e.g. "12(North-South)"
          // becomes "12".
          int paren = title.indexOf( '(' );
          if( paren >= 0 ) title = title.substring( 0, paren );
        }
        else title="";
        // Each entry holds the title, the number of stops passed, a friendly distance and the
        // boarding and alighting stops; entries after the first are separated by <br/>.
        content += ( (i!=0)?"<br/>":"") + (i+1) + ": 乘<font color=blue>" + title + "</font>(" + 
            line.getNumViaStops() + "站,"+
            MyFormat.getFriendlyDistance( line.getDistance() ) + 
            ")：<font color=red>" + line.getGetOnStop().name + "</font>－＞<font color=#4F94CD>" + 
            line.getGetOffStop().name + "</font>";
      }

      // Sums the distances of the plan's routes as the walking figure; routes of 300 and 200 are
      // reported as 500 through getFriendlyDistance.
      int len = 0;
      for( int i= 0 ; i< plan.getNumRoute(); i++ ) {
        len += plan.getRoute( i ).getDistance();
      }

      Log.d( tag, "公交路线：" + content );
      busLineText.setText(Html.fromHtml(
        "<font color=red>公交路线(方案"+ busRouteResult.getNumPlan() +"-"+ (iLineNo+1)  + 
            ")：</font>" + " 需步行：<font color=green>" + 
              MyFormat.getFriendlyDistance( len ) + 
              "</font> <br/>" + content ) 
      ) ;
  }

  /**
   * Receives MKSearch results: an address result fills city and reruns the search, and route
   * results replace mRouteOverlay.
   */
  class MyMKSearchListener implements MKSearchListener {

    @Override
    public void onGetAddrResult(MKAddrInfo res, int iError) {
      // 找到最接近的
      if( res == null || res.poiList == null || res.poiList.size() <= 0 )
          return;
        
      // Takes the city of the first POI; once city is set, the rerun skips reverse geocoding.
      city = res.poiList.get(0).city;

      showBusRound();
    }

    @Override
    public void onGetDrivingRouteResult(MKDrivingRouteResult res, int iError)
    {

      if (res == null) {
        Log.d( tag,"onGetWalkingRouteResult ret failed! flag:"+iError);
        return;
      }

      if( mMapView == null ) return;

      // Clearing the transit result makes later busLineText taps do nothing until a transit result
      // comes back.
      busRouteResult = null;

      if( null!=mRouteOverlay ) mMapView.getOverlays().remove( mRouteOverlay );

      routeOverlay = new RouteOverlay( ShopMapActivity.this, mMapView);
      // 此处仅展示一个方案作为示例
      routeOverlay.setData( res.getPlan(0).getRoute(0));
      routeOverlay.setDrawFocusedItem( true );

      mRouteOverlay = routeOverlay;

      mMapView.getOverlays().add( routeOverlay );

    }

    @Override
    public void onGetPoiResult(MKPoiResult res, int type, int iError) {
    }

    @Override
    public void onGetTransitRouteResult(MKTransitRouteResult res, int iError) {
      if (res == null) {
        Log.d( tag, "onGetTransitRouteResult ret failed! flag:" + iError );
        return;
      }
      
      // Stores the result for later taps and shows plan iLineNo without advancing it.
      busRouteResult = res;
      showBusLine( false );
      
    }

    @Override
    public void onGetWalkingRouteResult(MKWalkingRouteResult res, int iError) {

      if (res == null) {
        Log.d( tag,"onGetWalkingRouteResult ret failed! flag:"+iError);
        return;
      }

      if( mMapView == null ) return;

      busRouteResult = null;

      if( null!=mRouteOverlay ) mMapView.getOverlays().remove( mRouteOverlay );

      routeOverlay = new RouteOverlay( ShopMapActivity.this, mMapView);
      // 此处仅展示一个方案作为示例
      routeOverlay.setData( res.getPlan(0).getRoute(0));

      mRouteOverlay = routeOverlay;

      mMapView.getOverlays().add( routeOverlay );

      // Walking results only report the first plan's distance; no line list is built.
      busLineText.setText( Html.fromHtml("<font color=red>步行可达！</font> 需步行：<font color=green>" + 
            MyFormat.getFriendlyDistance( res.getPlan( 0 ).getDistance() ) + "</font>" ) ) ;

    }

    @Override
    public void onGetBusDetailResult(MKBusLineResult result, int iError) {
    }
    
    @Override
    public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
    }
  }


  /**
   * Draws the shop marker bitmap and a starred shop name at a point fixed from gps_* when the
   * overlay is constructed. setColor resets alpha to opaque on each draw, so the bitmap is drawn
   * opaque and only the text after setAlpha(100) is translucent.
   */
  class MapOverlay extends  com.baidu.mapapi.Overlay {

    GeoPoint geoPoint = new GeoPoint( (int)(gps_lat*1e6),  ( int)(gps_lng*1e6) );
    Paint paint = new Paint();
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
      Point point = mMapView.getProjection().toPixels( geoPoint, null );

      paint.setTextSize( 22 );
      paint.setFakeBoldText( true );
      paint.setColor( Color.RED );
      
      // Offsets are screen pixels from the projected point, so the marker follows pans and zooms.
      canvas.drawBitmap( marker, point.x-20,  point.y-50 , paint );

      paint.setAlpha(100);
      canvas.drawText( "★"+shop_name, point.x, point.y, paint );
    }
  
  }// map overlay

 
 /**
  * Draws the red cross bitmap 60 pixels up and left of a point fixed at construction; showRedCross
  * moves the cross by creating a new instance.
  */
 class RedCrossOverlay extends com.baidu.mapapi.Overlay {
    
    GeoPoint geoPoint = null;
    Paint paint = new Paint();
    public RedCrossOverlay( double gps_lng, double gps_lat )
    {
      super();
      geoPoint = new GeoPoint( (int)(gps_lat*1e6),  ( int)(gps_lng*1e6) );
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
     
      Point point = mMapView.getProjection().toPixels( geoPoint, null );

      canvas.drawBitmap(  redCrossBm, point.x-60,  point.y-60 , paint );

    }

  }// red-cross-overlay

}// shop-map-act

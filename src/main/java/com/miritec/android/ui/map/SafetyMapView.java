/*
 * Hosts the family, help-office and offender overlays on a map view whose context must be a
 * BaseMapActivity, and keeps them in step with that activity's service. Construction adds the
 * three overlays. Layout passes call updateFamilyOverlay until a non-empty family has been framed,
 * and on size changes they refresh the office overlays and toggle satellite mode.
 * updateFamilyOverlay rebuilds the family pins and, when the pin count changes, picks a zoom and
 * center that fit them. updatePublicOfficesOverlay applies the active member's map settings at
 * once but debounces the office and offender pin reloads through one delayed Runnable.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.RemoteException;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.safetymap.R;
import com.miritec.android.safetymap.service.Life360ServiceInterface;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.utils.Log;

public class SafetyMapView extends MapView {

	/**
	 * zoomIn and zoomOut stay between MIN_ZOOM and MAX_ZOOM. onLayout turns on satellite at
	 * SAT_ZOOM or above. The family framing never picks a zoom below DEFAULT_ZOOM, and office pins
	 * reload only above MIN_OFFENDER_ZOOM.
	 */
	public static final int MAX_ZOOM = 20;
	public static final int MIN_ZOOM = 4;
	public static final int SAT_ZOOM = 18;
	public static final int DEFAULT_ZOOM = 15;
	public static final int MIN_OFFENDER_ZOOM = 12;
	
	private static final String LOG_TAG = "SafetyMapView";

    /**
     * Quiet period in milliseconds that must follow the latest updatePublicOfficesOverlay call
     * before office pins reload.
     */
    private final static int OFFICE_UPDATE_DELAY = 2000;
    
    private BaseMapActivity _ctx = null;
    private FamilyOverlay _overlayFamily = null;
    private HelpOverlay _overlayPublicOffices = null;
    private OffendersOverlay offendersOverlay;
    /**
     * Time of the latest updatePublicOfficesOverlay call, read by the pending Runnable to decide
     * whether to run or wait longer.
     */
    private long lastPublicUpdateCall;
    /**
     * The queued debounce Runnable, or null when none is pending, so at most one is posted at a
     * time.
     */
    private Runnable postOfficeDelayed;
    
    /**
     * Pin count at the last framing. It is 0 until a non-empty family is framed or after a failed
     * service call, and while 0 onLayout keeps calling updateFamilyOverlay.
     */
    private int lastUpdateMemberCount = 0;
    /**
     * Stays true until the first framing has set zoom and center, so later member-count changes
     * leave the user's view alone except when all members share one spot.
     */
    private boolean initialLoadOfMap = true;
    
    public SafetyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any context that is not a BaseMapActivity fails this cast with a ClassCastException.
        _ctx = (BaseMapActivity)context;
        initOverlays();
    }
    
    public SafetyMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _ctx = (BaseMapActivity)context;
        initOverlays();
    }
    
    public SafetyMapView(Context context, String apiKey) {
        super(context, apiKey);
        _ctx = (BaseMapActivity)context;
        initOverlays();
    }
    
    /**
     * Creates each overlay only if absent. Overlays draw in list order, so family pins, added
     * last, are drawn above offender and office pins.
     */
    void initOverlays(){
        if(offendersOverlay == null){
            offendersOverlay = new OffendersOverlay(_ctx.getResources().getDrawable(R.drawable.pin_offender), _ctx, this);
            getOverlays().add(offendersOverlay);
        }
        
    	if(_overlayPublicOffices == null) {
            _overlayPublicOffices = new HelpOverlay(_ctx.getResources().getDrawable(R.drawable.pin_police), _ctx, this);
            getOverlays().add(_overlayPublicOffices);
        }
    	
    	if(_overlayFamily == null) {
    	    
    		_overlayFamily = new FamilyOverlay(_ctx, this);
    		// A marker with no member data gives the pin height, passed as the balloon's bottom
    		// offset.
    		Drawable defaultMarker = new FamilyMemberDrawable(_ctx, _ctx.getFamilyPhotoCache(), null, null); // only used to measure the marker height
      		int markerHeight = defaultMarker.getIntrinsicHeight();
      		
          	_overlayFamily.setBalloonBottomOffset(Math.abs(markerHeight));
      
            getOverlays().add(_overlayFamily);
        }
    }
    /**
     * update the Family overlay
     */
    public void updateFamilyOverlay() {

    	// With no service nothing is rebuilt; only the redraw at the end is requested.
    	Life360ServiceInterface service = _ctx.getService();
    
    	if(service != null){
       		// Recreates the family overlay the same way initOverlays does if it is missing.
       		if(_overlayFamily == null) {
	    	    
	    		_overlayFamily = new FamilyOverlay(_ctx, this);
	    	
	    		Drawable defaultMarker = new FamilyMemberDrawable(_ctx, _ctx.getFamilyPhotoCache(), null, null); // only used to measure the marker height
	      		int markerHeight = defaultMarker.getIntrinsicHeight();
	      		
	          	_overlayFamily.setBalloonBottomOffset(Math.abs(markerHeight));
	      
	            getOverlays().add(_overlayFamily);
	        }
       		
       		_overlayFamily.updatePins();
        	
            // The zoom formula below uses the view height, so framing waits until the view has
            // been laid out; onLayout calls again while lastUpdateMemberCount is 0.
            if(getHeight() > 0) {
                try {
                	// figure out what the current zoom level is & if we should reset the zoom level
                    GeoPoint gMe = null;
                    
                    int displayMembers = 0;
                    
                    // Extremes start inverted so the first pin sets both the minimum and maximum.
                    int minLat = Integer.MAX_VALUE;
                    int maxLat = Integer.MIN_VALUE;
                    int minLong = Integer.MAX_VALUE;
                    int maxLong = Integer.MIN_VALUE;
                    
                    FamilyMember me = _ctx.getService().getActiveFamilyMember();
                    
                  	int overlayCount = _overlayFamily.size();
                    for (int i = 0; i < overlayCount; i++) {
                    	_overlayFamily.getItem(i).getUserID();
                    	GeoPoint memberLoc = _overlayFamily.getItem(i).getPoint();
                        // The first pin is kept as a fallback center for when the active member
                        // has no location.
                        if (gMe == null){
                            // in case we don't have location of active member
                            gMe = memberLoc;
                        }
                        
                        displayMembers++;
                        
                        minLat = Math.min(minLat, memberLoc.getLatitudeE6());
                        maxLat = Math.max(maxLat, memberLoc.getLatitudeE6());
                        minLong = Math.min(minLong, memberLoc.getLongitudeE6());
                        maxLong = Math.max(maxLong, memberLoc.getLongitudeE6());
                        
                    }
                    
                    // Framing reruns only when the pin count changes, e.g. 3 pins followed by 3
                    // pins leaves the view as it is.
                    if(lastUpdateMemberCount != displayMembers) {
                    	
               	        if(displayMembers > 0){
                    	
	                        lastUpdateMemberCount = displayMembers;
	                        
	                        int latSpan = maxLat - minLat;
	                        int lonSpan = maxLong - minLong;
	                        int wideSpan = Math.max(latSpan, lonSpan);
	                        GeoPoint memberCenter = new GeoPoint((minLat + maxLat) / 2, (minLong + maxLong) / 2);
	                        
	                        int newZoomLevel = getZoomLevel();
	                        
	                        if (wideSpan > 0) {
	                            
	                           	// Example: a widest span of 180000 microdegrees gives 1000, and a
	                           	// 512-pixel height gives 2. log2(2000) is about 10.97, minus 0.1
	                           	// truncates to 10, plus 1 gives 11. The result never exceeds the
	                           	// current zoom.
	                           	double latPercentageSpan = 180000000 / (double)(wideSpan);
	                            double mapAngleSpan = (double)getHeight() / (double)256;
	                           
	                            newZoomLevel = Math.min(newZoomLevel, 
	                                    ((int)(Math.log(latPercentageSpan * mapAngleSpan)/Math.log(2d) - 0.1))+1
	                                    );
	                            
	                            // Example: 11 is below 15, so the zoom becomes 15 and the center
	                            // moves to the active member's location, or to the first pin if
	                            // there is none.
	                            if (newZoomLevel < DEFAULT_ZOOM) { 
	                                newZoomLevel = DEFAULT_ZOOM;
	                                memberCenter = gMe;
	                                if (me != null) {
	    	                            Location meLocation = me.getLocation();
	    	                        	if (meLocation != null) {
	    	                        		memberCenter = new GeoPoint(
	    	                        		        (int)(meLocation.getLatitude() *1e6), (int)(meLocation.getLongitude() *1e6));
	    	                        	}
	                                }
	                            }
	                            
	                            // Zoom and center are applied only on the first framing;
	                            // afterwards the computed values are dropped.
	                            if (initialLoadOfMap) {
	                            	getController().setZoom(newZoomLevel);
	                            	getController().setCenter(memberCenter);
	                                initialLoadOfMap = false;
	                            }
	                            
	                        } else {
	                            // All shown members share a single location
	                           if (initialLoadOfMap) {
	                            	// Here newZoomLevel is still the current zoom, so later
	                            	// updates only recenter on the shared spot.
	                            	getController().setZoom(DEFAULT_ZOOM);
		                            getController().setCenter(memberCenter);
		                            initialLoadOfMap = false;
	                           } else {
	                        	   getController().setZoom(newZoomLevel);
	                        	   getController().setCenter(memberCenter);
	                           }
	                        }
                            
               	        }
                    }
                   
                    if (_overlayFamily.size() == 1) {
        	    		 // A lone pin is selected automatically.
        	    		 setSelected(_overlayFamily.getItem(0).getUserID());
        	    	}
                    
                } catch (RemoteException e) {
                    // Resetting the count lets the next layout pass retry the update.
                    Log.e(LOG_TAG, "Unable to get new family info", e);
                    lastUpdateMemberCount = 0;
                }
                
            }
        }
    	
    	// Asks for a redraw from any thread, even when the service was unavailable.
    	postInvalidate();
    }

    public void clearFamilyOverlay() {
        _overlayFamily.updatePins();
    }
    
    

	/**
	 * Visibility flags apply at once and are all false when there is no active member. Pin reloads
	 * are debounced: calls at 0 ms and 1500 ms leave the Runnable, first run at 2000 ms, waiting
	 * 1500 ms more, so it reloads at 3500 ms.
	 */
	public void updatePublicOfficesOverlay() {

    	Life360ServiceInterface service = _ctx.getService();
        
    	if(service != null){
            try {
                FamilyMember activeMemeber = service.getActiveFamilyMember();
                
                
                if(offendersOverlay == null){
                    offendersOverlay = new OffendersOverlay(_ctx.getResources().getDrawable(R.drawable.pin_police), _ctx, this);
                    getOverlays().add(offendersOverlay);
                }
                
                offendersOverlay.show(activeMemeber != null && activeMemeber.mapOffenders);
                
                if(_overlayPublicOffices == null){
                    _overlayPublicOffices = new HelpOverlay(_ctx.getResources().getDrawable(R.drawable.pin_police), _ctx, this);
                    getOverlays().add(_overlayPublicOffices);
                }
                
                _overlayPublicOffices.showHospitals(activeMemeber != null && activeMemeber.mapHospitals);
                _overlayPublicOffices.showPolice(activeMemeber != null && activeMemeber.mapPolice);
                _overlayPublicOffices.showFire(activeMemeber != null && activeMemeber.mapFire);
                
            } catch (RemoteException e) {
                // On failure the earlier show flags stay as they were, but the reload is still
                // scheduled.
                Log.e(LOG_TAG, "Could not check map permissions for active user.", e);
            }
    		
            lastPublicUpdateCall = System.currentTimeMillis();
			if(postOfficeDelayed == null){
				// debounce: only refresh the offices once no update was requested for OFFICE_UPDATE_DELAY ms
				postOfficeDelayed = new Runnable() {
					@Override
					public void run() {
						
						long timeSinceUpdate = System.currentTimeMillis() - lastPublicUpdateCall;
						
						if(timeSinceUpdate >= OFFICE_UPDATE_DELAY){
							
							// At zoom 12 or below no pins load, and the Runnable is still cleared.
							if(getZoomLevel() > MIN_OFFENDER_ZOOM){
								_overlayPublicOffices.updatePins();
								// Offender pins reload only after the help overlay reports its
								// sync finished.
								_overlayPublicOffices.setOnSyncComplete(new ASyncOverlay.SyncCompleteListener() {
									@Override
									public void syncComplete() {
										if(offendersOverlay != null){
											offendersOverlay.updatePins();
										}
									}
								});
							}
							
							// Clearing the field lets the next call post a fresh Runnable.
							postOfficeDelayed = null;
						}else{
							// Waits out the rest of the quiet period, never less than 100 ms.
							postDelayed(postOfficeDelayed, Math.max(100, OFFICE_UPDATE_DELAY - timeSinceUpdate));
						}
					}
				};
				
				postDelayed(postOfficeDelayed, OFFICE_UPDATE_DELAY);
			}
    	}
	}
	

    public HelpOverlay getHelpOverlay(){
        return _overlayPublicOffices;
    }
    
    public OffendersOverlay getOffendersOverlay(){
        return offendersOverlay;
    }
    
    public FamilyOverlay getFamilyOverlay(){
        return _overlayFamily;
    }

	/**
	 * Returns false if there is no family overlay; otherwise returns the family overlay's own
	 * result for this user id.
	 */
	public boolean setSelected(String userId) {
		
		if(_overlayFamily == null) {
	        Log.e(LOG_TAG, "null overlay");
	        return false;
	    } else {
	    	return _overlayFamily.setSelected(userId);
	    }
	}

	/**
	 * Steps one level closer while keeping a visible selected member at the same screen pixel;
	 * off-screen or unselected members give a plain zoom.
	 */
	public void zoomIn() {
		
		int curZoom = getZoomLevel();
		if(curZoom < MAX_ZOOM){
			
			FamilyOverlayItem selectedItem;
			Point p = null;
			GeoPoint selectedGeo;
			
			selectedItem = _overlayFamily.getSelectedItem();
			if(selectedItem != null) {
				selectedGeo = selectedItem.getPoint();
				p = getProjection().toPixels(selectedGeo, null);
				// A selected member outside the view bounds is not held in place.
				if(p.x < 0 || p.x > getWidth() || p.y < 0 || p.y > getHeight()) {
					p = null;
				}
			}
		
			getController().setZoom(curZoom + 1);
			
			
			if(p != null) {
				// keep the selected member at the same screen position after zooming
				selectedItem = _overlayFamily.getSelectedItem();
				selectedGeo = selectedItem.getPoint();
				Point p2 = getProjection().toPixels(selectedGeo, null);
				
				// Example: the pin was at (100,200) and lands at (60,250), so dx=-40 and dy=50.
				// Moving the center by that offset puts the pin back at (100,200).
				int dx = p2.x - p.x;
				int dy = p2.y - p.y;
				
	            GeoPoint current = getMapCenter();
				Point currentPoint = getProjection().toPixels(current, null);
				GeoPoint newPoint = getProjection().fromPixels(currentPoint.x + dx, currentPoint.y + dy);
				getController().setCenter(newPoint);
			}
		}
	}

	/**
	 * Mirror of zoomIn: one level out, bounded by MIN_ZOOM, holding a visible selected member at
	 * its screen position.
	 */
	public void zoomOut() {
		
		int curZoom = getZoomLevel();
		if(curZoom > MIN_ZOOM){
			
			FamilyOverlayItem selectedItem;
			Point p = null;
			GeoPoint selectedGeo;
			
			selectedItem = _overlayFamily.getSelectedItem();
			if(selectedItem != null) {
				selectedGeo = selectedItem.getPoint();
				p = getProjection().toPixels(selectedGeo, null);
				if(p.x < 0 || p.x > getWidth() || p.y < 0 || p.y > getHeight()) {
					p = null;
				}
			}
		
			getController().setZoom(curZoom - 1);
			
			if(p != null) {
				// keep the selected member at the same screen position after zooming
				selectedItem = _overlayFamily.getSelectedItem();
				selectedGeo = selectedItem.getPoint();
				Point p2 = getProjection().toPixels(selectedGeo, null);
				
				int dx = p2.x - p.x;
				int dy = p2.y - p.y;
				
	            GeoPoint current = getMapCenter();
				Point currentPoint = getProjection().toPixels(current, null);
				GeoPoint newPoint = getProjection().fromPixels(currentPoint.x + dx, currentPoint.y + dy);
				getController().setCenter(newPoint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Keeps retrying the family framing until a non-empty family has been framed.
		if(lastUpdateMemberCount == 0){
			updateFamilyOverlay();
		}
		
		if(changed){
			updatePublicOfficesOverlay();
			invalidate();
			
			int currentZoom = getZoomLevel();
			// Satellite imagery shows at zoom 18 and above; the check runs only on layout changes.
			setSatellite(currentZoom >= SAT_ZOOM);
		}
	}
}

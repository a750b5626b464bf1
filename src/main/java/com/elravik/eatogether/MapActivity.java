/*
 * Builds the map view in code instead of from a layout and makes it the whole screen. The intent
 * carries the latitude, longitude and title; a missing coordinate defaults to 0, which can centre
 * the map at 0,0.
 */
package com.elravik.eatogether;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Shows a place on a map: centred on the intent's latitude and longitude, with one marker and the
 * action bar both titled with the intent's title.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid sends this user agent with its tile requests, so it is set before the MapView
        // is created.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        String title = getIntent().getStringExtra("title");
        setTitle(title);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        MapView mapView = new MapView(this);
        mapView.setMultiTouchControls(true);
        GeoPoint point = new GeoPoint(latitude, longitude);
        // A fixed street-level zoom; the centre and the single marker share one GeoPoint.
        mapView.getController().setZoom(17.0);
        mapView.getController().setCenter(point);
        Marker marker = new Marker(mapView);
        marker.setPosition(point);
        marker.setTitle(title);
        mapView.getOverlays().add(marker);
        setContentView(mapView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

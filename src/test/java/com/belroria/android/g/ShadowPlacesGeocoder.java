package com.belroria.android.g;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's geocoder (the host's part); places are given by the tests. Robolectric's ShadowGeocoder answers no name search in a
 * box (the one HelpOverlay makes) and keeps its results per instance, so this one stands in for
 * it: a name search answers the places a test put under that name that lie inside the box; an
 * address lookup finds nothing, as ShadowGeocoder's does with no results set.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    /**
     * This map is static, so every Geocoder instance sees the same places. It keeps each name's
     * places in the order they were put, and reset empties it between tests.
     */
    private static final Map<String, List<Address>> PLACES = new LinkedHashMap<>();

    /** A place that a search for the name finds. */
    public static Address put(String name, String featureName, double lat, double lon, String phone) {
        Address a = new Address(Locale.US);
        a.setFeatureName(featureName);
        a.setLatitude(lat);
        a.setLongitude(lon);
        a.setAddressLine(0, featureName + " Rd");
        a.setAddressLine(1, "San Francisco, CA");
        a.setPhone(phone);
        // Several puts under one name add up, and a search returns them in that order.
        PLACES.computeIfAbsent(name, k -> new ArrayList<>()).add(a);
        return a;
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        // This always answers true, so the app always takes the geocoder as present.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>();
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        // A name nobody put gives an empty list, never null.
        for (Address a : PLACES.getOrDefault(name, new ArrayList<>())) {
            // The box's edges count as inside. A search stops adding places at maxResults, so a
            // maxResults of 0 finds none.
            if (found.size() < maxResults && a.getLatitude() >= lowerLeftLatitude && a.getLatitude() <= upperRightLatitude
                    && a.getLongitude() >= lowerLeftLongitude && a.getLongitude() <= upperRightLongitude) {
                found.add(a);
            }
        }
        // The listener is called before getFromLocationName returns, on the caller's thread.
        listener.onGeocode(found);
    }
}

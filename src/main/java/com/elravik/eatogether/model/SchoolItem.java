package com.elravik.eatogether.model;

import java.util.ArrayList;

/**
 * A school of the saved locations with its delivery places.
 */
public class SchoolItem {
    private String id, name;
    private ArrayList<PlaceItem> placeItems;

    public SchoolItem(String id, String name, ArrayList<PlaceItem> placeItems) {
        this.id = id;
        this.name = name;
        this.placeItems = placeItems;
    }

    public String getName() {
        return name;
    }

    public ArrayList<PlaceItem> getPlaceItems() {
        return placeItems;
    }
}

package com.elravik.eatogether.model;

/**
 * A delivery place of a school, as listed in the saved locations. Every field is kept as the text
 * the server sent.
 */
public class PlaceItem {
    private String name, address, description, id, latitude, longitude, imageUrl;

    public PlaceItem(String name, String address, String description, String id,
                     String latitude, String longitude, String imageUrl) {
        this.name = name;
        this.address = address;
        this.description = description;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}

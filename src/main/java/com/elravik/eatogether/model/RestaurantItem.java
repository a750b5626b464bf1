/*
 * A plain holder filled through its setters, one per field, with no checks or defaults. Every
 * field is text except nextRound. Each getter returns null, or 0 for nextRound, until its setter
 * has run. RestaurantAdapter reads only the thumbnail, name, cuisine and address.
 */
package com.elravik.eatogether.model;

/**
 * A restaurant serving the chosen place, with its meal times and the next round it delivers.
 */
public class RestaurantItem {
    private String address;
    private String cuisine;
    private String name;
    /**
     * Write-only here: it has a setter but no getter.
     */
    private String tel;
    private String thumbnailUrl;
    private String id;
    private String bannerUrl;
    private String description;
    /**
     * The meal times are kept as the text they were set with; nothing here parses or compares
     * them.
     */
    private String lunchDue;
    private String dinnerDue;
    private String lunchDelivery;
    private String dinnerDelivery;
    /**
     * The only int field, so an unset round reads as 0 rather than null.
     */
    private int nextRound;
    /**
     * Both next-round times are text as given; this class does not check them against nextRound.
     */
    private String nextRoundTime;
    private String nextRoundDeliveryTime;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCuisine() {
        return cuisine;
    }

    public void setCuisine(String cuisine) {
        this.cuisine = cuisine;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLunchDue() {
        return lunchDue;
    }

    public void setLunchDue(String lunchDue) {
        this.lunchDue = lunchDue;
    }

    public String getDinnerDue() {
        return dinnerDue;
    }

    public void setDinnerDue(String dinnerDue) {
        this.dinnerDue = dinnerDue;
    }

    public String getLunchDelivery() {
        return lunchDelivery;
    }

    public void setLunchDelivery(String lunchDelivery) {
        this.lunchDelivery = lunchDelivery;
    }

    public String getDinnerDelivery() {
        return dinnerDelivery;
    }

    public void setDinnerDelivery(String dinnerDelivery) {
        this.dinnerDelivery = dinnerDelivery;
    }

    public int getNextRound() {
        return nextRound;
    }

    public void setNextRound(int nextRound) {
        this.nextRound = nextRound;
    }

    public String getNextRoundTime() {
        return nextRoundTime;
    }

    public void setNextRoundTime(String nextRoundTime) {
        this.nextRoundTime = nextRoundTime;
    }

    public String getNextRoundDeliveryTime() {
        return nextRoundDeliveryTime;
    }

    public void setNextRoundDeliveryTime(String nextRoundDeliveryTime) {
        this.nextRoundDeliveryTime = nextRoundDeliveryTime;
    }
}

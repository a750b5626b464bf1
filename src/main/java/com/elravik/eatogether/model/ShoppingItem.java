/*
 * A mutable holder for one product line, whose only derived value is getTotalPrice. The
 * five-argument constructor leaves restaurantId at 0. The six-argument one chains to it and then
 * sets the restaurant. The empty constructor is for filling the fields through setters.
 */
package com.elravik.eatogether.model;

/**
 * One cart line: a product of one restaurant, its unit price and how many of it. Order detail
 * lines reuse it with the line's sub-total as price.
 */
public class ShoppingItem {
    /**
     * number is the quantity that getTotalPrice multiplies by price.
     */
    private int id, number, restaurantId;
    private String name, thumbnailUrl;
    private double price;

    public ShoppingItem() {
    }

    public ShoppingItem(int id, String name, int number, double price, String thumbnailUrl) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.price = price;
        this.thumbnailUrl = thumbnailUrl;
    }

    public ShoppingItem(int id, String name, int number, double price, String thumbnailUrl, int restaurantId) {
        this(id, name, number, price, thumbnailUrl);
        this.restaurantId = restaurantId;
    }

    public double getTotalPrice() {
        // Unit price times quantity: 4.50 with a quantity of 3 gives 13.50, and a quantity of 0
        // gives 0.
        return price * number;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(int restaurantId) {
        this.restaurantId = restaurantId;
    }
}

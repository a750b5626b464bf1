package com.elravik.eatogether.model;

/**
 * A product as DatabaseHandler.addOrder stores it: its name and price.
 */
public class ProductItem {
    private String name;
    private double price;

    public ProductItem(String name, double price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }
}

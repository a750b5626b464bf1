/*
 * Holds the app's local SQLite store. An orders table keeps product name and price, and a shopping
 * table keeps id, name, number, price, thumbnail URL and restaurant id. SQLiteOpenHelper creates
 * both tables on first open; when DATABASE_VERSION rises it drops and recreates them, losing their
 * rows. Callers add, read, update and delete shopping rows by the id column, and ask for the total
 * number and summed price. addOrder, addShoppingItem and both delete methods close the database
 * after use; the other methods leave it open.
 */
package com.elravik.eatogether.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elravik.eatogether.model.ProductItem;
import com.elravik.eatogether.model.ShoppingItem;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade drop and recreate both tables, discarding stored rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "localDatabse";
    private static final String TABLE_ORDER = "orders";
    private static final String TABLE_FAVOR = "favourite";
    private static final String TABLE_SHOPPING = "shopping";
    private static final String ORDER_KEY_ID = "id";
    private static final String ORDER_KEY_PRODUCTID = "product_id";
    private static final String ORDER_KEY_RESTAURANTID = "resturant_id";
    private static final String ORDER_KEY_PRODUCTNAME = "product_name";
    private static final String ORDER_KEY_PRODUCTPRICE = "product_price";

    private static final String SHOPPING_KEY_ID = "id";
    private static final String SHOPPING_KEY_NAME = "name";
    private static final String SHOPPING_KEY_NUMBER = "number";
    private static final String SHOPPING_KEY_PRICE = "price";
    private static final String SHOPPING_KEY_THUMBNAIL_URL = "thumbnailUrl";
    private static final String SHOPPING_KEY_RESTAURANT_ID = "restaurantId";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_ORDER_TABLE = "CREATE TABLE " + TABLE_ORDER + "("
                + ORDER_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ORDER_KEY_PRODUCTID + " INTEGER,"
                + ORDER_KEY_RESTAURANTID + " INTEGER,"
                + ORDER_KEY_PRODUCTNAME + " TEXT,"
                + ORDER_KEY_PRODUCTPRICE + " INTEGER"
                +  ")";
        db.execSQL(CREATE_ORDER_TABLE);

        // Unlike orders, shopping.id has no PRIMARY KEY or UNIQUE constraint, so the same id can
        // be stored twice. Lookups return the first match, while update and delete affect every
        // row with that id.
        String CREATE_SHOPPING_TABLE = "CREATE TABLE " + TABLE_SHOPPING + "("
                + SHOPPING_KEY_ID + " INTEGER,"
                + SHOPPING_KEY_NAME + " TEXT,"
                + SHOPPING_KEY_NUMBER + " INTEGER,"
                + SHOPPING_KEY_PRICE + " REAL,"
                + SHOPPING_KEY_THUMBNAIL_URL + " TEXT,"
                + SHOPPING_KEY_RESTAURANT_ID + " INTEGER"
                + ")";
        db.execSQL(CREATE_SHOPPING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ORDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOPPING);
        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new product into order
    public void addOrder(ProductItem product) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Only name and price are written, so product_id and resturant_id stay NULL and id comes
        // from AUTOINCREMENT.
        values.put(ORDER_KEY_PRODUCTNAME, product.getName());
        values.put(ORDER_KEY_PRODUCTPRICE, product.getPrice());

        // Inserting Row
        db.insert(TABLE_ORDER, null, values);
        db.close(); // Closing database connection
    }

    public void getCount() {

    }

    public void addShoppingItem(ShoppingItem shoppingItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Each call inserts a new row, even when a row with this id already exists.
        values.put(SHOPPING_KEY_ID, shoppingItem.getId());
        values.put(SHOPPING_KEY_NAME, shoppingItem.getName());
        values.put(SHOPPING_KEY_NUMBER, shoppingItem.getNumber());
        values.put(SHOPPING_KEY_PRICE, shoppingItem.getPrice());
        values.put(SHOPPING_KEY_THUMBNAIL_URL, shoppingItem.getThumbnailUrl());
        values.put(SHOPPING_KEY_RESTAURANT_ID, shoppingItem.getRestaurantId());

        // Inserting Row
        db.insert(TABLE_SHOPPING, null, values);
        db.close(); // Closing database connection
    }

    public ShoppingItem getShoppingItem(int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        ShoppingItem shoppingItem = null;

        // Selects by id with a bound argument. The columns are listed so that indexes 0 to 5 below
        // match them.
        Cursor cursor = db.query(TABLE_SHOPPING, new String[]{SHOPPING_KEY_ID,SHOPPING_KEY_NAME,
                        SHOPPING_KEY_NUMBER,SHOPPING_KEY_PRICE,SHOPPING_KEY_THUMBNAIL_URL,
                        SHOPPING_KEY_RESTAURANT_ID}, SHOPPING_KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        // With no matching row, the result stays null.
        if (cursor.moveToFirst()) {

        // Values are read as strings and parsed, so each numeric column must be non-null; a NULL
        // would make parseInt throw.
        shoppingItem = new ShoppingItem(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1),
                Integer.parseInt(cursor.getString(2)),
                Double.parseDouble(cursor.getString(3)),
                cursor.getString(4),
                Integer.parseInt(cursor.getString(5))
        );
        }
        cursor.close();
        return shoppingItem;

    }

    public List<ShoppingItem> getAllShoppingItems() {
        List<ShoppingItem> shoppingItems = new ArrayList<ShoppingItem>();

        // SELECT * returns columns in CREATE TABLE order, which the indexes below rely on. With no
        // ORDER BY, row order is whatever SQLite returns, and an empty table gives an empty list.
        String selectQuery = "SELECT  * FROM " + TABLE_SHOPPING;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ShoppingItem shoppingItem = new ShoppingItem();
                shoppingItem.setId(Integer.parseInt(cursor.getString(0)));
                shoppingItem.setName(cursor.getString(1));
                shoppingItem.setNumber(Integer.parseInt(cursor.getString(2)));
                shoppingItem.setPrice(Double.parseDouble(cursor.getString(3)));
                shoppingItem.setThumbnailUrl(cursor.getString(4));
                shoppingItem.setRestaurantId(Integer.parseInt(cursor.getString(5)));

            shoppingItems.add(shoppingItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return shoppingItems;
    }

    public int getShoppingItemsCount() {
        // Total quantity over all rows, not the row count: rows with number 2 and 3 give 5.
        String countQuery = "SELECT  SUM(number) FROM " + TABLE_SHOPPING;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        } else {
            cursor.close();
            count = cursor.getCount();
        }
        return count;
    }
    public double getShoppingItemsSubtotal() {
        // Adds the price column over all rows as stored, without multiplying by number: prices 4.5
        // and 3.0 give 7.5.
        String countQuery = "SELECT  SUM(price) FROM " + TABLE_SHOPPING;
        SQLiteDatabase db = this.getReadableDatabase();
        double count = 0;
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor.moveToFirst()) {
            count = cursor.getDouble(0);
            cursor.close();
        } else {
            cursor.close();
            count = cursor.getCount();
        }
        return count;
    }

    /**
     * Only number and price change. The return value is the count of updated rows: 0 when no row
     * has the id, and more than 1 for duplicate ids.
     */
    public int updateShoppingItem(ShoppingItem shoppingItem) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(SHOPPING_KEY_NUMBER, shoppingItem.getNumber());
        values.put(SHOPPING_KEY_PRICE, shoppingItem.getPrice());

        // updating row
        return db.update(TABLE_SHOPPING, values, SHOPPING_KEY_ID + " = ?",
                new String[]{String.valueOf(shoppingItem.getId())});
    }
    // deleting single shopping item
    public void deleteShoppingItem(ShoppingItem shoppingItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SHOPPING,SHOPPING_KEY_ID + " = ?",new String[] { String.valueOf(shoppingItem.getId()) });
        db.close();
    }

    public void deleteAllShoppingItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row in the table.
        db.delete(TABLE_SHOPPING,null,null);
        db.close();
    }
}

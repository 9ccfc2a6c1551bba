/*
 * Holds one stock quote and the daily prices that StockItemView graphs. identical compares the
 * headline fields first, then every price day in order. The parcel methods write the headline
 * fields, then a count, then one fixed-size record per day. readExtrasFromParcel rebuilds a fresh
 * list from that count, so a round trip keeps the days in the same order.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.StockItemView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * A stock quote: the ticker, its opening and latest (closing) price, and recent daily prices for
 * the graph.
 */
public class StockInfo extends InfoData {

    public Date date;
    public String ticker;
    /**
     * Must be non-null for identical and writeExtrasToParcel, which both call size on it.
     */
    public ArrayList<StockItemView.StockPriceData> priceData;
    public float openingPrice;
    public float closingPrice;

    /**
     * A blank constructor needed for parcel support.
     */
    public StockInfo() {
    }

    public StockInfo(String id, long priority, String intentID, Date date, String ticker,
                     ArrayList<StockItemView.StockPriceData> priceData, float openingPrice, float closingPrice) {
        super(id, priority, intentID);
        this.date = date;
        this.ticker = ticker;
        this.priceData = priceData;
        this.openingPrice = openingPrice;
        this.closingPrice = closingPrice;
    }

    public ItemView makeItemView(Context ctx) {
        return new StockItemView(ctx, this);
    }

    @Override
    public boolean identical(InfoData otherData) {
        StockInfo other = (StockInfo) otherData;
        // Cheap checks come first; the list sizes must match before the loop indexes both lists at
        // the same positions.
        if (!Objects.equals(date, other.date) || !Objects.equals(ticker, other.ticker)
                || openingPrice != other.openingPrice || closingPrice != other.closingPrice
                || priceData.size() != other.priceData.size()) {
            return false;
        }
        // Lists with the same days in a different order compare as different, since days are
        // matched by position.
        for (int i = 0; i < priceData.size(); i++) {
            StockItemView.StockPriceData a = priceData.get(i);
            StockItemView.StockPriceData b = other.priceData.get(i);
            // Each day's date must be non-null here and in writeExtrasToParcel, which calls
            // getTime on it.
            if (!Objects.equals(a.date, b.date) || a.price != b.price || a.openingPrice != b.openingPrice) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // The date must be non-null, or getTime throws.
        parcel.writeLong(date.getTime());
        parcel.writeString(ticker);
        parcel.writeFloat(openingPrice);
        parcel.writeFloat(closingPrice);
        // The count first, then each day's date, price and opening price.
        parcel.writeInt(priceData.size());
        // Each day is a long then two floats. With 3 days the parcel holds the count 3 followed by
        // three (long, float, float) records.
        for (StockItemView.StockPriceData day : priceData) {
            parcel.writeLong(day.date.getTime());
            parcel.writeFloat(day.price);
            parcel.writeFloat(day.openingPrice);
        }
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        date = new Date(parcel.readLong());
        ticker = parcel.readString();
        openingPrice = parcel.readFloat();
        closingPrice = parcel.readFloat();
        int count = parcel.readInt();
        // Sized from the count so the list need not grow while it is filled; a count of 0 gives an
        // empty list, not null.
        priceData = new ArrayList<StockItemView.StockPriceData>(count);
        for (int n = 0; n < count; n++) {
            Date day = new Date(parcel.readLong());
            float price = parcel.readFloat();
            float dayOpeningPrice = parcel.readFloat();
            priceData.add(new StockItemView.StockPriceData(day, price, dayOpeningPrice));
        }
    }
}

package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.larvalabs.slidescreen.item.ItemView;

/**
 * A base data representation.
 */
public class InfoData implements Parcelable {

    /**
     * Rebuilds any subclass from the class name that writeToParcel puts first. Every subclass
     * therefore needs a public no-argument constructor.
     */
    public static final Parcelable.Creator<InfoData> CREATOR = new Parcelable.Creator<InfoData>() {

        // The reflection means we don't have to define read/write logic for different types of ItemData
        // classes manually and we can decouple that logic from subclasses.
        public InfoData createFromParcel(Parcel parcel) {
            String className = parcel.readString();
            InfoData data = null;
            try {
                // newInstance uses the no-argument constructor. Each subclass then reads its own
                // extras through readExtrasFromParcel.
                data = (InfoData)Class.forName(className).newInstance();
                data.readFromParcel(parcel);
            }
            catch (ClassNotFoundException e) {
                Log.e("SlideScreen", e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e("SlideScreen", e.getMessage(), e);
            } catch (InstantiationException e) {
                Log.e("SlideScreen", e.getMessage(), e);
            }
            // When the class cannot be found or instantiated, the error is only logged and null is
            // returned.
            return data;
        }

        public InfoData[] newArray(int i) {
            return new InfoData[i];
        }
    };

    /**
     * The priority of the item defined by the info data.
     */
    public long priority;
    public String id;
    public String intentID;

    /**
     * Two items are equal when their ids match and identical() agrees. id must be non-null, or
     * this throws. The method is final, so subclasses can change only identical().
     */
    public final boolean equals(Object other) {
        boolean equals = false;
        if (other instanceof InfoData) {
            if (id.equals(((InfoData) other).id)) {
                equals = identical((InfoData) other);
            }
        }
        return equals;
    }

    /**
     * Equal items share their id, so hash sets and maps find them by it.
     */
    public final int hashCode() {
        return id.hashCode();
    }

    /**
     * Subclasses should check whether all the properties of the data in this instance is identical to
     * the one in the other instance.
     *
     * @param otherData the other data to compare
     * @return true iff this data hasn't changed compared to the other data
     */
    public boolean identical(InfoData otherData) {
        // By default, if the IDs are the same, then two items are identical
        return true;
    }

    public InfoData(String id, long priority, String intentID) {
        this.id = id;
        this.priority = priority;
        this.intentID = intentID;
    }

    public InfoData() {

    }

    public int describeContents() {
        return 0;
    }

    public ItemView makeItemView(Context ctx) {
        return null;
    }
    
    /**
     * Filter views default to the normal item view unless a subclass overrides this.
     */
    public ItemView makeFilterItemView(Context ctx) {
        return makeItemView(ctx);
    }

    /**
     * Write order: class name, id, priority, intentID, then extras. readFromParcel relies on this
     * order.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.getClass().getName());
        parcel.writeString(id);
        parcel.writeLong(priority);
        parcel.writeString(intentID);
        writeExtrasToParcel(parcel, i);
    }

    public void writeExtrasToParcel(Parcel parcel, int i) {

    }

    /**
     * The class name has already been consumed by CREATOR, so reading starts at id.
     */
    public void readFromParcel(Parcel parcel) {
        id = parcel.readString();
        priority = parcel.readLong();
        intentID = parcel.readString();
        readExtrasFromParcel(parcel);
    }

    public void readExtrasFromParcel(Parcel parcel) {

    }
    
    public String getMiniReaderText() {
        return null;
    }
    
    public String getMiniReaderTitle() {
        return null;
    }
    
    public String getMiniReaderSubtitle() {
        return null;
    }

    public String getMiniReaderFullURL() {
        return null;
    }

    public String getHeaderImageURL() {
        return null;
    }
}

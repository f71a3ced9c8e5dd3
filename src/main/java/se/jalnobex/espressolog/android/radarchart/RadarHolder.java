/*
 * Pairs a fixed string label with a changeable integer and makes the pair an Android Parcelable,
 * writing the name and then the value, and reading them back in that same order.
 */
package se.jalnobex.espressolog.android.radarchart;

import android.os.Parcel;
import android.os.Parcelable;

public class RadarHolder implements Parcelable {

    public final String name;
    public int value;

    public RadarHolder(String name, int value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads the string first and then the int, matching writeToParcel; if the two sides disagree
     * on order, the fields are read wrongly.
     */
    private RadarHolder(Parcel in) {
        this(in.readString(), in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(value);
    }

    public static final Creator<RadarHolder> CREATOR = new Creator<RadarHolder>() {
        @Override
        public RadarHolder createFromParcel(Parcel in) {
            return new RadarHolder(in);
        }

        @Override
        public RadarHolder[] newArray(int size) {
            return new RadarHolder[size];
        }
    };
}

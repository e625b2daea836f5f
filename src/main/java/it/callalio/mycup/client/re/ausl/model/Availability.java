/*
 * Wraps a single date so it can pass between Android components as a Parcelable. The private
 * Parcel constructor reads exactly what writeToParcel writes, so the two must change together.
 */
package it.callalio.mycup.client.re.ausl.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Availability implements Parcelable {

    private Date date;

    public Availability(Date date) {

        this.date = date;
    }

    public Date getDate() {

        return date;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // writeValue writes a type tag before the value, so a null date is written and read back
        // as null.
        dest.writeValue(date);
    }

    private Availability(Parcel in) {

        date = (Date) in.readValue(Date.class.getClassLoader());
    }

    public static final Creator<Availability> CREATOR = new Creator<Availability>() {

        @Override
        public Availability createFromParcel(Parcel in) {

            return new Availability(in);
        }

        @Override
        public Availability[] newArray(int size) {
            return new Availability[size];
        }
    };
}

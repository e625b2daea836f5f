/*
 * Holds one citizen's record (two code strings, a nickname, email, phone, a row id and a default
 * flag) and flattens it into a Parcel so it can pass between Android components. The private
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, so adding or
 * reordering a field means changing both together. The strings go through writeValue, so a null
 * one survives the trip. The no-argument constructor leaves every field at its Java default until
 * the setters fill it.
 */
package it.callalio.mycup.client.re.ausl.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Citizen implements Parcelable {

    private long id;
    private String cf;
    private String teamCardId;
    private String nickname;
    private String email;
    private String phone;
    private boolean isDefault;

    public Citizen() {

    }

    public long getId() {

        return id;
    }

    public void setId(long id) {

        this.id = id;
    }

    public String getCf() {

        return cf;
    }

    public void setCf(String cf) {

        this.cf = cf;
    }

    public String getTeamCardId() {

        return teamCardId;
    }

    public void setTeamCardId(String teamCardId) {

        this.teamCardId = teamCardId;
    }

    public String getNickname() {

        return nickname;
    }

    public void setNickname(String nickname) {

        this.nickname = nickname;
    }

    public String getEmail() {

        return email;
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public String getPhone() {

        return phone;
    }

    public void setPhone(String phone) {

        this.phone = phone;
    }

    public boolean isDefault() {

        return isDefault;
    }

    public void setDefault(boolean isDefault) {

        this.isDefault = isDefault;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(id);
        dest.writeValue(cf);
        dest.writeValue(teamCardId);
        dest.writeValue(nickname);
        dest.writeValue(email);
        dest.writeValue(phone);
        // The flag travels as an int, 1 for true and 0 for false; the reader treats any positive
        // value as true.
        dest.writeInt(isDefault ? 1 : 0);
    }

    private Citizen(Parcel in) {

        // The read order must match writeToParcel: the long first, then the five strings in the
        // same order, then the flag int.
        id = in.readLong();
        cf = (String) in.readValue(String.class.getClassLoader());
        teamCardId = (String) in.readValue(String.class.getClassLoader());
        nickname = (String) in.readValue(String.class.getClassLoader());
        email = (String) in.readValue(String.class.getClassLoader());
        phone = (String) in.readValue(String.class.getClassLoader());
        isDefault = in.readInt() > 0;
    }

    public static final Creator<Citizen> CREATOR = new Creator<Citizen>() {

        @Override
        public Citizen createFromParcel(Parcel in) {

            return new Citizen(in);
        }

        @Override
        public Citizen[] newArray(int size) {
            return new Citizen[size];
        }
    };
}

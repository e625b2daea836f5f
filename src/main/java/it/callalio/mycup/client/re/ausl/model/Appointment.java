/*
 * Holds one appointment as a mutable bean and lets it pass between Android components as a
 * Parcelable. Each field has a plain getter and setter, except the health-service list, which has
 * only a getter, so callers edit the returned list in place. writeToParcel and the private Parcel
 * constructor handle the fields in exactly the same order with matching calls, and that order is
 * the only format the parcel has. The nested HealthService type follows the same pattern for its
 * two strings and is parcelled as a typed list inside each appointment.
 */
package it.callalio.mycup.client.re.ausl.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class Appointment implements Parcelable {

    /**
     * Status values; setStatus does not check that the int it receives is one of these three.
     */
    public static final int APPOINTMENT_COMING = 0;
    public static final int APPOINTMENT_EXPIRED = 1;
    public static final int APPOINTMENT_CANCELED = 2;

    /**
     * Primitive, so it defaults to 0 and has no null state; it is the first value written to the
     * parcel.
     */
    private long id;
    /**
     * A new appointment counts as coming until setStatus changes it.
     */
    private int status = APPOINTMENT_COMING;
    private String cf;
    private String nickname;
    private String teamCardId;
    /**
     * Primitive flag defaulting to false; it is parcelled as an int rather than through
     * writeValue.
     */
    private boolean isSsnAccess;
    private String healthServiceGroupId;
    private String healthServiceGroupName;
    private String prescriptionSole;
    private String prescriptionCode;
    private Date prescriptionDate;
    private String prescriptionDoctor;
    private String priority;
    private String exemptionCode;
    private String exemption;
    private String incomeBracket;
    /**
     * Created eagerly and never reassigned, so it is never null, and the Parcel constructor fills
     * this same instance.
     */
    private ArrayList<HealthService> healthServices = new ArrayList<>();
    private String zoneId;
    private String zoneName;
    private String structureId;
    private String structureName;
    private String structureAddress;
    private String structurePhone;
    private String structureGeolocation;
    private String code;
    private Date date;
    /**
     * Boxed so an unknown amount can stay null; writeValue and readValue carry that null across a
     * parcel.
     */
    private Integer amount;
    private Integer fixedAmount;
    private String notes;
    private String email;
    private String phone;
    private String paymentCode;

    /**
     * Lets callers build an empty instance and fill it through the setters; the Parcel constructor
     * is private.
     */
    public Appointment() {

    }

    public long getId() {

        return id;
    }

    public void setId(long id) {

        this.id = id;
    }

    public int getStatus() {

        return status;
    }

    public void setStatus(int status) {

        this.status = status;
    }

    public String getCf() {

        return cf;
    }

    public void setCf(String cf) {

        this.cf = cf;
    }

    public String getNickname() {

        return nickname;
    }

    public void setNickname(String nickname) {

        this.nickname = nickname;
    }

    public String getTeamCardId() {

        return teamCardId;
    }

    public void setTeamCardId(String teamCardId) {

        this.teamCardId = teamCardId;
    }

    public boolean isSsnAccess() {

        return isSsnAccess;
    }

    public void setSsnAccess(boolean ssnAccess) {

        isSsnAccess = ssnAccess;
    }

    public String getHealthServiceGroupId() {

        return healthServiceGroupId;
    }

    public void setHealthServiceGroupId(String healthServiceGroupId) {

        this.healthServiceGroupId = healthServiceGroupId;
    }

    public String getHealthServiceGroupName() {

        return healthServiceGroupName;
    }

    public void setHealthServiceGroupName(String healthServiceGroupName) {

        this.healthServiceGroupName = healthServiceGroupName;
    }

    public String getPrescriptionSole() {

        return prescriptionSole;
    }

    public void setPrescriptionSole(String prescriptionSole) {

        this.prescriptionSole = prescriptionSole;
    }

    public String getPrescriptionCode() {

        return prescriptionCode;
    }

    public void setPrescriptionCode(String prescriptionCode) {

        this.prescriptionCode = prescriptionCode;
    }

    public Date getPrescriptionDate() {

        return prescriptionDate;
    }

    public void setPrescriptionDate(Date prescriptionDate) {

        this.prescriptionDate = prescriptionDate;
    }

    public String getPrescriptionDoctor() {

        return prescriptionDoctor;
    }

    public void setPrescriptionDoctor(String prescriptionDoctor) {

        this.prescriptionDoctor = prescriptionDoctor;
    }

    public String getPriority() {

        return priority;
    }

    public void setPriority(String priority) {

        this.priority = priority;
    }

    public String getExemptionCode() {

        return exemptionCode;
    }

    public void setExemptionCode(String exemptionCode) {

        this.exemptionCode = exemptionCode;
    }

    public String getExemption() {

        return exemption;
    }

    public void setExemption(String exemption) {

        this.exemption = exemption;
    }

    public String getIncomeBracket() {

        return incomeBracket;
    }

    public void setIncomeBracket(String incomeBracket) {

        this.incomeBracket = incomeBracket;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this appointment and
     * what later gets parcelled.
     */
    public ArrayList<HealthService> getHealthServices() {

        return healthServices;
    }

    public String getZoneId() {

        return zoneId;
    }

    public void setZoneId(String zoneId) {

        this.zoneId = zoneId;
    }

    public String getZoneName() {

        return zoneName;
    }

    public void setZoneName(String zoneName) {

        this.zoneName = zoneName;
    }

    public String getStructureId() {

        return structureId;
    }

    public void setStructureId(String structureId) {

        this.structureId = structureId;
    }

    public String getStructureName() {

        return structureName;
    }

    public void setStructureName(String structureName) {

        this.structureName = structureName;
    }

    public String getStructureAddress() {

        return structureAddress;
    }

    public void setStructureAddress(String structureAddress) {

        this.structureAddress = structureAddress;
    }

    public String getStructurePhone() {

        return structurePhone;
    }

    public void setStructurePhone(String structurePhone) {

        this.structurePhone = structurePhone;
    }

    public String getStructureGeolocation() {

        return structureGeolocation;
    }

    public void setStructureGeolocation(String structureGeolocation) {

        this.structureGeolocation = structureGeolocation;
    }

    public String getCode() {

        return code;
    }

    public void setCode(String code) {

        this.code = code;
    }

    public Date getDate() {

        return date;
    }

    public void setDate(Date date) {

        this.date = date;
    }

    public Integer getAmount() {

        return amount;
    }

    public void setAmount(Integer amount) {

        this.amount = amount;
    }

    public Integer getFixedAmount() {

        return fixedAmount;
    }

    public void setFixedAmount(Integer fixedAmount) {

        this.fixedAmount = fixedAmount;
    }

    public String getNotes() {

        return notes;
    }

    public void setNotes(String notes) {

        this.notes = notes;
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

    public String getPaymentCode() {

        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {

        this.paymentCode = paymentCode;
    }

    /**
     * Nothing written holds a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Each write must line up with the read at the same position in the Parcel constructor;
        // one missing or swapped line shifts every later field onto the wrong value.
        dest.writeLong(id);
        dest.writeInt(status);
        // writeValue writes a type tag before the data, so a null string survives the round trip
        // as null.
        dest.writeValue(cf);
        dest.writeValue(nickname);
        dest.writeValue(teamCardId);
        // Stored as an int: true writes 1, which the reader turns back into true through > 0,
        // while 0 gives false.
        dest.writeInt(isSsnAccess ? 1 : 0);
        dest.writeValue(healthServiceGroupId);
        dest.writeValue(healthServiceGroupName);
        dest.writeValue(prescriptionSole);
        dest.writeValue(prescriptionCode);
        // Date is written through writeValue as a Serializable object, and a null date comes back
        // as null.
        dest.writeValue(prescriptionDate);
        dest.writeValue(prescriptionDoctor);
        dest.writeValue(priority);
        dest.writeValue(exemptionCode);
        dest.writeValue(exemption);
        dest.writeValue(incomeBracket);
        // Writes the element count and then each HealthService through its own writeToParcel.
        dest.writeTypedList(healthServices);
        dest.writeValue(zoneId);
        dest.writeValue(zoneName);
        dest.writeValue(structureId);
        dest.writeValue(structureName);
        dest.writeValue(structureAddress);
        dest.writeValue(structurePhone);
        dest.writeValue(structureGeolocation);
        dest.writeValue(code);
        dest.writeValue(date);
        dest.writeValue(amount);
        dest.writeValue(fixedAmount);
        dest.writeValue(notes);
        dest.writeValue(email);
        dest.writeValue(phone);
        dest.writeValue(paymentCode);
    }

    /**
     * Reached only through CREATOR; it reads the values in the order writeToParcel wrote them.
     */
    private Appointment(Parcel in) {

        id = in.readLong();
        status = in.readInt();
        // readValue reads back the type tag and returns null when null was written; the cast holds
        // only while the write side stays a String.
        cf = (String) in.readValue(String.class.getClassLoader());
        nickname = (String) in.readValue(String.class.getClassLoader());
        teamCardId = (String) in.readValue(String.class.getClassLoader());
        isSsnAccess = in.readInt() > 0;
        healthServiceGroupId = (String) in.readValue(String.class.getClassLoader());
        healthServiceGroupName = (String) in.readValue(String.class.getClassLoader());
        prescriptionSole = (String) in.readValue(String.class.getClassLoader());
        prescriptionCode = (String) in.readValue(String.class.getClassLoader());
        prescriptionDate = (Date) in.readValue(Date.class.getClassLoader());
        prescriptionDoctor = (String) in.readValue(String.class.getClassLoader());
        priority = (String) in.readValue(String.class.getClassLoader());
        exemptionCode = (String) in.readValue(String.class.getClassLoader());
        exemption = (String) in.readValue(String.class.getClassLoader());
        incomeBracket = (String) in.readValue(String.class.getClassLoader());
        // Appends to the list the field initializer already made, since initializers run before
        // this body, and rebuilds each item with HealthService.CREATOR.
        in.readTypedList(healthServices, HealthService.CREATOR);
        zoneId = (String) in.readValue(String.class.getClassLoader());
        zoneName = (String) in.readValue(String.class.getClassLoader());
        structureId = (String) in.readValue(String.class.getClassLoader());
        structureName = (String) in.readValue(String.class.getClassLoader());
        structureAddress = (String) in.readValue(String.class.getClassLoader());
        structurePhone = (String) in.readValue(String.class.getClassLoader());
        structureGeolocation = (String) in.readValue(String.class.getClassLoader());
        code = (String) in.readValue(String.class.getClassLoader());
        date = (Date) in.readValue(Date.class.getClassLoader());
        // Comes back as Integer or null and is not unboxed here, so a missing amount stays null.
        amount = (Integer) in.readValue(Integer.class.getClassLoader());
        fixedAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        notes = (String) in.readValue(String.class.getClassLoader());
        email = (String) in.readValue(String.class.getClassLoader());
        phone = (String) in.readValue(String.class.getClassLoader());
        paymentCode = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Android finds this public static CREATOR field by name when it rebuilds an Appointment from
     * a Parcel.
     */
    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {

        @Override
        public Appointment createFromParcel(Parcel in) {

            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            // Backs arrays of parcelled appointments; every slot starts null.
            return new Appointment[size];
        }
    };

    /**
     * One service in an appointment, just an id and a name, parcelled on its own so it can sit in
     * Appointment's typed list.
     */
    public static class HealthService implements Parcelable {

        private String id;
        private String name;

        public HealthService(String id, String name) {

            this.id = id;
            this.name = name;
        }

        public String getId() {

            return id;
        }

        public void setId(String id) {

            this.id = id;
        }

        public String getName() {

            return name;
        }

        public void setName(String name) {

            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // writeString accepts null and readString returns it as null, so either field may be
            // unset; id goes first, then name, matching the reader.
            dest.writeString(id);
            dest.writeString(name);
        }

        /**
         * Mirrors writeToParcel and reads id, then name.
         */
        private HealthService(Parcel in) {

            id = in.readString();
            name = in.readString();
        }

        /**
         * Passed to readTypedList in Appointment's Parcel constructor to rebuild each list item.
         */
        public static final Creator<HealthService> CREATOR = new Creator<HealthService>() {

            @Override
            public HealthService createFromParcel(Parcel in) {

                return new HealthService(in);
            }

            @Override
            public HealthService[] newArray(int size) {
                return new HealthService[size];
            }
        };

    }
}

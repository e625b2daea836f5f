/*
 * Holds groups, each with a code, a description and its own service list. Groups and services
 * implement Parcelable by writing their fields in a fixed order and reading them back in that
 * order through a private constructor. The outer holder is not Parcelable and only exposes its
 * list.
 */
package it.callalio.mycup.client.re.ausl.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

// The LP catalogue as the server sends it: health services by group
public class HealthServicesGroups {

    /**
     * The getter returns this live list, so the catalogue is filled by adding to it.
     */
    private ArrayList<HealthServiceGroup> groups = new ArrayList<>();

    public ArrayList<HealthServiceGroup> getGroups() {

        return groups;
    }

    public static class HealthServiceGroup implements Parcelable {

        private String code;
        private String description;
        /**
         * Created up front so it is never null and readTypedList has a list to fill.
         */
        private ArrayList<HealthService> services = new ArrayList<>();

        public HealthServiceGroup() {

        }

        public String getCode() {

            return code;
        }

        public void setCode(String code) {

            this.code = code;
        }

        public String getDescription() {

            return description;
        }

        public void setDescription(String description) {

            this.description = description;
        }

        public ArrayList<HealthService> getServices() {

            return services;
        }

        @Override
        public int describeContents() {

            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The read order in the Parcel constructor must match: code, description, then the
            // typed service list.
            dest.writeString(code);
            dest.writeString(description);
            // writeTypedList writes the count and then each service through its writeToParcel;
            // readTypedList with HealthService.CREATOR rebuilds them.
            dest.writeTypedList(services);
        }

        /**
         * Private, so a group is rebuilt from a Parcel only through CREATOR.
         */
        private HealthServiceGroup(Parcel in) {

            code = in.readString();
            description = in.readString();
            in.readTypedList(services, HealthService.CREATOR);
        }

        /**
         * Parcelable looks up this static CREATOR field to rebuild groups and arrays of groups.
         */
        public static final Creator<HealthServiceGroup> CREATOR = new Creator<HealthServiceGroup>() {

            @Override
            public HealthServiceGroup createFromParcel(Parcel in) {

                return new HealthServiceGroup(in);
            }

            @Override
            public HealthServiceGroup[] newArray(int size) {
                return new HealthServiceGroup[size];
            }
        };

        public static class HealthService implements Parcelable {

            private String code;
            private String description;

            public HealthService() {

            }

            public String getCode() {

                return code;
            }

            public void setCode(String code) {

                this.code = code;
            }

            public String getDescription() {

                return description;
            }

            public void setDescription(String description) {

                this.description = description;
            }

            @Override
            public int describeContents() {

                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {

                // Same order as the Parcel constructor reads: code, then description.
                dest.writeString(code);
                dest.writeString(description);
            }

            private HealthService(Parcel in) {

                code = in.readString();
                description = in.readString();
            }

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
}

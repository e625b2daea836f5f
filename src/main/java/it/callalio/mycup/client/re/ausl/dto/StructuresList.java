/*
 * Holds the server's answer as a two-level tree: a list of zones, each with its own list of
 * structures, and both levels carry a code, a description and a first available date. Only the
 * scalar fields have setters. Each list is created empty together with its owner, and its getter
 * returns that same live ArrayList, so code that fills the tree adds to the returned list rather
 * than replacing it.
 */
package it.callalio.mycup.client.re.ausl.dto;

import java.util.ArrayList;
import java.util.Date;

// Zones and structures giving the chosen health services, as the server sends them
public class StructuresList {

    /**
     * Never null, because it starts empty and is never reassigned; zones are added to this
     * instance through getZones.
     */
    private ArrayList<Zone> zones = new ArrayList<>();

    public ArrayList<Zone> getZones() {

        return zones;
    }

    public static class Zone {

        private String code;
        private String description;
        /**
         * Null until set, and kept apart from the structures' own dates: nothing here derives one
         * from the other.
         */
        private Date firstAvailability;
        /**
         * The only way to add structures to a zone is through the list that getStructures returns.
         */
        private ArrayList<Structure> structures = new ArrayList<>();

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

        public Date getFirstAvailability() {

            return firstAvailability;
        }

        public void setFirstAvailability(Date firstAvailability) {

            this.firstAvailability = firstAvailability;
        }

        public ArrayList<Structure> getStructures() {

            return structures;
        }

        public static class Structure {

            private String code;
            private String description;
            private String address;
            /**
             * Boxed, so a missing value stays null; unboxing a null into an int throws
             * NullPointerException.
             */
            private Integer amount;
            /**
             * Kept as the text the server sent; nothing here parses or checks it.
             */
            private String geolocation;
            private Date firstAvailability;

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

            public String getAddress() {

                return address;
            }

            public void setAddress(String address) {

                this.address = address;
            }

            public Integer getAmount() {

                return amount;
            }

            public void setAmount(Integer amount) {

                this.amount = amount;
            }

            public String getGeolocation() {

                return geolocation;
            }

            public void setGeolocation(String geolocation) {

                this.geolocation = geolocation;
            }

            public Date getFirstAvailability() {

                return firstAvailability;
            }

            public void setFirstAvailability(Date firstAvailability) {

                this.firstAvailability = firstAvailability;
            }
        }
    }
}

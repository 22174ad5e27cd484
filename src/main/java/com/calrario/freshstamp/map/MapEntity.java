/*
 * Gson data model for a map's store list. JSON text parses into a MapEntity holding one MapStore,
 * whose list of locations each carries a description, name, contact details, an image name and a
 * list of named links. Each nested class can also parse a JSON fragment at its own level through
 * its objectFromData.
 */
package com.calrario.freshstamp.map;

import com.google.gson.Gson;

import java.util.List;

public class MapEntity {

    /**
     * Gson matches JSON keys to field names by default, so the capitalised names here and below
     * must equal the JSON keys exactly; a missing key leaves the field null.
     */
    private MapStore Map;

    public static MapEntity objectFromData(String str) {

        return new Gson().fromJson(str, MapEntity.class);
    }

    public void setMap(MapStore Map) {
        this.Map = Map;
    }

    public MapStore getMap() {
        return Map;
    }

    public static class MapStore {

        /**
         * Returned as the same list Gson built; MapInfoActivity indexes it by position.
         */
        private List<LocationStore> Locations;

        public static MapStore objectFromData(String str) {

            return new Gson().fromJson(str, MapStore.class);
        }

        public List<LocationStore> getLocations()
        {
            return Locations;
        }

        public static class LocationStore {

            private String Description;
            private String Name;
            private String Phone;
            /**
             * Phone and EMail have getters but no setters, so only parsing fills them.
             */
            private String EMail;
            private String Image;
            /**
             * Each entry pairs a display name with a link string that MapInfoActivity classifies
             * when its button is tapped.
             */
            private List<URLStore> URLs;

            public static LocationStore objectFromData(String str) {

                return new Gson().fromJson(str, LocationStore.class);
            }

            public void setDescription(String Description) {
                this.Description = Description;
            }

            public void setName(String Name) {
                this.Name = Name;
            }

            public void setImage(String Image) {
                this.Image = Image;
            }

            public String getDescription() {
                return Description;
            }

            public String getName() {
                return Name;
            }

            public String getPhone() { return Phone; }

            public String getEMail() { return EMail; }

            public String getImage() {
                return Image;
            }

            public List<URLStore> getURLs() {
                return URLs;
            }

            public static class URLStore {

                private String Name;
                private String URL;

                public static URLStore objectFromData(String str) {

                    return new Gson().fromJson(str, URLStore.class);
                }

                public void setName(String Name) {
                    this.Name = Name;
                }

                public void setURL(String URL) {
                    this.URL = URL;
                }

                public String getName() {
                    return Name;
                }

                public String getURL() {
                    return URL;
                }
            }
        }
    }
}

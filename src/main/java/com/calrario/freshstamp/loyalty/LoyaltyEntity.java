/*
 * Parses loyalty JSON with Gson, whose keys must match the capitalised field names: Loyalty holds
 * a list of objects, each with a Terms string.
 */
package com.calrario.freshstamp.loyalty;

import com.google.gson.Gson;

import java.util.List;

public class LoyaltyEntity {

    private List<LoyaltyStore> Loyalty;

    public static LoyaltyEntity objectFromData(String str) {

        return new Gson().fromJson(str, LoyaltyEntity.class);
    }

    public List<LoyaltyStore> getLoyalty() {
        return Loyalty;
    }

    public static class LoyaltyStore {

        private String Terms;

        public String getTerms() {
            return Terms;
        }
    }
}

/*
 * Holds data for a billing and ordering flow in public fields: a chosen price, an order result,
 * three string maps, form field descriptors, a string list and an id string. Only FieldContactInfo
 * has logic; its lookups let a choice field be shown as a list of values and mapped back to its
 * keys, while the other nested types are plain holders.
 */
package com.elrotec.plesk.mobile.logic.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingInformation {

    public PleskPrice price = null;

    public PriceOrderResult orderResult;

    public Map<String, String> contactFields;

    public Map<String, String> creditCardFields;

    public Map<String, String> errorFields;

    public List<FieldContactInfo> fields;

    public List<String> counties;

    public String questionID;

    /**
     * Describes one form field; itemsList maps item keys to shown values, and defaultValue is
     * matched against the keys.
     */
    public static class FieldContactInfo {

        public FieldContactInfo() {
            isError = false;
            required = false;
            itemsList = new HashMap<String, String>();
        }

        /**
         * Returns the first key, in map iteration order, whose value equals the text ignoring
         * case, or null when none does.
         */
        public String getKeyByValue(String value) {
            for (Map.Entry<String, String> entry : itemsList.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(value))
                    return entry.getKey();
            }
            return null;
        }

        public List<String> getFieldValues() {
            List<String> result = new ArrayList<String>();
            for (Map.Entry<String, String> ih : itemsList.entrySet())
                result.add(ih.getValue());
            return result;
        }

        /**
         * Walks the keys in the same order getFieldValues uses, so the result indexes that list:
         * keys a, b, c with default b give 1. No match, including a null default, gives
         * itemsList.size().
         */
        public int getSelectedIndex() {
            Iterator<Map.Entry<String, String>> iterator = itemsList.entrySet().iterator();
            int index = 0;
            while (iterator.hasNext()) {
                String key = iterator.next().getKey();
                if (key.equalsIgnoreCase(defaultValue))
                    break;
                index++;
            }
            return index;
        }

        public String type;
        public String name;
        public String defaultValue;
        public boolean isError;
        public boolean required;
        public Map<String, String> itemsList;

    }

    public static class PriceOrderResult {
        public String clientID;
        public String invoiceID;
        public String billingAccountID;
        public String transactonResult;
        public String fraudData;
        public String errors;
    }

    public static class PleskPrice {
        public String shoppingItemPrice;
        public String shoppingItemSetupPrice;
        public float totalPrice;
        public String cycleID;
        public String planName;
        public String productID;
        public String productVariantID;
        public String priceID;
    }
}

/*
 * Maps one product JSON object onto read-only fields. The keys id, name, short_name and image_url
 * are required, and the constructor throws JSONException when any of them is missing. Every other
 * key is optional and falls back to a default. A nested brand object, when present, is parsed into
 * the inner Brand class, whose own required keys can also make the whole construction fail.
 */
package com.zenvitec.buzzstore.sdk.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    int id;
    int salePoint;
    String name;
    String shortName;
    String imageUrl;
    String description;
    int validDays;
    boolean hasBarcode;
    String usageInfo;
    String buttonName;
    String buyLink;
    boolean soldOut;
    Brand brand;

    public Product(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        // Holds -1 when sale_point is missing or not a number, so a 0 here is always a value the
        // server sent.
        this.salePoint = jsonObject.optInt("sale_point", -1);
        this.name = jsonObject.getString("name");
        this.shortName = jsonObject.getString("short_name");
        this.imageUrl = jsonObject.getString("image_url");
        // optString yields an empty string, not null, for a missing key; the same holds for the
        // optional text keys below.
        this.description = jsonObject.optString("description");
        this.validDays = jsonObject.optInt("valid_days", 0);
        this.hasBarcode = jsonObject.optBoolean("barcode_enabled", false);
        this.usageInfo = jsonObject.optString("usage_info");
        this.buttonName = jsonObject.optString("button_name");
        this.buyLink = jsonObject.optString("buy_link");
        this.soldOut = jsonObject.optBoolean("sold_out", false);

        // Only a JSON object counts here. A missing or non-object brand leaves brand null, so
        // callers must check getBrand().
        JSONObject brandJSON = jsonObject.optJSONObject("brand");
        if (brandJSON != null) {
            this.brand = new Brand(brandJSON);
        }
    }

    public int getId() {
        return this.id;
    }

    public int getSalePoint() {
        return this.salePoint;
    }

    public String getName() {
        return this.name;
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getDescription() {
        return this.description;
    }

    public int getValidDays() {
        return this.validDays;
    }

    public boolean isHasBarcode() {
        return this.hasBarcode;
    }

    public String getUsageInfo() {
        return this.usageInfo;
    }

    public String getButtonName() {
        return this.buttonName;
    }

    public String getBuyLink() {
        return this.buyLink;
    }

    public boolean isSoldout() {
        return this.soldOut;
    }

    public Brand getBrand() {
        return this.brand;
    }

    /**
     * An inner, non-static class, so each Brand is tied to the Product that built it. All five
     * keys are required, and the JSON names differ from the field names: for example,
     * brand_display_name fills name and brand_image_url fills imageUrl.
     */
    public class Brand {
        int id;
        String imageUrl;
        String coverUrl;
        String name;
        String description;

        public Brand(JSONObject jsonObject) throws JSONException {
            this.id = jsonObject.getInt("id");
            this.imageUrl = jsonObject.getString("brand_image_url");
            this.coverUrl = jsonObject.getString("brand_cover_url");
            this.name = jsonObject.getString("brand_display_name");
            this.description = jsonObject.getString("description");
        }

        public int getId() {
            return this.id;
        }

        public String getImageUrl() {
            return this.imageUrl;
        }

        public String getCoverUrl() {
            return this.coverUrl;
        }

        public String getName() {
            return this.name;
        }

        public String getDescription() {
            return this.description;
        }
    }
}

/*
 * Turns one order JSON object into a Purchase, including its optional nested Product. The keys id,
 * client_side_order_version, status, sale_point and market_price are required. A bad numeric
 * string in sale_point or market_price surfaces as JSONException, so callers catch a single
 * exception type. The dates and the product are lenient and stay null when absent or unreadable.
 */
package com.zenvitec.buzzstore.sdk.object;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order 데이터
 */
public class Purchase {
    /**
     * Separate formatter from Point's, same pattern; the literal 'Z' means the GMT zone set below
     * applies. 'S' reads milliseconds, so the server's six fraction digits are cut to three first.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    int id;
    String orderVersion;
    String status;
    String barcode;
    Date expiryDate;
    Date issuedDate;
    String instructions;
    int salePoint;
    int marketPrice;
    Product product;

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public Purchase(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.orderVersion = jsonObject.getString("client_side_order_version");
        this.status = jsonObject.getString("status");
        this.barcode = jsonObject.optString("barcode");
        // A missing date gives an empty string from optString, which fails to parse. That failure,
        // like any other here, is swallowed and the field stays null.
        try {
            this.expiryDate = dateFormat.parse(jsonObject.optString("expiry_date").replaceFirst("(\\.\\d{3})\\d+", "$1"));
        } catch (Exception ignored) {
        }
        try {
            this.issuedDate = dateFormat.parse(jsonObject.optString("issued_date").replaceFirst("(\\.\\d{3})\\d+", "$1"));
        } catch (Exception ignored) {
        }
        this.instructions = jsonObject.optString("instructions");
        try {
            // Reads the value as text so that both 1500 and "1500.0" parse. The Double is then
            // truncated toward zero, so "12.9" gives 12.
            this.salePoint = Double.valueOf(jsonObject.getString("sale_point")).intValue();
        } catch (NumberFormatException e) {
            throw new JSONException(e.getMessage());
        }
        try {
            this.marketPrice = Double.valueOf(jsonObject.getString("market_price")).intValue();
        } catch (NumberFormatException e) {
            throw new JSONException(e.getMessage());
        }

        // An absent or non-object product leaves product null; a malformed one throws from the
        // Product constructor.
        JSONObject productJSON = jsonObject.optJSONObject("product");
        if (productJSON != null) {
            this.product = new Product(productJSON);
        }
    }

    public int getId() {
        return this.id;
    }

    public String getOrderVersion() {
        return this.orderVersion;
    }

    public String getStatus() {
        return this.status;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public Date getExpiryDate() {
        return this.expiryDate;
    }

    public Date getIssuedDate() {
        return this.issuedDate;
    }

    public String getInstructions() {
        return this.instructions;
    }

    public int getSalePoint() {
        return this.salePoint;
    }

    public int getMarketPrice() {
        return this.marketPrice;
    }

    public Product getProduct() {
        return this.product;
    }
}

package com.zenvitec.buzzstore.sdk.object;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Point {
    /**
     * Shared by all instances; the 'Z' is a literal, so the static block below sets GMT as the
     * zone. 'S' reads milliseconds, so the server's six fraction digits are cut to three first.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    String version;
    String title;
    Date createdAt;
    int amount;
    int depositSum;
    int withdrawSum;

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Every key is required: a missing key throws JSONException and a date not matching the
     * pattern throws ParseException.
     */
    public Point(JSONObject jsonObject) throws JSONException, ParseException {
        this.version = jsonObject.getString("version");
        this.title = jsonObject.getString("title");
        this.createdAt = dateFormat.parse(jsonObject.getString("created_at").replaceFirst("(\\.\\d{3})\\d+", "$1"));
        this.amount = jsonObject.getInt("amount");
        this.depositSum = jsonObject.getInt("deposit_sum");
        this.withdrawSum = jsonObject.getInt("withdraw_sum");
    }

    public String getVersion() {
        return this.version;
    }

    public String getTitle() {
        return this.title;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public int getAmount() {
        return this.amount;
    }

    public int getDepositSum() {
        return this.depositSum;
    }

    public int getWithdrawSum() {
        return this.withdrawSum;
    }
}

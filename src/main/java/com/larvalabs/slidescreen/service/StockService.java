package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.item.StockItemView;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Loads the recent daily prices of each ticker from Google Finance's historical prices CSV, one
 * StockInfo per ticker. Runs in replace mode, so a removed ticker leaves the group.
 */
public class StockService extends DataService<StockInfo> {

    private static final String HISTORY_URL = "http://www.google.com/finance/historical?q=";
    /**
     * About a month of trading days.
     */
    public static final int MAX_DAYS = 23;

    private ArrayList<String> tickers;

    public StockService(Database database, Context context, ArrayList<String> tickers, UpdateFrequency updateFrequency) {
        super(database, true, StockInfo.class, context, updateFrequency, false, 50);
        this.tickers = tickers;
    }

    @Override
    protected void updateItems() throws Exception {
        int loaded = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; i < tickers.size(); i++) {
            String ticker = tickers.get(i);
            try {
                // The priority is the time of the update; each later ticker a millisecond older,
                // so the group, nearest to now first, keeps the list's order.
                StockInfo stock = loadStock(ticker, now - i);
                if (stock != null) {
                    addItem(stock);
                    loaded++;
                }
            } catch (IOException e) {
                Log.e("SlideScreen.Service", "Could not load prices for " + ticker, e);
            }
        }
        // Nothing loaded at all: fail, so replace mode does not empty the group.
        if (loaded == 0 && !tickers.isEmpty()) {
            throw new IOException("No stock prices could be loaded.");
        }
    }

    /**
     * Reads "Date,Open,High,Low,Close,Volume" rows, newest first, dates like "9-Mar-10". A row
     * whose open is missing ("-") uses its close as the open; rows without a date or close are
     * skipped. Returns null when no row could be read.
     */
    private StockInfo loadStock(String ticker, long priority) throws IOException {
        String url = Config.serviceUrl(HISTORY_URL + URLEncoder.encode(ticker, "UTF-8") + "&output=csv");
        SimpleDateFormat dateFormat = new SimpleDateFormat("d-MMM-yy", Locale.US);
        ArrayList<StockItemView.StockPriceData> priceData = new ArrayList<StockItemView.StockPriceData>();
        // The newest row gives the item's date and the day's opening and closing prices.
        Date latestDate = null;
        float latestOpen = 0, latestClose = 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Price request for " + ticker + " failed with HTTP " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null && priceData.size() < MAX_DAYS) {
                String[] fields = line.trim().split(",");
                if (fields.length < 5) {
                    continue;
                }
                try {
                    Date date = dateFormat.parse(fields[0].trim());
                    float close = Float.parseFloat(fields[4].trim());
                    float open = parsePrice(fields[1], close);
                    if (latestDate == null) {
                        latestDate = date;
                        latestOpen = open;
                        latestClose = close;
                    }
                    priceData.add(new StockItemView.StockPriceData(date, close, open));
                } catch (ParseException e) {
                    // The header row, or a row without a date.
                } catch (NumberFormatException e) {
                    Util.debug("SlideScreen.Service", "Skipping price row for " + ticker + ": " + line);
                }
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        if (priceData.isEmpty()) {
            Util.debug("SlideScreen.Service", "No prices for " + ticker);
            return null;
        }
        return new StockInfo(ticker, priority, null, latestDate, ticker, priceData, latestOpen, latestClose);
    }

    private static float parsePrice(String field, float fallback) {
        try {
            return Float.parseFloat(field.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The Google Finance app when it is installed.
     */
    public static Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage("com.google.android.apps.finance");
        return intent;
    }
}

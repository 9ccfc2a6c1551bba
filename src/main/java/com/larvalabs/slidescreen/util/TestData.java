/*
 * Builds one sample item for the info class named by className, filled with fixed text and the
 * current time, so the item displays can be exercised without real accounts. Each branch compares
 * the name with a known class's getName() and builds that type. Each item gets an id made of the
 * class name plus the current time in milliseconds, and that same time as its priority. A name
 * that matches none of the branches returns null.
 */
package com.larvalabs.slidescreen.util;

import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.item.StockItemView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class TestData {

    /**
     * className must not be null, since equals is called on it. The first matching branch wins.
     */
    public static InfoData makeTestItem(String className) {
        Util.debug("Trying to make test item for " + className);
        InfoData item = null;
        if (className.equals(GmailInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            Util.debug("Creating test Gmail item.");
            item = new GmailInfo(className + cal.getTimeInMillis(), cal.getTimeInMillis(), "", "Fred Smith", cal.getTime(), "Here's the latest on those numbers.", "Update", 1, "user@mail.example", true);
        } else if (className.equals(CalendarInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            item = new CalendarInfo(className + cal.getTimeInMillis(), className + cal.getTimeInMillis(),
                    cal.getTimeInMillis(), "", "Test Calendar Event", cal.getTime(), cal.getTime(), false, "Test Calendar");
        } else if (className.equals(CallInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            CallInfo callItem = new CallInfo();
            // CallInfo is filled through its fields rather than a constructor. Its id and priority
            // follow the same time-based pattern as the other branches.
            callItem.id = className + cal.getTimeInMillis();
            callItem.priority = cal.getTimeInMillis();
            callItem.number = "800-COMCAST";
            callItem.title = "800-COMCAST";
            callItem.date = cal.getTime();
            item = callItem;
        } else if (className.equals(SenderTimeandTextInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            item = new SenderTimeandTextInfo(className + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "Alex Sample", cal.getTime(), "Just checking.");
        } else if (className.equals(GoogleReaderInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            item = new GoogleReaderInfo(className + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "", "Breaking", cal.getTime(), "Example Blog", "Rumor smashed.");
        } else if (className.equals(TwitterInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            item = new TwitterInfo(className + cal.getTimeInMillis(), cal.getTimeInMillis(), null, "SampleUser", cal.getTime(),
                    "Furlough Friday.", "http://images.example/profile_images/sample_bigger.png");
        } else if (className.equals(StockInfo.class.getName())) {
            Calendar cal = Calendar.getInstance();
            Calendar day = Calendar.getInstance();
            Random random = new Random();
            // Adding 65 to a value from 0 to 25 gives an uppercase letter from A to Z, so the
            // ticker is two random capital letters.
            char t1 = (char)(65 + random.nextInt(26));
            char t2 = (char)(65 + random.nextInt(26));
            String ticker = "" + t1 + t2;
            ArrayList<StockItemView.StockPriceData> priceData = new ArrayList<StockItemView.StockPriceData>();
            float openingPrice = 0, closingPrice = 0;
            // Steps back one day on each pass, for 23 days. Each pass adds one entry with a random
            // price in [5, 6) and the opening price drawn for that day. After the loop,
            // openingPrice holds the value from the oldest day, 23 days back.
            for (int i = 0; i < 23; i++) {
                day.add(Calendar.DAY_OF_YEAR, -1);
                openingPrice = 5 + random.nextFloat();
                priceData.add(new StockItemView.StockPriceData(day.getTime(), 5 + random.nextFloat(), openingPrice));
            }
            // The closing price is a separate draw in the same [5, 6) range and is not taken from
            // any day in priceData.
            closingPrice = 5 + random.nextFloat();
            item = new StockInfo(className + cal.getTimeInMillis(), cal.getTimeInMillis(), null, cal.getTime(), ticker, priceData,
                    openingPrice, closingPrice);
        }
        return item;
    }


}

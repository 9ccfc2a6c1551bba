package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.StockInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A stock quote: ticker and today's change at the left, the latest price at the right, and a bar
 * graph of the recent daily prices between them. A tap opens the ticker's finance page.
 */
public class StockItemView extends ItemView<StockInfo> {

    /**
     * One day's price and that day's opening price.
     */
    public static class StockPriceData {
        public Date date;
        public float price;
        public float openingPrice;

        public StockPriceData(Date date, float price, float openingPrice) {
            this.date = date;
            this.price = price;
            this.openingPrice = openingPrice;
        }
    }

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int GRAPH_TOP = 10;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String ticker;
    private String price;
    private String change;
    private int priceX = 0;
    private int graphLeft = 0;
    private int graphRight = 0;
    private ArrayList<StockPriceData> days;
    private float minPrice;
    private float maxPrice;
    private Paint graphPaint = new Paint();

    public StockItemView(Context context, StockInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return StockInfo.class;
    }

    public int measureHeight(int w) {
        Style style = Style.getStyle();
        ticker = data.ticker;
        price = String.format("%.2f", data.closingPrice);
        float diff = data.closingPrice - data.openingPrice;
        change = String.format("%+.2f", diff);
        if (data.openingPrice != 0) {
            change += String.format(" (%+.1f%%)", diff * 100 / data.openingPrice);
        }
        priceX = w - ItemText.width(price, getBoldFont()) - 1;

        int leftWidth = Math.max(ItemText.width(ticker, getBoldFont()), ItemText.width(change, getPlainFont()));
        graphLeft = leftWidth + style.scale(SPACER);
        graphRight = priceX - style.scale(SPACER);

        // Oldest day first, so the newest bar is at the right.
        days = new ArrayList<StockPriceData>(data.priceData);
        Collections.sort(days, new Comparator<StockPriceData>() {
            public int compare(StockPriceData a, StockPriceData b) {
                return a.date.compareTo(b.date);
            }
        });
        // Only as many of the newest days as fit.
        int step = style.graphBarWidth + style.graphSpacer;
        int fit = Math.max(0, (graphRight - graphLeft + style.graphSpacer) / step);
        if (days.size() > fit) {
            days = new ArrayList<StockPriceData>(days.subList(days.size() - fit, days.size()));
        }
        minPrice = Float.MAX_VALUE;
        maxPrice = -Float.MAX_VALUE;
        for (StockPriceData day : days) {
            minPrice = Math.min(minPrice, day.price);
            maxPrice = Math.max(maxPrice, day.price);
        }
        return HEIGHT;
    }

    public void paint(Canvas canvas) {
        Style style = Style.getStyle();
        Paint font = getBoldFont();
        font.setColor(COLOR_WHITE);
        canvas.drawText(ticker, 0, style.scale(LINE_1_Y), font);
        canvas.drawText(price, priceX, style.scale(LINE_1_Y), font);

        font = getPlainFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(change, 0, style.scale(LINE_2_Y), font);

        paintGraph(canvas, style);
    }

    /**
     * Bars from the bottom of the graph, scaled from the lowest to the highest price shown (at
     * least 1 px). A day that closed at or above its opening price is white, a lower one gray.
     */
    private void paintGraph(Canvas canvas, Style style) {
        int step = style.graphBarWidth + style.graphSpacer;
        int top = style.scale(GRAPH_TOP);
        int bottom = style.scale(LINE_2_Y);
        float range = maxPrice - minPrice;
        int x = graphRight - days.size() * step + style.graphSpacer;
        for (StockPriceData day : days) {
            float height = range > 0 ? (day.price - minPrice) / range * (bottom - top) : (bottom - top) / 2f;
            height = Math.max(height, 1);
            graphPaint.setColor(day.price >= day.openingPrice ? COLOR_WHITE : COLOR_GRAY);
            canvas.drawRect(x, bottom - height, x + style.graphBarWidth, bottom, graphPaint);
            x += step;
        }
    }

    public Intent getItemItent() {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://finance.google.com/finance?q=" + Uri.encode(data.ticker)));
    }
}

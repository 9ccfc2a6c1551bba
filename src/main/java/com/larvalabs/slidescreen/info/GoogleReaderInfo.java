/*
 * Holds one feed reader entry and, on construction, derives a short plain-text preview from its
 * HTML by parsing the markup, keeping the printable characters among the first 100 and trimming.
 * The extra fields follow the base fields in a Parcel, with title, HTML and preview written
 * through the byte helpers in Util. The mini reader getters show the title, the source and the
 * full HTML, and use the id as the full link.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;
import android.text.Html;
import android.text.Spanned;

import com.larvalabs.slidescreen.item.GoogleReaderItemView;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;

/**
 * The info data for a google reader item.
 */
public class GoogleReaderInfo extends InfoData {

    /**
     * Cap on how many parsed characters the preview examines.
     */
    public static final int MAX_PREVIEW_LENGTH = 100;
    public String title;
    public String googleReaderId;
    public Date date;
    public String text;
    public String source;
    public String html;

    /**
     * A blank constructor needed for parcel support.
     */
    public GoogleReaderInfo() {
    }

    public GoogleReaderInfo(String id, long priority, String intentID, String googleReaderId, String title, Date date, String source, String html) {
        super(id, priority, intentID);
        this.googleReaderId = googleReaderId;
        // A null title becomes "(No Title)"; source must not be null because it is trimmed here.
        this.title = title == null ? "(No Title)" : title;
        this.date = date;
        this.source = source.trim();
        this.html = html;
        // Example: "<p>Hi <b>there</b></p>" parses to "Hi there" followed by paragraph newlines,
        // which the character filter then drops.
        this.text = scrubHTMLString(html);
    }

    private String scrubHTMLString(String input) {
        Spanned spanned = Html.fromHtml(input, null, null);
        String normalString = stripGraphicChars(spanned);
        return normalString.trim();
    }

    public boolean isPrintableChar( char c ) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
        // Rejects control characters (newline and tab among them), U+FFFF, characters with no
        // Unicode block, and the Specials block, which holds the U+FFFC placeholder that
        // Html.fromHtml leaves for images.
        return (!Character.isISOControl(c)) &&
                c != '\uffff' &&
                block != null &&
                block != Character.UnicodeBlock.SPECIALS;
    }

    private String stripGraphicChars(Spanned spanned) {
        StringBuilder stringBuilder = new StringBuilder();
        // Truncation happens before filtering, so dropped characters make the preview shorter than
        // 100 rather than pulling in later ones.
        final int spannedLength = Math.min(spanned.length(), MAX_PREVIEW_LENGTH);
        for (int charIndex = 0 ; charIndex < spannedLength ; charIndex++) {
            char c = spanned.charAt(charIndex);
            if (isPrintableChar(c)) {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    private void logSpans() {
    }

    public ItemView makeItemView(Context ctx) {
        return new GoogleReaderItemView(ctx, this);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        parcel.writeString(googleReaderId);
        // Write and read orders must match exactly; id and source use plain strings while title,
        // HTML and preview go through the byte helpers on both sides.
        Util.writeStringToParcelAsBytes(parcel, title);
        parcel.writeLong(date.getTime());
        parcel.writeString(source);
        Util.writeStringToParcelAsBytes(parcel, html);
        Util.writeStringToParcelAsBytes(parcel, text);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        googleReaderId = parcel.readString();
        title = Util.readStringAsBytes(parcel);
        date = new Date(parcel.readLong());
        source = parcel.readString();
        html = Util.readStringAsBytes(parcel);
        text = Util.readStringAsBytes(parcel);
    }

    public String getMiniReaderText() {
        return this.html;
    }

    public String getMiniReaderTitle() {
        return title;
    }

    public String getMiniReaderSubtitle() {
        return source;
    }

    public String getMiniReaderFullURL() {
        // The id doubles as the link opened for the full entry.
        return id;
    }
}

/*
 * Collects one social post's author, message, links, photos, likes and comments, then renders them
 * as an HTML page. The constructor turns the message into escaped markup with anchors through
 * linkify. The add and set methods can run in any order before rendering, appending to the lists
 * or overwriting the counts. Both toHtml methods read the same state and write sections in a fixed
 * order: message, links, photos, likes, then comments. Every other text field is escaped as it is
 * written out, so callers pass raw text. toHtml() builds the styled XHTML page, while
 * toHtml(String) builds a bare page titled with the actor.
 */
package com.larvalabs.slidescreen.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.ArrayList;

/**
 * Represents one Facebook post.
 */
public class FacebookPost {

    private String actor;
    private String message;
    private String permalink;
    /**
     * Filled by addLink, addPhoto and addComment. Each list keeps insertion order, which is the
     * order both renderings use.
     */
    private ArrayList<Link> links;
    private ArrayList<Photo> photos;
    private ArrayList<Comment> comments;
    /**
     * Zero hides the likes section in both renderings. A value of 1 reads "1 person likes this.";
     * any larger count uses "people like this."
     */
    private int likes = 0;
    /**
     * Total comment count as reported, shown in toHtml()'s heading. It is independent of how many
     * comments were added: a count of 12 with 3 added gives the heading (12) Comments over three
     * entries.
     */
    private int commentsCount = 0;
    

    /**
     * Wraps each web address, email address, phone number or street address that Linkify finds in
     * an anchor, and HTML-escapes all text, returning markup that can be inserted as is.
     */
    public static String linkify(String s) {        
        Util.debug("LINKIFY", "Before: " + s);
        
        Spannable spanText = new SpannableStringBuilder(s);
        Linkify.addLinks(spanText, Linkify.ALL);
        int end = spanText.length();
        int start = 0;
        StringBuilder sb = new StringBuilder();
        // An empty string leaves start equal to end, so the loop is skipped and the result is
        // empty.
        while(start != end) {
            int next = spanText.nextSpanTransition(start, end, URLSpan.class);
            URLSpan[] urls = spanText.getSpans(start, next, URLSpan.class);
            if (urls == null || urls.length == 0) {
                sb.append(escape(spanText.subSequence(start, next).toString()));                
            } else {
                // Only the first span over a run is used. The href is the span's URL, which can
                // differ from the visible text, for example by a mailto: or tel: prefix.
                sb.append("<a href=\"" + escape(urls[0].getURL()) + "\">" + escape(spanText.subSequence(start,next).toString()) + "</a>");
            }
            start = next;
        }
        String output = sb.toString();
        Util.debug("LINKIFY", "After:  " + output);
        return output;
    }

    /**
     * TextUtils.htmlEncode turns <, >, &, and quotes into entities. Null passes through unchanged.
     */
    private static String escape(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    public FacebookPost(String actor, String message, String permalink) {
        this.actor = actor;
        // Stored already linkified and escaped; both toHtml methods insert it as is. A post with
        // no message (a photo alone) keeps null.
        this.message = message == null ? null : linkify(message);
        this.permalink = permalink;
        links = new ArrayList<Link>();
        photos = new ArrayList<Photo>();
        comments = new ArrayList<Comment>();
    }

    public void setCommentsCount(int count) {
        this.commentsCount = count;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    /**
     * A null or empty anchor text falls back to the URL so the rendered link is never blank. A
     * null description means no description is rendered.
     */
    public void addLink(String url, String text, String description) {
        if (text == null || text.length() == 0) {
            text = url;
        }
        links.add(new Link(url, text, description));
    }

    /**
     * An empty caption becomes null because both renderings test only for null before writing a
     * caption block.
     */
    public void addPhoto(String src, String caption, String href) {
        if (caption != null && caption.length() == 0) {
            caption = null;
        }
        photos.add(new Photo(src, caption, href));
    }

    /**
     * Stored raw. from and text are escaped at render time, and a null photoURL drops the avatar
     * image in toHtml().
     */
    public void addComment(String from, String text, String photoURL) {
        comments.add(new Comment(from, text, photoURL));
    }

    public void setPermalink(String permalink){
    	this.permalink = permalink;
    }
    
    /**
     * Builds a minimal page: the actor as title, the message paragraph, a links paragraph with " -
     * description" after each link, one paragraph per photo, a right-aligned likes line, and one
     * italic "Comment from" paragraph per comment.
     */
    public String toHtml(String includeStyle) {
        StringBuilder html = new StringBuilder();
        html.append("<!-- HEADER -->\n" +
                    "<html>\n" +
                    "<head><title>" + escape(actor) + "</title></head>\n" +
                    "<body>\n" +
                    "<!-- MESSAGE -->\n" +
                    "<p>\n");
        html.append(this.message + "\n");
        html.append("</p>\n");
        // Empty sections are left out entirely, section markers included.
        if (this.links.size() > 0) {
            html.append("<!-- LINKS -->\n<p>\n");
            for (Link link : this.links) {
                html.append("<a href=\"" + escape(link.url) + "\">" + escape(link.text) + "</a>");
                if (link.description != null) {
                    html.append(" - " + escape(link.description));
                }
                html.append("<br>\n");
            }
            html.append("</p>\n");
        }
        if (this.photos.size() > 0) {
            html.append("<!-- PHOTOS -->\n");
            for (Photo photo : this.photos) {
                html.append("<p>\n<a href=\"" + escape(photo.href) + "\"><img src=\"" + escape(photo.src) + "\"/></a><br>\n");
                if (photo.caption != null) {
                    html.append(escape(photo.caption) + "\n");
                }
                html.append("</p>\n");
            }
        }
        if (this.likes > 0) {
            String likesStr;
            if (this.likes == 1) {
                likesStr = "1 person likes this.";
            } else {
                likesStr = this.likes + " people like this.";
            }
            html.append("<p align=\"right\">\n");
            html.append(likesStr + "\n");
            html.append("</p>\n");
        }
        for (Comment comment : this.comments) {
            html.append("<p>\n");
            html.append("<i>Comment from " + escape(comment.from) + "</i>: " + escape(comment.text) + "\n");
            html.append("</p>\n");
        }
        html.append("</p>\n" +
                    "</body>\n" +
                    "</html>");
        return html.toString();
    }

    /**
     * Builds the full XHTML page styled by a stylesheet from the app's bundled assets. Each part
     * sits in a div whose id or class the stylesheet targets: the entry, one attachment div per
     * link and per photo, a likes div, and a comments block.
     */
    public String toHtml() {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 TRANSITIONAL//EN\"\n" +
                    "\"http://www.w3.org/TR/xhtml1/dtd/xhtml1-transitional.dtd\">\n\n\n" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                    "\t\n" +
                    "\t<head>\n" +
                    "\t\t<title>Facebook post</title>\n" +
                    "\t\t\n" +
                    "\t\t<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />\n" +
                    "\t\t<meta http-equiv=\"Content-Language\" content=\"en-US\" />\n" +
                    "\t\t\n" +
                    "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/facebookicons/style.css\" />\n" +
                    "\t\t\n" +
                    "\t\t\n" +
                    "\t</head>\n" +
                    "\t<body>\n" +
                    "\t\t\n" +
                    "\t\t<!-- HEADER HERE -->\n" +
                    "\t\t\t\t<!-- JANE DOE / PICTURE -->\n" +
                    "\t\t\t\t\n" +
                    "\t\t<!-- /HEADER -->\n" +
                    "\t\t\n" +
                    "\t\t<div id=\"entry_body\">\n" +
                    "\t\t\t\n");

        // Message:
        if (this.message != null && this.message.length() > 0) {
        
	        // The whole entry block is skipped when there is no message, so a photo-only post
	        // starts directly with its attachments.
	        html.append("\t\t\t<!-- MAIN ENTRY TEXT -->\n" +
	                    "\t\t\t<div id=\"entry\" class=\"section\">");
	
	        html.append("<p>" + this.message + "</p>\n");
	
	        html.append("\t\t\t</div>\n" +
	                    "\t\t\t<!-- / MAIN ENTRY TEXT -->");
        }

        if (this.links.size() > 0) {
            html.append("<!-- LINKS -->\n");
            for (Link link : this.links) {
                html.append("\t\t\t<!-- ATTACHMENT TYPE: LINK -->\n" +
                        "\t\t\t<div class=\"section attachment link clearfix\">\n" +
                        "\t\t\t\t\t\t\t\t\n" +
                        "\t\t\t\t\t\t\t\t<!-- SHARED LINK -->");

                html.append("<p class=\"main_link\"><a href=\"" + escape(link.url) + "\">" + escape(link.text) + "</a></p>");
                if (link.description != null) {
                    html.append("<p>" + escape(link.description) + "</p>");
                }
                html.append("</div>\n" +
                        "\t\t\t<!-- / ATTACHMENT -->\n");
            }
        }
        if (this.photos.size() > 0) {
            html.append("<!-- PHOTOS -->\n");
            for (Photo photo : this.photos) {
            	
                html.append("\t\t\t<!-- ATTACHMENT TYPE: IMAGE -->\n" +
                        "\t\t\t<div class=\"section attachment image clearfix\">");

                html.append("<div class=\"image_container\"><a href=\"" + escape(photo.href) + "\"><img alt=\"Description of the image\" src=\"" + escape(photo.src) + "\" /></a></div>");
                if (photo.caption != null) {
                    html.append("\t\t\t\t\t\t\t\t<!-- IMAGE DESCRIPTION -->\n" +
                            "\t\t\t\t\t\t\t\t<div class=\"image_description\">\n" +
                            "\t\t\t\t\t\t\t\t\t<p>"+ escape(photo.caption) + "</p></div>\n");
                }
                html.append("</div>\n");
            }
        }
        if (this.likes > 0) {
            String likesStr;
            if (this.likes == 1) {
                likesStr = "1 person likes this.";
            } else {
                likesStr = this.likes + " people like this.";
            }

            html.append("\t\t\t<!-- ATTACHMENT TYPE: LIKES -->\n" +
                  "\t\t\t<div class=\"section attachment likes clearfix\">\n" +
                  "\t\t\t\t<p>" + likesStr + "</p>\n" +
                  "\t\t\t</div>\n" +
                  "\t\t\t<!-- / LIKES -->\n");

        }
        // The comments block appears only when at least one comment was added, even if
        // commentsCount is positive. Its heading shows commentsCount, not numComments.
        int numComments = this.comments.size();
        if (numComments > 0) {
            html.append("\t\t\t<!-- COMMENTS -->\n" +
                    "\t\t\t<div id=\"comments\">\n" +
                    "\t\t\t\t\n" +
                    "\t\t\t\t<h2>(" + this.commentsCount + ") Comments</h2>");

            for (Comment comment : this.comments) {
                html.append("<!-- 1 COMMENT -->\n" +
                        "\t\t\t\t<div class=\"comment clearfix\">\n" +
                        "\t\t\t\t\t\n");
                // A comment without a photo URL gets no avatar img tag, only the body div.
                if (comment.photoURL != null) {
                    html.append("\t\t\t\t\t<img class=\"float_left\" alt=\"\" src=\"" + escape(comment.photoURL) + "\" />\n" +
                            "\t\t\t\t\n");
                }
                html.append("\t\t\t\t\t<div class=\"comment_body\">\n" +
                        "\t\t\t\t\t\t\t<p class=\"author\">" + escape(comment.from) + " says:</p>\n" +
                        "\t\t\t\t\t\t\t<p>" + escape(comment.text) + "</p>\n" +
                        "\t\t\t\t\t</div>\n" +
                        "\t\t\t\t\t\n" +
                        "\t\t\t\t</div>\n" +
                        "\t\t\t\t<!-- / COMMENT -->");
            }
            html.append("\t\t\t</div>\n" +
                    "\t\t\t<!-- /COMMENTS -->\n");

        }
        html.append("\t\t</div>\n" +
                "\t\t\n" +
                "\t\t\n" +
                "\t</body>\n" +
                "\t\n" +
                "</html>");

        return html.toString();
    }

    /**
     * Prints the linkified sample string, as a quick manual check of linkify's output.
     */
    public static void main(String[] args) {
        String str = "Yup http://test.com OK";
        System.out.println(linkify(str));
    }

    /**
     * Plain holder whose fields both toHtml methods read directly. addLink has already replaced an
     * empty text with the URL.
     */
    private static class Link {
        String url;
        String text;
        String description;

        private Link(String url, String text, String description) {
            this.url = url;
            this.text = text;
            this.description = description;
        }
    }

    /**
     * The caption is null rather than empty when absent, as addPhoto ensures.
     */
    private static class Photo {
        String src;
        String caption;
        String href;

        private Photo(String src, String caption, String href) {
            this.src = src;
            this.caption = caption;
            this.href = href;
        }
    }

    /**
     * from and text are stored raw and escaped only at render time.
     */
    private static class Comment {
        String from;
        String text;
        String photoURL;

        private Comment(String from, String text, String photoURL) {
            this.from = from;
            this.text = text;
            this.photoURL = photoURL;
        }
    }
    
}

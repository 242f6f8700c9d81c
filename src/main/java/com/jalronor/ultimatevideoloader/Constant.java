package com.jalronor.ultimatevideoloader;

public class Constant {
    // The token is the app id and app secret joined by a pipe.
    public final static String access_token = "YOUR_APP_ID|YOUR_APP_SECRET";
    public final static String feed_fields = "created_time,id,name,source,picture";

    public static String picByProfileId(String id, String type) {
        // A null type falls back to "normal", e.g. id 42 gives .../42/picture?type=normal.
        if (type == null) type = "normal";
        return String.format("https://graph.facebook.com/%s/picture?type=%s", id, type);
    }
}

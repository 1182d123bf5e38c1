// Stand-in for the Facebook SDK's AccessToken: the signed-in user's id, with the profile
// that the stand-in's "me" GraphRequest answers from.
package com.facebook;

public class AccessToken {
    private final String userId;
    final String name;
    final String pictureUrl;

    public AccessToken(String userId, String name, String pictureUrl) {
        this.userId = userId;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public String getUserId() {
        return userId;
    }
}

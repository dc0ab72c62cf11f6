/*
 * Realm model holding a URL and a message, copied from a Parse content object's "url" and
 * "message" fields. Realm requires the no-argument constructor, which leaves both fields null.
 */
package io.belrelia.realm;

import com.parse.ParseObject;

import io.realm.RealmObject;

/**
 * Wrapper for a Realm object of Local Content.
 */
public class LocalContent extends RealmObject {

    private String url;
    private String message;

    public LocalContent() {
    }

    public LocalContent(ParseObject privateContent) {
        setUrl(privateContent.getString("url"));
        setMessage(privateContent.getString("message"));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

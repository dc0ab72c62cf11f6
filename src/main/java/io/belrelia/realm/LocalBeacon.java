/*
 * Realm model for a beacon record shown by BookmarkListAdapter, filled from Parse objects: the
 * beacon's fields, the public content's image as raw bytes, and one LocalContent per private
 * content item. The Parse constructor copies the values, converts the image and the content list,
 * then stamps the time. The no-argument constructor leaves every field at its default for Realm.
 */
package io.belrelia.realm;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Wrapper for a Local Beacon object that is stored in a Realm.
 */
public class LocalBeacon extends RealmObject {

    private String identifier;
    private String location;
    private RealmList<LocalContent> contents = new RealmList<>();
    /**
     * Stays null when the public content has no image or its data is empty; BookmarkListAdapter
     * skips the decode in that case.
     */
    private byte[] previewImage;
    private int lightId;
    private String localName;
    private Date dateTime;
    private boolean isPrivateBeacon;


    public LocalBeacon() {

    }

    public LocalBeacon(ParseObject lightBeacon, ParseObject publicContent, List<ParseObject>privateContents) {
        // Captured before the Parse conversions, so dateTime records when construction began, not
        // when image and content fetching finished.
        Date currentTime = Calendar.getInstance().getTime();
        // Set the Beacon's values
        setIdentifier(lightBeacon.getString("identifier"));
        setLightId(lightBeacon.getInt("lightId"));
        setLocation(lightBeacon.getString("location"));
        setLocalName(lightBeacon.getString("localName"));
        setPrivateBeacon(lightBeacon.getBoolean("isPrivate"));

        // Convert the preview image to bytes
        convertImageToData(publicContent.getParseFile("image"));

        // Build out the content objects for the local store
        convertListToRealmList(privateContents);
        setDateTime(currentTime);
    }

    public void convertImageToData(ParseFile image) {
        try {
            // A null file or zero-length data leaves previewImage unchanged. A ParseException
            // while reading is logged at verbose level and also leaves it unchanged.
            if (image != null && image.getData().length > 0) {
                setPreviewImage(image.getData());
            }
        } catch (ParseException e) {
            Log.v("ParseException", ""+e.toString());
        }
    }

    public void convertListToRealmList(List<ParseObject> privateContents) {
        // Existing contents are deleted first, so the list ends with one LocalContent per input
        // object, in input order.
        getContents().deleteAllFromRealm();
        for (ParseObject privateContent : privateContents) {
            try {
                // Loads the object's data if it isn't yet available. A failed fetch is ignored,
                // and the LocalContent is built from whatever fields the object already holds,
                // possibly null.
                privateContent.fetchIfNeeded();
            } catch (ParseException e) {
            }
            LocalContent localContent = new LocalContent(privateContent);
            getContents().add(localContent);
        }
    }

    // Getters and Setters follows

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public byte[] getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(byte[] previewImage) {
        this.previewImage = previewImage;
    }

    public RealmList<LocalContent> getContents() {
        return contents;
    }

    public void setContents(RealmList<LocalContent> contents) {
        this.contents = contents;
    }

    public int getLightId() {
        return lightId;
    }

    public void setLightId(int lightId) {
        this.lightId = lightId;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public boolean isPrivateBeacon() {
        return isPrivateBeacon;
    }

    public void setPrivateBeacon(boolean privateBeacon) {
        isPrivateBeacon = privateBeacon;
    }
}

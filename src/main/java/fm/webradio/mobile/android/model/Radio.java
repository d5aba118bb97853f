/*
 * Holds one radio's data, all plain fields with getters and setters. Identity rests on the number
 * alone: equals and hashCode both read only it, so two instances with different ids, positions or
 * favorite flags still match. The class is Serializable, so a radio can be written with Java
 * serialization.
 */
package fm.webradio.mobile.android.model;

import java.io.Serializable;

/**
 * A radio of the directory feed, as stored in the radio table. Two radios are equal when they
 * have the same number, so lists reloaded from the database still find each other.
 */
public class Radio implements Serializable {

    /**
     * Fixed version id, so serialized radios stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not set by the full constructor; it stays 0 until setId.
     */
    private int id;
    private int number;
    private String name;
    private String description;
    private String logo;
    private String streamUrl;
    private int yourmuzeId;
    private int state;
    /**
     * Not a constructor parameter; it is false until setFavorite.
     */
    private boolean favorite;
    private int position;

    /**
     * Leaves every field at its Java default: numbers 0, strings null, favorite false.
     */
    public Radio() {
    }

    public Radio(int number, String name, String description, String logo, String streamUrl,
                 int yourmuzeId, int state, int position) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.logo = logo;
        this.streamUrl = streamUrl;
        this.yourmuzeId = yourmuzeId;
        this.state = state;
        this.position = position;
    }

    /**
     * The address the recorder copies; the feed gives no other address than the stream URL.
     */
    public String getStreamForRecording() {
        return streamUrl;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false; two radios numbered 3 with
        // different names are equal.
        return o instanceof Radio && ((Radio) o).number == number;
    }

    @Override
    public int hashCode() {
        // Hashing the number agrees with equals, so hash sets and maps find a radio by its number.
        return number;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public int getYourmuzeId() {
        return yourmuzeId;
    }

    public void setYourmuzeId(int yourmuzeId) {
        this.yourmuzeId = yourmuzeId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}

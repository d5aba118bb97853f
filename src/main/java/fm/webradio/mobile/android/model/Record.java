/*
 * Plain holder for one recording: its name, start and end times, file path and the radio it came
 * from. The list adapter reads the name, the start time and the radio's logo, so a displayed
 * record needs those set.
 */
package fm.webradio.mobile.android.model;

import java.util.Date;

/**
 * A recording of a radio stream saved to a file, as stored in the record table.
 */
public class Record {

    private int id;
    private String name;
    /**
     * Both dates are stored by reference, so changing a Date after passing it also changes this
     * record.
     */
    private Date startTime;
    private Date endTime;
    private String filePath;
    private Radio radio;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Radio getRadio() {
        return radio;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }
}

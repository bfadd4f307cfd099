/*
 * Holds one stored row of the items table. The voice constructor sets path and runTime after
 * delegating, so a text note keeps path null and runTime 0. A memo keeps text null.
 */
package com.meldara.dualmemo;

/**
 * One row of the items table: a text note (type 2) or a voice memo (type 1).
 */
class Item {

    private final int id;
    private final int type;
    private final String name;
    private final String date;
    private final String time;
    private final String text;
    /**
     * This field is not final because the voice constructor assigns it after the this(...) call.
     * It stays null for text notes.
     */
    private String path;
    private int runTime;

    public Item(int id, int type, String name, String date, String time, String text) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.date = date;
        this.time = time;
        this.text = text;
    }

    public Item(int id, int type, String name, String date, String time, String path, int runTime) {
        // Delegating with a null text means getText() returns null for every memo.
        this(id, type, name, date, time, null);
        this.path = path;
        this.runTime = runTime;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getPath() {
        return path;
    }

    public int getRunTime() {
        return runTime;
    }
}

package com.gartadex.network;

/** A market as the server lists it; its result, when the server sends one, is today's. */
public class Game {
    private int id;
    private String gameName;
    private String openTime;
    private String closeTime;
    private String chartUrl;
    private ResultItem result;

    public int getId() { return id; }
    public String getGameName() { return gameName; }
    public String getOpenTime() { return openTime; }
    public String getCloseTime() { return closeTime; }
    public String getChartUrl() { return chartUrl; }
    public ResultItem getResult() { return result; }
}

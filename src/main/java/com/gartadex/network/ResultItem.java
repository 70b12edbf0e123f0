package com.gartadex.network;

/** One declared result of a game; a field is null until that half is declared. */
public class ResultItem {
    private String gameName;
    private String openPanna;
    private String closePanna;
    private String openDigit;
    private String closeDigit;

    public String getGameName() { return gameName; }
    public String getOpenPanna() { return openPanna; }
    public String getClosePanna() { return closePanna; }
    public String getOpenDigit() { return openDigit; }
    public String getCloseDigit() { return closeDigit; }
}

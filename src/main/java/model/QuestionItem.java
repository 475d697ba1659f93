/*
 * Mutable holder for one quiz question, filled through setters: getQuestion returns the Japanese
 * text and getAnswer the translation. getOptions hands out the item's own list, so options are
 * added to it in place rather than set.
 */
package model;

import java.util.ArrayList;

/**
 * One practice question: the Japanese side is asked, the translation side is the answer.
 */
public class QuestionItem {
    private String japanese;
    private String translation;
    private final ArrayList<String> options = new ArrayList<>();
    private byte[] data;

    public void setJapanese(String japanese) {
        this.japanese = japanese;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public String getQuestion() {
        return japanese;
    }

    public String getAnswer() {
        return translation;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}

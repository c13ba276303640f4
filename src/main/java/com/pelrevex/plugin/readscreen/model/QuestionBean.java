/*
 * Holds the answer text that ScreenFloatView.setContent(QuestionBean) puts in the overlay.
 */
package com.pelrevex.plugin.readscreen.model;

/**
 * The reply that the overlay shows for a question.
 */
public class QuestionBean {
    public String answer;
}

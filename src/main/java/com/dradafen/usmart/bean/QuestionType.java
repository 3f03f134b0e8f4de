package com.dradafen.usmart.bean;

/**
 * A question category offered by the feedback form; its label is also what is sent as the type.
 */
public class QuestionType {
    private String type;

    public QuestionType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

package com.dratelio;

/**
 * One onboarding page: an image resource, a title and a body text.
 */
public class ModelOnBoarding {

    private int image;
    private String title;
    private String body;

    public ModelOnBoarding(int image, String title, String body) {
        this.image = image;
        this.title = title;
        this.body = body;
    }

    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}

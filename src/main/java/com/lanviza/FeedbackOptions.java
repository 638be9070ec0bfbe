/*
 * Immutable feedback form settings made by the builder. The only setting is whether the email
 * field is shown, and it stays visible when the builder's setter is never called.
 */
package com.lanviza;

/**
 * Host settings of the feedback form, made with {@link Builder}.
 */
public class FeedbackOptions {
    private final boolean emailFieldVisible;

    private FeedbackOptions(Builder builder) {
        this.emailFieldVisible = builder.emailFieldVisible;
    }

    public boolean isEmailFieldVisible() {
        return emailFieldVisible;
    }

    public static class Builder {
        private boolean emailFieldVisible = true;

        public Builder setEmailFieldVisible(boolean emailFieldVisible) {
            this.emailFieldVisible = emailFieldVisible;
            return this;
        }

        public FeedbackOptions build() {
            return new FeedbackOptions(this);
        }
    }
}

// Stand-in for the DRM SDK's ErrorCodeException: a failure of the SDK, with its code and an explanation.
package com.quasaza.wasabi;

public class ErrorCodeException extends Exception {
    private final int errorCode;
    private final Explanation explanation;

    public ErrorCodeException(int errorCode, String text, String recommendationText) {
        super(text + " (error " + errorCode + ")");
        this.errorCode = errorCode;
        this.explanation = new Explanation(text, recommendationText);
    }

    /**
     * Throws for any code but 0, the code of success.
     */
    public static void checkResult(int result) throws ErrorCodeException {
        if (result != 0) {
            throw new ErrorCodeException(result, "the call failed with error " + result, "check the arguments of the call");
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Explanation getExplanation() {
        return explanation;
    }

    public static class Explanation {
        private final String text;
        private final String recommendationText;

        Explanation(String text, String recommendationText) {
            this.text = text;
            this.recommendationText = recommendationText;
        }

        public String getText() {
            return text;
        }

        public String getRecommendationText() {
            return recommendationText;
        }
    }
}

package com.sd.instalxpert.dataModel;

/**
 * Response model of the push token and notification requests, filled by PushTokenDeserializer.
 */
public class PushToken {

    private String result;
    private String resultMessage;

    public PushToken() {

    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}

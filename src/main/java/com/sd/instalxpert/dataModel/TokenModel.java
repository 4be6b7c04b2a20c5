/*
 * Holds the login reply as four strings (result code, its message, the user token and the user
 * id), each with a getter and setter. A fresh instance has every field null until a deserializer
 * sets it.
 */
package com.sd.instalxpert.dataModel;

/**
 * Response model of the app login, filled by TokenModelDeserializer.
 */
public class TokenModel {

    private String result;
    private String resultMessage;
    private String token;
    private String userId;

    /**
     * The empty constructor lets a deserializer create the object before calling the setters.
     */
    public TokenModel() {

    }

    public String getResult() {
        return result;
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

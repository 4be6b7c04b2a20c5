/*
 * Holds the values read from a menu-data response: result and message text, a points value kept as
 * a string, three counters and two flags; UserMenusDataDeserializer fills it through the setters.
 */
package com.sd.instalxpert.dataModel;

public class UserMenusData {

    private String result;
    private String resultMessage;
    /**
     * Kept as text: a JSON number such as 150 arrives as "150" via getAsString in the
     * deserializer.
     */
    private String points;
    /**
     * The three counters default to 0 when no setter is called.
     */
    private int opportunitiesNumber;
    private int finantialsNumber;
    private int installationsNumber;
    /**
     * Both flags start false, matching the value the deserializer uses when the key is absent from
     * the JSON.
     */
    private boolean euros = false;
    private boolean pendingUpdate = false;

    public UserMenusData() {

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

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public int getOpportunitiesNumber() {
        return opportunitiesNumber;
    }

    public void setOpportunitiesNumber(int opportunitiesNumber) {
        this.opportunitiesNumber = opportunitiesNumber;
    }

    public int getFinantialsNumber() {
        return finantialsNumber;
    }

    public void setFinantialsNumber(int finantialsNumber) {
        this.finantialsNumber = finantialsNumber;
    }

    public int getInstallationsNumber() {
        return installationsNumber;
    }

    public void setInstallationsNumber(int installationsNumber) {
        this.installationsNumber = installationsNumber;
    }

    public boolean isEuros() {
        return euros;
    }

    public void setEuros(boolean euros) {
        this.euros = euros;
    }

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }
}

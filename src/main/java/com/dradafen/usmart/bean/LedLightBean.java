/*
 * Holds one light's reported state: a result code, a switch value, hue, saturation, brightness,
 * mode and speed, plus two flags that are derived when the code and the switch value are set.
 */
package com.dradafen.usmart.bean;

public class LedLightBean {

    private int code;
    private int S;
    private double Hue;
    private double Sat;
    private double Bri;
    private int Mode;
    private boolean power;
    private boolean isSuccess;
    private int speed;

    public int getCode() {
        return code;
    }

    /**
     * Also sets the success flag: a code of 0 gives true and any other, such as 1 or -1, gives
     * false; setSuccess can override it until the next setCode.
     */
    public void setCode(int code) {
        if (code == 0) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        this.code = code;
    }

    public int getS() {
        return S;
    }

    /**
     * Also sets the power flag: 0 means off and any other value, for example 1 or 255, means on;
     * setPower can override it until S is set again.
     */
    public void setS(int s) {
        if (s == 0) {
            power = false;
        } else {
            power = true;
        }
        this.S = s;
    }

    public double getHue() {
        return Hue;
    }

    public void setHue(double hue) {
        this.Hue = hue;
    }

    public double getSat() {
        return Sat;
    }

    public void setSat(double sat) {
        this.Sat = sat;
    }

    public double getBri() {
        return Bri;
    }

    public void setBri(double bri) {
        this.Bri = bri;
    }

    public int getMode() {
        return Mode;
    }

    public void setMode(int mode) {
        this.Mode = mode;
    }

    public boolean isPower() {
        return power;
    }

    public void setPower(boolean power) {
        this.power = power;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}

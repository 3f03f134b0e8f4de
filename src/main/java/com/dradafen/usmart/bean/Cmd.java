package com.dradafen.usmart.bean;

/**
 * The open and close commands of one main device of a room (see Room.open/close). Empty strings
 * mean nothing is sent.
 */
public class Cmd {

    public String mainDeviceId = "";

    public String openCmdss = "";

    public String openCmdl = "";

    public String closeCmdss = "";

    public String closeCmdl = "";

    public String getMainDeviceId() {
        return mainDeviceId;
    }

    public String getOpenCmdss() {
        return openCmdss;
    }

    public String getOpenCmdl() {
        return openCmdl;
    }

    public String getCloseCmdss() {
        return closeCmdss;
    }

    public String getCloseCmdl() {
        return closeCmdl;
    }
}

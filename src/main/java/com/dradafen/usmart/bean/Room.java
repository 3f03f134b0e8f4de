/*
 * Groups devices under a room and sends each room's scene commands. checkStatus counts how many of
 * the room's devices can be reached and stores the result as "n/total". open and close look up
 * each Cmd's main device in SocketManager.sMap and send its open or close strings through
 * sendMqttData, pausing 150 ms between commands. Angles are stored raw and reduced modulo 360 on
 * read.
 */
package com.dradafen.usmart.bean;

import com.dradafen.usmart.util.SocketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Room {

    public String roomName;

    public String roomId;

    public int status;

    private String percent;

    public int createTime;

    public String userId;

    public int roomType;

    public float Angle1;

    public float Angle2;

    public MySocket socket;

    public List<Cmd> cmds = new ArrayList<Cmd>();

    public List<Device> devices;

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public boolean select;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getRoomType() {
        return roomType;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public void setdevices(List<Device> devices) {
        this.devices = devices;
    }

    /**
     * Java's % keeps the sign: 370 reads as 10, while -30 stays -30.
     */
    public float getAngle1() {
        return Angle1 % 360;
    }

    public void setAngle1(float angle1) {
        Angle1 = angle1;
    }

    public float getAngle2() {
        return Angle2 % 360;
    }

    public void setAngle2(float angle2) {
        Angle2 = angle2;
    }


    public List<Cmd> getCmds() {
        return cmds;
    }

    public List<String> mMids = new ArrayList<String>();

    public List<String> getmMids() {
        return mMids;
    }

    public void setmMids(List<String> mMids) {
        this.mMids = mMids;
    }

    public HashMap<String, List<Device>> deviceMap = new HashMap<String, List<Device>>();

    public Room(String roomId, String roomName, List<Device> devices) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.devices = devices;
    }

    public void setCmds(List<Cmd> cmds) {
        this.cmds = cmds;
    }

    /**
     * A device counts if it is non-null, has a socket in sMap, is known to Devices, and either its
     * socket is locally connected or remote access is up and its status is 1. For example, 2 of 3
     * devices reachable gives "2/3", which is also stored in percent.
     */
    public String checkStatus() {
        int count = 0;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i) != null && SocketManager.getInstance().sMap.get(devices.get(i).deviceID) != null) {
                if (Devices.getInstance().getById(devices.get(i).deviceID) != null &&
                        (SocketManager.getInstance().sMap.get(devices.get(i).deviceID).isLocalSuccess()
                                || (SocketManager.getInstance().isRemoteSuccess() && Devices.getInstance().getById(devices.get(i).deviceID).status == 1))) {
                    count++;
                }
            }
        }
        percent = count + "/" + devices.size();
        return percent;
    }


    /**
     * i advances only after the sleep completes, so an interrupt during the pause repeats the same
     * command. Empty command strings are skipped, and devices without a socket are passed over.
     */
    public void open() {
        int i = 0;
        while (i < cmds.size()) {

            MySocket socket = SocketManager.getInstance().sMap.get(cmds.get(i).getMainDeviceId());
            if (socket != null) {
                if (cmds.get(i).getOpenCmdss().length() != 0) {
                    socket.sendMqttData(cmds.get(i).getOpenCmdss());
                }

                if (cmds.get(i).getOpenCmdl().length() != 0) {
                    socket.sendMqttData(cmds.get(i).getOpenCmdl());
                }
            }

            try {
                Thread.sleep(150);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unlike open, an interrupt here still moves on to the next command.
     */
    public void close() {

        for (int i = 0; i < cmds.size(); i++) {
            try {
                MySocket socket = SocketManager.getInstance().sMap.get(cmds.get(i).getMainDeviceId());
                if (socket != null) {
                    if (cmds.get(i).getCloseCmdss().length() != 0) {
                        socket.sendMqttData(cmds.get(i).getCloseCmdss());
                    }

                    if (cmds.get(i).getCloseCmdl().length() != 0) {
                        socket.sendMqttData(cmds.get(i).getCloseCmdl());
                    }
                }
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

}

package com.dradafen.usmart.listener;

/**
 * Implemented by receivers of live power readings for a device address.
 */
public interface RecDataCallback_Power {
    /**
     * 实时数据监听
     * mac 设备地址
     * getPower 功率
     * getOnOff 开关状态
     */
    void receive(String mac, int getPower, boolean getOnOff);

}

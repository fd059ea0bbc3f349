/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.mqttriver.send.api;

import java.util.UUID;

/**
 * An MQTT river that sends messages and reports their transfer status later
 */
public interface IMqttRiverSend {
    String getRiverName();

    UUID send(MqttRiverSendRequest request);
}

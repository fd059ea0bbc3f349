/*
 * Stand-in for the platform's API, which can't be had: only the members that this project calls.
 */
package com.ge.dspmicro.mqttriver.send.api;

import java.io.InputStream;

/**
 * A message for an MQTT river, with the topic and QoS to publish it under; unset, they stay null
 */
public class MqttRiverSendRequest {
    private final InputStream message;
    private String mqttTopic;
    private Integer mqttQos;

    public MqttRiverSendRequest(InputStream message) {
        this.message = message;
    }

    public InputStream getMessage() {
        return message;
    }

    public String getMqttTopic() {
        return mqttTopic;
    }

    public void setMqttTopic(String mqttTopic) {
        this.mqttTopic = mqttTopic;
    }

    public Integer getMqttQos() {
        return mqttQos;
    }

    public void setMqttQos(int mqttQos) {
        this.mqttQos = mqttQos;
    }
}

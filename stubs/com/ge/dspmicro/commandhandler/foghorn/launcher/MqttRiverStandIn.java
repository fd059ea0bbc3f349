/*
 * Plain stand-in for the platform's MQTT river, which can't be had: prints what it would publish and then, as a river
 * does after delivery, reports the transfer completed to every IRiverStatusCallback service.
 */
package com.ge.dspmicro.commandhandler.foghorn.launcher;

import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.mqttriver.send.api.MqttRiverSendRequest;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * An MQTT river that prints its messages to standard output
 */
public class MqttRiverStandIn implements IMqttRiverSend {
    private final String riverName;

    private final BundleContext context;

    public MqttRiverStandIn(String riverName, BundleContext context) {
        this.riverName = riverName;
        this.context = context;
    }

    @Override
    public String getRiverName() {
        return riverName;
    }

    @Override
    public UUID send(MqttRiverSendRequest request) {
        String message = new BufferedReader(new InputStreamReader(request.getMessage(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.joining("\n"));
        System.out.println("topic=" + request.getMqttTopic() + " qos=" + request.getMqttQos() + " " + message);
        UUID transferUuid = UUID.randomUUID();
        new Thread(() -> reportCompleted(transferUuid)).start();
        return transferUuid;
    }

    private void reportCompleted(UUID transferUuid) {
        try {
            for (ServiceReference<IRiverStatusCallback> ref : context.getServiceReferences(IRiverStatusCallback.class, null)) {
                context.getService(ref).transferStatusChange(new TransferStatus(transferUuid, TransferStatus.State.COMPLETED));
                context.ungetService(ref);
            }
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Tests FoghornCommandHandler by building it by hand, binding a token getter and rivers, then
 * calling activate with a proxy that serves its configuration, in the order SCR would. Each
 * command goes through processCommand, and the returned status and failure reason are joined into
 * one string for comparison. TestRiver keeps the last request it was sent so the topic, QoS and
 * JSON payload can be checked. TestRiver also reports transfer statuses back to the handler on its
 * own thread, as a river would. The expected failure texts are read from the same resource bundle
 * the handler uses.
 */
package com.ge.dspmicro.commandhandler.foghorn.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.mqttriver.send.api.MqttRiverSendRequest;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.river.api.TransferStatus.State;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Function;

import org.apache.http.HttpException;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Drives the handler as SCR does: references bound, then activated with its configuration
 */
public class FoghornCommandHandlerTest {
    private static final String RIVER = "river";

    private static final String COMMAND = "{\"Command\":\"x\"}";

    private static final ITokenGetter TOKEN_GETTER = () -> "tok";

    /**
     * Reports one COMPLETED status for the same UUID that send returns, so the handler sees its
     * own transfer finish.
     */
    private static final Function<UUID, TransferStatus[]> COMPLETES = uuid -> new TransferStatus[] {
        new TransferStatus(uuid, State.COMPLETED)
    };

    @Test
    public void forwardsTheCommandWithTheTokenOnTheConfiguredTopicAndQos() throws Exception {
        TestRiver river = new TestRiver(RIVER, COMPLETES);
        FoghornCommandHandler handler = activate(bind(TOKEN_GETTER, river),
                FoghornCommandHandler.PROPKEY_MQTT_TOPIC, "t/cmd", FoghornCommandHandler.PROPKEY_MQTT_QOS, 1);
        assertEquals("DELIVERED ", process(handler, COMMAND));
        ObjectMapper mapper = new ObjectMapper();
        // Compared as maps so key order and spacing don't matter: the input key "Command" is
        // expected as "command", with the token added beside it.
        assertEquals(mapper.readValue("{\"command\":\"x\",\"token\":\"tok\"}", Map.class),
                mapper.readValue(river.request.getMessage(), Map.class));
        assertEquals("t/cmd", river.request.getMqttTopic());
        assertEquals(Integer.valueOf(1), river.request.getMqttQos());

        // Activated again without topic or QoS, reusing the river, whose stored request is
        // replaced. The test expects a null topic and a QoS of 2 when neither is configured.
        assertEquals("DELIVERED ", process(activate(bind(TOKEN_GETTER, river)), COMMAND));
        assertNull(river.request.getMqttTopic());
        assertEquals(Integer.valueOf(2), river.request.getMqttQos());
    }

    @Test
    public void usesOnlyTheBoundRiverOfTheConfiguredName() {
        FoghornCommandHandler handler = activate(bind(TOKEN_GETTER));
        TestRiver river = new TestRiver(RIVER, COMPLETES);
        // This river is not passed through bind, so its callback is set here; send would otherwise
        // fail on the reporter thread.
        river.callback = handler;
        // A bound river whose name differs from the configured "river" is not used, so the command
        // fails as if no river were bound.
        handler.addRiverSend(new TestRiver("other", COMPLETES));
        assertEquals("FAILURE " + message("no_river.found"), process(handler, COMMAND));
        handler.addRiverSend(river);
        assertEquals("DELIVERED ", process(handler, COMMAND));
        // After removal the handler has no matching river again, even though one was bound before.
        handler.removeRiverSend(river);
        assertEquals("FAILURE " + message("no_river.found"), process(handler, COMMAND));
    }

    @Test
    public void failsWithTheReadableMessageOfEachError() {
        FoghornCommandHandler handler = activate(bind(TOKEN_GETTER, new TestRiver(RIVER, COMPLETES)));
        // Text that isn't JSON fails before any river is used.
        assertEquals("FAILURE " + message("command_data_read.error"), process(handler, "not json"));

        handler = activate(bind(() -> {
            throw new HttpException("down");
        }, new TestRiver(RIVER, COMPLETES)));
        assertEquals("FAILURE " + message("unable_to_open"), process(handler, COMMAND));

        handler = activate(bind(() -> {
            throw new ClientConfigurationException("no client");
        }, new TestRiver(RIVER, COMPLETES)));
        assertEquals("FAILURE " + message("client_config_error"), process(handler, COMMAND));

        // The river reports FAILED for the handler's own transfer, which is expected to give the
        // transfer error.
        handler = activate(bind(TOKEN_GETTER, new TestRiver(RIVER, uuid -> new TransferStatus[] {
            new TransferStatus(uuid, State.FAILED)
        })));
        assertEquals("FAILURE " + message("transfer.error"), process(handler, COMMAND));
    }

    @Test
    public void waitsOutReportsInProgressOrOfOtherTransfers() {
        // Only an IN_PROGRESS report for this transfer and a COMPLETED report for an unrelated
        // UUID arrive. The test expects FAILURE with an empty reason: neither report ends this
        // transfer, and no error text is set.
        FoghornCommandHandler handler = activate(bind(TOKEN_GETTER, new TestRiver(RIVER, uuid -> new TransferStatus[] {
            new TransferStatus(uuid, State.IN_PROGRESS), new TransferStatus(UUID.randomUUID(), State.COMPLETED)
        })));
        assertEquals("FAILURE ", process(handler, COMMAND));
    }

    @Test
    public void resourcesFallBackToTheKeyAndFormatTheirArguments() {
        FoghornCommandHandlerResources resources = FoghornCommandHandlerResources.getInstance();
        // An unknown key comes back as the key itself rather than throwing.
        assertEquals("no.such.key", resources.getString("no.such.key"));
        // Arguments fill the numbered placeholders, so "Sent {0}" with "a" gives "Sent a".
        assertEquals("Sent a", resources.getString("Sent {0}", "a"));
    }

    private static String message(String key) {
        // Keys in the bundle carry the prefix "FoghornCommandHandler.", so
        // message("unable_to_open") reads "FoghornCommandHandler.unable_to_open".
        return ResourceBundle.getBundle("foghorncommandhandler").getString("FoghornCommandHandler." + key);
    }

    private static String process(FoghornCommandHandler handler, String command) {
        StringBuffer failureReason = new StringBuffer();
        // Status and reason are joined with a space, so a success with an empty reason reads
        // "DELIVERED ".
        return handler.processCommand("Foghorn", command, null, failureReason) + " " + failureReason;
    }

    private static FoghornCommandHandler bind(ITokenGetter tokenGetter, TestRiver... rivers) {
        FoghornCommandHandler handler = new FoghornCommandHandler();
        // A security service that does nothing, so activation can proceed without the platform.
        handler.setSecurityUtils((pid, location) -> { });
        handler.setTokenGetter(tokenGetter);
        for (TestRiver river : rivers) {
            river.callback = handler;
            handler.addRiverSend(river);
        }
        return handler;
    }

    /**
     * Sets the river name to RIVER, then adds the configuration as key, value pairs; a later pair
     * with the same key overrides the name. The proxy answers getProperties with these properties
     * and any method returning String with "test". Every other call returns the proxy itself, so
     * getBundleContext and getBundle yield the same object.
     */
    private static FoghornCommandHandler activate(FoghornCommandHandler handler, Object... configuration) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(FoghornCommandHandler.PROPKEY_MQTTRIVER_NAME, RIVER);
        for (int i = 0; i < configuration.length; i += 2) {
            // Pairs are read two at a time, so an odd number of arguments throws
            // ArrayIndexOutOfBoundsException.
            properties.put((String) configuration[i], configuration[i + 1]);
        }
        // One proxy serves as the component context, its bundle context and its bundle.
        handler.activate((ComponentContext) Proxy.newProxyInstance(FoghornCommandHandlerTest.class.getClassLoader(),
                new Class<?>[] {ComponentContext.class, BundleContext.class, Bundle.class},
                (proxy, method, args) -> "getProperties".equals(method.getName()) ? properties
                        : method.getReturnType() == String.class ? "test" : proxy));
        return handler;
    }

    /**
     * A river that keeps the request it was given and reports on another thread, as a river does
     */
    private static class TestRiver implements IMqttRiverSend {
        private final String name;

        private final Function<UUID, TransferStatus[]> reports;

        /**
         * Must be set before send, since the reporter thread calls it unguarded.
         */
        private IRiverStatusCallback callback;

        /**
         * Holds only the most recent request, overwritten on each send.
         */
        private MqttRiverSendRequest request;

        TestRiver(String name, Function<UUID, TransferStatus[]> reports) {
            this.name = name;
            this.reports = reports;
        }

        @Override
        public String getRiverName() {
            return name;
        }

        @Override
        public UUID send(MqttRiverSendRequest request) {
            this.request = request;
            UUID transferUuid = UUID.randomUUID();
            // Reports are produced from the UUID that send will return, so a test can report on
            // this transfer or, as in one test, on others.
            Thread reporter = new Thread(() -> {
                for (TransferStatus status : reports.apply(transferUuid)) {
                    callback.transferStatusChange(status);
                }
            });
            reporter.start();
            try {
                // a fast river reports before send returns
                reporter.join(100L);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return transferUuid;
        }
    }
}

/*
 * Forwards a command by parsing the incoming command text as a JSON object of strings, taking its
 * "Command" entry, fetching an access token, and sending a JSON object holding both over an MQTT
 * river chosen by name from configuration. River send services are tracked by name as they come
 * and go, and the configured one is picked at activation or when it later appears. processCommand
 * registers each transfer's UUID and then polls a status map that transferStatusChange fills when
 * the river reports a final state, with both sides holding the sentRequestUuidsSet monitor. The
 * result is DELIVERED only when a final, non-failed status arrives within about 5 seconds.
 */
package com.ge.dspmicro.commandhandler.foghorn.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.mqttriver.send.api.MqttRiverSendRequest;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpException;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command handler that implements ICommandHandler interface and forwards Foghorn commands, together with an access token, over an MQTT river
 */
@Component(
        name = FoghornCommandHandler.SERVICE_PID,
        designate = FoghornCommandHandler.Configuration.class,
        provide = {ICommandHandler.class, IRiverStatusCallback.class},
        properties = {
                "handler=com.ge.dspmicro.device.commandhandler.foghorn"
        },
        configurationPolicy = ConfigurationPolicy.require
)
public class FoghornCommandHandler implements ICommandHandler, IRiverStatusCallback {
    // Serves as the component name and as the configuration PID that activate binds to this
    // bundle.
    public static final String SERVICE_PID = "com.ge.dspmicro.device.commandhandler.foghorn";
    
    // Returned by getKey as the handler type.
    private static final String FOGHORN_COMMAND_HANDLER_TYPE = "Foghorn";
    
    private static Logger _logger = LoggerFactory.getLogger(FoghornCommandHandler.class);
    
    private static FoghornCommandHandlerResources _resources = FoghornCommandHandlerResources.getInstance();
    
    // These keys are the attribute ids read through the Configuration interface.
    public static final String PROPKEY_MQTTRIVER_NAME="com.ge.dspmicro.device.commandhandler.foghorn.mqttriver.name";
    public static final String PROPKEY_MQTT_TOPIC = "com.ge.dspmicro.device.commandhandler.foghorn.topic";
    public static final String PROPKEY_MQTT_QOS = "com.ge.dspmicro.device.commandhandler.foghorn.qos";
    
    private static final String COMMAND_KEY = "command";
    private static final String TOKEN_KEY = "token";
    
    private ISecurityUtils securityUtils;
    
    // Final statuses keyed by transfer UUID, written by transferStatusChange and removed by
    // processCommand; every access holds the sentRequestUuidsSet monitor.
    private Map<UUID, TransferStatus> sentRequestStatusMap = new HashMap<>();
    
    // UUIDs of sends still awaiting a status; a status whose UUID is not here is ignored, so each
    // UUID accepts at most one final status.
    private Set<UUID> sentRequestUuidsSet = new HashSet<>();
    
    // Every river send service currently bound, keyed by river name; a later service with the same
    // name replaces the earlier entry.
    private Map<String, IMqttRiverSend> riverSendMap = new HashMap<>();
    
    private ObjectMapper objectMapper = new ObjectMapper();
    
    // Stays null until a river with the configured name is bound, and processCommand fails at once
    // while it is null.
    private IMqttRiverSend mqttRiver;
    
    private ITokenGetter tokenGetter;
    
    private String mqttRiverName;
    
    private String mqttTopic;
    
    // -1 means no QoS is set on the request; after activation it holds the configured value, 0 to
    // 2.
    private int mqttQos = -1;

    /**
     * Activate method to bind the configuration and load the MQTT river settings
     * @param ctx the Context
     */
    @Activate
    public void activate(ComponentContext ctx) {
        // securityUtils is a mandatory reference, so it is already set when activate runs.
        securityUtils.bindConfigurationToBundle(SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
        // The river name must be loaded before the lookup below, because rivers bound before
        // activation were only stored in riverSendMap while mqttRiverName was still null.
        loadDictionary(ctx.getProperties());
        setMqttRiver();

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }


    private void setMqttRiver() {
        // Gives null when no river with that name has been bound yet.
        mqttRiver = riverSendMap.get(mqttRiverName);
    }


    private void loadDictionary(Dictionary<String, Object> props) {
        // Maps the raw properties onto the Configuration interface, so each getter reads its
        // property by the id in its @Meta.AD.
        Configuration config = Configurable.createConfigurable(Configuration.class,  props);
        mqttRiverName = config.getMqttRiverName();
        mqttTopic = config.getMqttTopic();
        mqttQos = config.getMqttQos();
    }

    /**
     * Deactivate method to stop processing commands
     * @param ctx the Context
     */

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Dropping pending UUIDs and statuses means a processCommand still polling finds nothing
        // and ends in FAILURE after its wait.
        riverSendMap.clear();
        sentRequestStatusMap.clear();
        sentRequestUuidsSet.clear();
        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
    }
    
    /**
     * Send the command with an access token over the configured MQTT river and wait for its delivery
     * @param commandHandlerType the command handler type
     * @param command The command value
     * @param url The URL passed
     * @param failureReason Reason for the failure
     * @return CommandStatus  The status showing whether the command failed or was delivered
     */

    @Override
    public CommandStatus processCommand(String commandHandlerType, String command, URL url, StringBuffer failureReason) {
        if (mqttRiver == null) {
            String errMsg = _resources.getString("FoghornCommandHandler.no_river.found");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        // Stays null when parsing fails, and readValue also returns null for the JSON text null;
        // the check below covers both cases.
        Map<String, String> dataMap = null;
        try {
            TypeReference<HashMap<String, String>> typeRef 
                = new TypeReference<HashMap<String, String>>() {};
 
            // Input that is not a JSON object of string values throws IOException here, which is
            // logged and then reported below.
            dataMap = objectMapper.readValue(command, typeRef);
        } catch (IOException e) {
            String errMsg = _resources.getString("FoghornCommandHandler.command_data_read.error");
            _logger.error(errMsg);
        }
        
        if (dataMap == null) {
            if (failureReason != null) {
                failureReason.append(_resources.getString("FoghornCommandHandler.command_data_read.error"));
            }
            return CommandStatus.FAILURE;
        }
        
        // The key is "Command" with a capital C; for {"Command":"restart"} this yields "restart",
        // and a missing key gives null, which is still sent.
        String foghornCommand = dataMap.get("Command");

        // Copied into a local because the anonymous class below can only read effectively final
        // variables.
        ITokenGetter tg = tokenGetter;
        String accessToken = null;
        
        try {
            // fetch the access token with this bundle's own permissions
            accessToken = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

                @Override
                public String run() throws HttpException, ClientConfigurationException {
                    return tg.getAccessToken();
                }
            });
        } catch (PrivilegedActionException e) {
            // The wrapped checked exception is HttpException or ClientConfigurationException, the
            // only ones run declares.
            Exception httpClientException = e.getException();
            if (httpClientException instanceof HttpException) {
                String errMsg = _resources.getString("FoghornCommandHandler.unable_to_open");
                _logger.error(errMsg, e);
                if (failureReason != null) {
                    failureReason.append(errMsg);
                }
                return CommandStatus.FAILURE;
            }
            // Any non-HTTP cause is reported as a client configuration error.
            String errMsg = _resources.getString("FoghornCommandHandler.client_config_error");
            _logger.error(errMsg, e);
            
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        // The outgoing JSON object has exactly two entries, "command" and "token", so for
        // "restart" and token abc it holds command=restart and token=abc.
        Map<String, String> commandMap = new HashMap<>();
        commandMap.put(COMMAND_KEY, foghornCommand);
        commandMap.put(TOKEN_KEY, accessToken);
        
        String jsonCmd;
        try {
            jsonCmd = mapToJsonString(commandMap);
        } catch (IOException e) {
            String errMsg = _resources.getString("FoghornCommandHandler.jsonvalue.error");
            _logger.error(errMsg);
            if (failureReason != null) {
                failureReason.append(errMsg);
            }
            return CommandStatus.FAILURE;
        }
        
        // The request reads its payload from this stream of the JSON text encoded as UTF-8.
        InputStream commandStream = new ByteArrayInputStream(jsonCmd.getBytes(StandardCharsets.UTF_8));
        MqttRiverSendRequest commandRequest = new MqttRiverSendRequest(commandStream);
        // With a null or empty topic the request keeps whatever topic it has by default.
        if (mqttTopic != null && !mqttTopic.isEmpty()) {
            commandRequest.setMqttTopic(mqttTopic);
        }
        
        // -1 leaves the request's own QoS untouched.
        if (mqttQos != -1) {
            commandRequest.setMqttQos(mqttQos);
        }
        
        UUID transferUuid;
        // The UUID is registered under the lock that transferStatusChange takes, so a status that
        // the river reports before send returns waits for it instead of being dropped.
        synchronized (sentRequestUuidsSet) {
            // Sending inside the monitor makes transferStatusChange block until the UUID is
            // registered.
            transferUuid = mqttRiver.send(commandRequest);
            sentRequestUuidsSet.add(transferUuid);
        }
        
        CommandStatus returnStatus = CommandStatus.FAILURE;
        // Waits at most 50 rounds of 100 ms, about 5 seconds, for transferStatusChange to report
        // this transfer. If no status arrives in that time, or the thread is interrupted, the result
        // stays FAILURE and nothing is appended to failureReason.
        for (int i = 0; i < 50 ; i++) {
            // Poor man's timeout, wait here for a bit while the transfer completes
            TransferStatus transferStatus;
            synchronized (sentRequestUuidsSet) {
                // Removing rather than reading consumes the status, so it is handled once.
                transferStatus = sentRequestStatusMap.remove(transferUuid);
            }
            
            if (transferStatus == null) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    _logger.error(_resources.getString("FoghornCommandHandler.sleep.error"));
                    // Restores the interrupt flag that Thread.sleep cleared, so callers can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                    break;
                }
            } else if (transferStatus.getState() == TransferStatus.State.FAILED) {
                String errMsg = _resources.getString("FoghornCommandHandler.transfer.error");
                _logger.error(errMsg);
                if (failureReason != null) {
                    failureReason.append(errMsg);
                }
                returnStatus = CommandStatus.FAILURE;
                break;
            } else {
                returnStatus = CommandStatus.DELIVERED;
                break;
            }
        }
        
        // A transfer that timed out or was interrupted is forgotten, with any status that came
        // too late.
        synchronized (sentRequestUuidsSet) {
            sentRequestUuidsSet.remove(transferUuid);
            sentRequestStatusMap.remove(transferUuid);
        }
        return returnStatus;
    }
    
    // A dynamic reference with any number of rivers, so this can run before activate; while
    // mqttRiverName is still null the river is only stored in the map.
    @Reference(type='*')
    public void addRiverSend(IMqttRiverSend dataSend) {
        if (mqttRiverName != null && dataSend.getRiverName().equals(mqttRiverName)) {
            mqttRiver = dataSend;
        }
        riverSendMap.put(dataSend.getRiverName(), dataSend);
    }

    // Unbind counterpart of addRiverSend; a river with a null name is neither selected nor stored
    // by name, so it is skipped.
    public void removeRiverSend(IMqttRiverSend dataSend) {
        if (dataSend.getRiverName() == null) {
            return;
        }
        // Losing the configured river makes later commands fail until a river with that name is
        // bound again.
        if (mqttRiverName != null && dataSend.getRiverName().equals(mqttRiverName)) {
            mqttRiver = null;
        }
        riverSendMap.remove(dataSend.getRiverName());
    }

    
    /**
     * Set the token getter for this command handler
     * @param getter  The token handler
     */
    @Reference
    public void setTokenGetter(ITokenGetter getter) {
        // A mandatory reference, so a token getter is present while the component is active.
        tokenGetter = getter;
    }

    public void unsetTokenGetter(ITokenGetter getter) {
        // After unbinding, a later processCommand would read a null getter into tg.
        tokenGetter = null;
    }
    
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        // Used in activate to bind the configuration PID to this bundle's location.
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
        this.securityUtils = null;
    }
    
    /**
     * Get the command handler type
     * @return The command Handler Type
     */
    @Override
    public String getKey() {
        // The type key under which the command framework finds this handler.
        return FOGHORN_COMMAND_HANDLER_TYPE;
    }
    
    private String mapToJsonString(Map<String, String> jsonMap) throws JsonGenerationException, JsonMappingException, IOException {
        // Serialization failures surface as IOException subtypes, which processCommand reports as
        // a JSON value error.
        return objectMapper.writeValueAsString(jsonMap);
    }

    /**
     * Update the transfer status
     * @param transferStatus the transfer status value
     */

    @Override
    public void transferStatusChange(TransferStatus transferStatus) {
        // Called by the river for status changes; only final states for UUIDs that processCommand
        // registered are recorded.
        UUID transferUuid = transferStatus.getTransferUuid();
        
        // Intermediate progress is ignored so that the waiting loop only wakes on an outcome.
        if (transferStatus.getState() == TransferStatus.State.IN_PROGRESS) {
            return;
        }
        
        synchronized (sentRequestUuidsSet) {
            // Removing the UUID here means a second final status for the same transfer is dropped.
            if (sentRequestUuidsSet.remove(transferUuid)) {
                sentRequestStatusMap.put(transferUuid, transferStatus);
            }
        }
    }
    /**
     * Get the category
     * @return ContentCategory the Real Category
     */

    @Override
    public ContentCategory getContentCategory() {
        // Reports this handler's content as the REAL category.
        return ContentCategory.REAL;
    }
    
    /*
     * This is the OCD for all of the handler's configuration properties
     */
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    interface Configuration {

        /**
         * Required, with an empty default; no river has an empty name unless one is registered
         * that way, so processCommand fails until this is configured.
         */
        @Meta.AD(id=FoghornCommandHandler.PROPKEY_MQTTRIVER_NAME,deflt="", required = true, name="%mqttRiver.name", description = "%mqttRiver.description")
        String getMqttRiverName();
        
        /**
         * An empty topic leaves the request's default topic in place.
         */
        @Meta.AD(id=FoghornCommandHandler.PROPKEY_MQTT_TOPIC,deflt="", required = false, name="%mqttTopic.name", description = "%mqttTopic.description")
        String getMqttTopic();
        
        /**
         * Limited to 0 through 2, defaulting to 2, so a configured handler never keeps the -1
         * sentinel.
         */
        @Meta.AD(id=FoghornCommandHandler.PROPKEY_MQTT_QOS,deflt="2", required = false, name="%mqttQos.name", description = "%mqttQos.description", min="0", max="2")
        int getMqttQos();
    }

}

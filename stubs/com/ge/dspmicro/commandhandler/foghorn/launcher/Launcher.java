/*
 * Stands in for the platform that hosts this bundle and for its command framework: starts Apache Felix with SCR and
 * Configuration Admin, registers the stand-ins for the platform's services, configures the handler, and hands it one
 * command for each line of standard input.
 */
package com.ge.dspmicro.commandhandler.foghorn.launcher;

import com.ge.dspmicro.commandhandler.foghorn.impl.FoghornCommandHandler;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs the bundle in Apache Felix. Settings, as system properties: river (the handler's river name), standin.river
 * (the river stand-in's own name, by default the handler's), topic, qos and token.
 */
public class Launcher {
    private static final String HANDLER_KEY = "Foghorn";

    private static final String SYSTEM_PACKAGES = "com.ge.dspmicro.device.api.commandframework,"
            + "com.ge.dspmicro.httpclient.api,com.ge.dspmicro.mqttriver.send.api,com.ge.dspmicro.river.api,"
            + "com.ge.dspmicro.security.admin.api,org.codehaus.jackson;version=1.9.13,"
            + "org.codehaus.jackson.map;version=1.9.13,org.codehaus.jackson.type;version=1.9.13,"
            + "org.apache.http;version=4.4.16,org.slf4j;version=1.7.36,aQute.bnd.annotation.metatype;version=1.45.0,"
            + "org.osgi.service.cm;version=1.6.0";

    /**
     * @param args the build directory, which holds the bundles to start beside this one in bundles/, and this bundle
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> frameworkConfig = new HashMap<>();
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE, new File(args[0], "felix-cache").getPath());
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        frameworkConfig.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES);
        Felix felix = new Felix(frameworkConfig);
        felix.start();
        BundleContext context = felix.getBundleContext();

        List<Bundle> bundles = new ArrayList<>();
        for (File jar : new File(args[0], "bundles").listFiles()) {
            bundles.add(context.installBundle(jar.toURI().toString()));
        }
        bundles.add(context.installBundle(new File(args[1]).toURI().toString()));
        for (Bundle bundle : bundles) {
            bundle.start();
        }

        ConfigurationAdmin configAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        String riverName = System.getProperty("river", "foghorn-river");
        context.registerService(ISecurityUtils.class, new SecurityUtilsStandIn(configAdmin), null);
        context.registerService(ITokenGetter.class, new TokenGetterStandIn(System.getProperty("token")), null);
        context.registerService(IMqttRiverSend.class,
                new MqttRiverStandIn(System.getProperty("standin.river", riverName), context), null);

        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(FoghornCommandHandler.PROPKEY_MQTTRIVER_NAME, riverName);
        if (System.getProperty("topic") != null) {
            properties.put(FoghornCommandHandler.PROPKEY_MQTT_TOPIC, System.getProperty("topic"));
        }
        if (System.getProperty("qos") != null) {
            properties.put(FoghornCommandHandler.PROPKEY_MQTT_QOS, Integer.valueOf(System.getProperty("qos")));
        }
        configAdmin.getConfiguration(FoghornCommandHandler.SERVICE_PID, null).update(properties);

        ServiceTracker<ICommandHandler, ICommandHandler> handlers = new ServiceTracker<>(context, ICommandHandler.class, null);
        handlers.open();
        handlers.waitForService(10000L);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            ICommandHandler handler = findHandler(handlers);
            if (handler == null) {
                System.out.println("No command handler for " + HANDLER_KEY);
                continue;
            }
            StringBuffer failureReason = new StringBuffer();
            System.out.println(handler.processCommand(HANDLER_KEY, line, null, failureReason) + " " + failureReason);
        }
        felix.stop();
        felix.waitForStop(10000L);
    }

    private static ICommandHandler findHandler(ServiceTracker<ICommandHandler, ICommandHandler> handlers) {
        for (ICommandHandler handler : handlers.getServices(new ICommandHandler[0])) {
            if (HANDLER_KEY.equals(handler.getKey())) {
                return handler;
            }
        }
        return null;
    }
}

/*
 * Loads message text from the "foghorncommandhandler" resource bundle through one shared instance
 * created on first use. getString returns the key itself when the bundle or the key is missing,
 * logging why, and the varargs form fills MessageFormat placeholders.
 */
package com.ge.dspmicro.commandhandler.foghorn.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource Strings and utilities
 *
 */
public class FoghornCommandHandlerResources {


   
    private static final String BUNDLE = "foghorncommandhandler";

    private static Logger _logger = LoggerFactory.getLogger(FoghornCommandHandlerResources.class);

    private static FoghornCommandHandlerResources _resource;
    private ResourceBundle resources;


    protected FoghornCommandHandlerResources() {
        try {
            // On failure resources stays null, and every later getString falls back to returning
            // the key.
            resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            _logger.error("Missing Resource Bundle " + BUNDLE, ee);
        }
    }
    
    public static FoghornCommandHandlerResources getInstance() {
        // The instance is created on the first call and reused after that.
        if (_resource == null) {
            _resource = new FoghornCommandHandlerResources();
        }
        return _resource;
    }
    
    public ResourceBundle getResourceBundle() {
        return resources;
    }

    public String getString(String key) {
        if (resources == null) {
            _logger.error("Missing Resource Bundle " + BUNDLE);
            return key;
        }
        try {
            return resources.getString(key);
        } catch (MissingResourceException ee) {
            _logger.warn("Missing resource key=" + key );
            return key;
        }
    }

    public String getString(String key, Object... arguments) {
        // The pattern comes from getString, so a missing key is used as the pattern; for text
        // "Retry {0}" and argument 3 this returns "Retry 3".
        MessageFormat formatter = new MessageFormat(getString(key));
        return formatter.format(arguments);
    }

}

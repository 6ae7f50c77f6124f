package ru.seltevo.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Параметры в памяти (ключ - значение), загружаемые из ResourceBundle, с оповещением слушателей.
 */
public class Preferences extends ParameterMap {

    protected volatile Map<String, String> data;
    protected String bundleName;

    private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();

    public Preferences() {
        data = new ConcurrentHashMap<String, String>();
    }

    /**
     * Loads the bundle, e.g. "data.data" is data/data.properties on the class path. A missing
     * bundle throws MissingResourceException.
     */
    public Preferences(String bundleName) {
        this();
        this.bundleName = bundleName;
        loadBundle(data);
    }

    /**
     * Uses the given map itself.
     */
    public Preferences(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Copies every entry of the bundle into map; nothing when no bundle name is set.
     */
    public void loadBundle(Map<String, String> map) {
        if (bundleName == null) {
            return;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Preferences.class.getClassLoader();
        }
        // read anew, so that a reload sees the file as it is now
        ResourceBundle.clearCache(loader);
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
        for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            map.put(key, bundle.getString(key));
        }
    }

    /**
     * Puts a new map in place of the current one (copied into a concurrent map).
     */
    public void updateData(Map<String, String> data) {
        this.data = new ConcurrentHashMap<String, String>(data);
    }

    @Override
    public String get(String key, String def) {
        String value = data.get(key);
        return value != null ? value : def;
    }

    /**
     * Stores the value as text.
     */
    public void putObject(String key, Object value) {
        data.put(key, String.valueOf(value));
    }

    /**
     * Groups keys under prefix by their next part: with prefix "db.slave.", db.slave.s1.url=u gives
     * s1 -> {url: u}. Keys with nothing after the id are skipped.
     */
    public Map<String, Map<String, String>> parseObjectsNoOrder(String prefix) {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        for (Map.Entry<String, String> e : data.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            String rest = key.substring(prefix.length());
            int dot = rest.indexOf('.');
            if (dot <= 0 || dot == rest.length() - 1) {
                continue;
            }
            String id = rest.substring(0, dot);
            Map<String, String> object = result.get(id);
            if (object == null) {
                object = new HashMap<String, String>();
                result.put(id, object);
            }
            object.put(rest.substring(dot + 1), e.getValue());
        }
        return result;
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    /**
     * Calls every listener in the caller's thread.
     */
    public void throwActionEvent(ActionEvent event) {
        for (ActionListener listener : listeners) {
            listener.actionPerformed(event);
        }
    }
}

/*
 * Stand-in for Garmin's ConnectIQ companion SDK (not served by any package registry): only the
 * members this app calls. See README, "Stand-ins".
 */
package com.garmin.android.connectiq;

import android.content.Context;

import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for Garmin Connect and the paired watches: a test or try adds a device, raises an app
 * event from it, and reads what the phone sent to it.
 */
public class ConnectIQ {
    public enum IQConnectType { WIRELESS }

    public enum IQSdkErrorStatus { }

    public enum IQMessageStatus { SUCCESS, FAILURE_INVALID_DEVICE }

    public enum IQOpenApplicationStatus { APP_IS_ALREADY_RUNNING }

    public interface ConnectIQListener {
        void onInitializeError(IQSdkErrorStatus status);

        void onSdkReady();

        void onSdkShutDown();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    public interface IQApplicationEventListener {
        void onMessageReceived(IQDevice device, IQApp app, List<Object> message, IQMessageStatus status);
    }

    public interface IQSendMessageListener {
        void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
    }

    public interface IQOpenApplicationListener {
        void onOpenApplicationResponse(IQDevice device, IQApp app, IQOpenApplicationStatus status);
    }

    private static ConnectIQ instance;
    private final List<IQDevice> knownDevices = new ArrayList<>();
    private final Map<IQDevice, IQDeviceEventListener> deviceListeners = new HashMap<>();
    private final Map<IQDevice, IQApplicationEventListener> appListeners = new HashMap<>();
    private final List<Object> sent = new ArrayList<>();
    private ConnectIQListener listener;
    private boolean ready;

    public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
        if (instance == null)
            instance = new ConnectIQ();
        return instance;
    }

    public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
        this.listener = listener;
        ready = true;
        // Reports ready at once, inside initialize; the SDK binds to Garmin Connect and calls
        // onSdkReady later.
        listener.onSdkReady();
    }

    public void shutdown(Context context) throws InvalidStateException {
        ready = false;
        if (listener != null)
            listener.onSdkShutDown();
    }

    public List<IQDevice> getKnownDevices() throws InvalidStateException, ServiceUnavailableException {
        checkReady();
        return new ArrayList<>(knownDevices);
    }

    public void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) throws InvalidStateException {
        checkReady();
        deviceListeners.put(device, listener);
        // Always reports CONNECTED at once, for any device; the SDK reports the device's actual
        // status.
        listener.onDeviceStatusChanged(device, IQDevice.IQDeviceStatus.CONNECTED);
    }

    public void unregisterForDeviceEvents(IQDevice device) throws InvalidStateException {
        deviceListeners.remove(device);
    }

    public void registerForAppEvents(IQDevice device, IQApp app, IQApplicationEventListener listener) throws InvalidStateException {
        checkReady();
        // Keyed by device alone, so the app is ignored and a later registration for the same
        // device replaces the listener; the SDK tells apps apart.
        appListeners.put(device, listener);
    }

    public void unregisterAllForEvents() throws InvalidStateException {
        deviceListeners.clear();
        appListeners.clear();
    }

    public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener)
            throws InvalidStateException, ServiceUnavailableException {
        checkReady();
        IQMessageStatus status = knownDevices.contains(device) ? IQMessageStatus.SUCCESS : IQMessageStatus.FAILURE_INVALID_DEVICE;
        if (status == IQMessageStatus.SUCCESS)
            synchronized (sent) {
                sent.add(message);
            }
        // The status comes back before sendMessage returns; the SDK reports it asynchronously.
        listener.onMessageStatus(device, app, status);
    }

    /** A watch paired in Garmin Connect; registered by the app on its next device load. */
    public void addDevice(IQDevice device) {
        knownDevices.add(device);
    }

    /** The watch app sends a message to the phone. */
    public void raiseAppEvent(IQDevice device, IQApp app, List<Object> message) {
        IQApplicationEventListener l = appListeners.get(device);
        if (l != null)
            l.onMessageReceived(device, app, message, IQMessageStatus.SUCCESS);
    }

    /** What the app sent to the watches, oldest first. */
    public List<Object> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    private void checkReady() throws InvalidStateException {
        if (!ready)
            throw new InvalidStateException("SDK not initialized");
    }
}

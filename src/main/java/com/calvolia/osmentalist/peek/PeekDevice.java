/*
 * Defines the contract for a connectable display-and-vibration accessory: methods to connect, send
 * output and query the device, and one Listener through which the device reports its connection
 * state, button, tap, battery and vibration events.
 */
package com.calvolia.osmentalist.peek;

public interface PeekDevice {
    enum State {
        DISCONNECTED,
        SCANNING,
        CONNECTING,
        CONNECTED
    }

    enum Button {
        SIDE,
        FRONT_LEFT,
        FRONT_RIGHT
    }

    enum ButtonAction {
        PRESS,
        RELEASE,
        CLICK,
        LONG_PRESS
    }

    /**
     * One listener per device, set through setListener; a battery value and a tap count arrive as
     * plain ints.
     */
    interface Listener {
        void onStateChanged(State state, String message);
        void onButton(Button button, ButtonAction action);
        void onTapped(int count);
        void onBatteryChanged(int percent);
        void onVibrationFinished();
    }

    /**
     * Every callback is a no-op, so a subclass overrides only the events it cares about.
     */
    class Adapter implements Listener {
        public void onStateChanged(State state, String message) {}
        public void onButton(Button button, ButtonAction action) {}
        public void onTapped(int count) {}
        public void onBatteryChanged(int percent) {}
        public void onVibrationFinished() {}
    }

    void connect(String lastDeviceName);
    boolean isConnected();
    State getState();
    void disconnect();

    void showText(String message);
    void clear();
    void setBrightness(int level);
    void showCard(String card);
    void vibrate(String pattern);

    String getDeviceName();
    int getBatteryPercent();
    String getFirmwareVersion();
    void requestBattery();
    void setListener(Listener listener);
    void release();

    /**
     * Capability flags tell callers whether the matching output or button methods are meaningful
     * on this device.
     */
    boolean supportsText();
    boolean supportsVibration();
    boolean supportsButtons();
}

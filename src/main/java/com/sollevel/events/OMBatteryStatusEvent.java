/*
 * Event for two kinds of battery update, told apart by getUpdateType. One is a status snapshot
 * with charging flag, percent, health, charge type, temperature and voltage; the other is a
 * power-save mode change.
 */
package com.sollevel.events;

public class OMBatteryStatusEvent extends OMEvent {
    public enum BatteryUpdateType {
        STATUS_UPDATE,
        POWER_SAVE_MODE
    }
    /**
     * Leaves powerSaveModeEnabled at false, so that getter is meaningful only when getUpdateType
     * is POWER_SAVE_MODE.
     */
    public OMBatteryStatusEvent(boolean isCharging, float batLevel, int batHealth, int chargeType, int temperature, int voltageLevel) {
        this.charging = isCharging;
        this.batteryPercent = batLevel;
        this.batteryHealth = batHealth;
        this.temperature = temperature;
        this.voltageLevel = voltageLevel;
        this.chargeType = chargeType;
        this.updateType = BatteryUpdateType.STATUS_UPDATE;
    }

    /**
     * Sets only the power-save flag; every status getter then returns its default, for example 0.0
     * from getBatteryPercent and false from isCharging.
     */
    public OMBatteryStatusEvent(boolean enabled) {
        this.powerSaveModeEnabled = enabled;
        this.updateType = BatteryUpdateType.POWER_SAVE_MODE;
    }

    public int getBatteryHealth() {
        return batteryHealth;
    }

    public float getBatteryPercent() {
        return batteryPercent;
    }

    public int getChargeType() {
        return chargeType;
    }

    public int getTemperature() {
        return temperature;
    }

    public BatteryUpdateType getUpdateType() {
        return updateType;
    }

    public int getVoltageLevel() {
        return voltageLevel;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isPowerSaveModeEnabled() {
        return powerSaveModeEnabled;
    }

    private int batteryHealth;
    private float batteryPercent;
    private boolean charging;
    private int chargeType;
    private int temperature;
    private final BatteryUpdateType updateType;
    private int voltageLevel;
    private boolean powerSaveModeEnabled;
}

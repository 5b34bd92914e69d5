package com.w2.api.engine.constants;

/**
 * This enum defines battery charge modes.
 */
public enum BatteryChargeMode {
    BATTERY_CHARGE_MODE_NONE (0),
    BATTERY_CHARGE_MODE_USB (1),
    BATTERY_CHARGE_MODE_DOCK (2),
    /**
     * 9999 is a sentinel outside the 0..2 range. EnumFromValue returns it for every other input,
     * including negatives.
     */
    BATTERY_CHARGE_MODE_UNKNOWN (9999);
    
    /**
     * Cached once so valueOf(int) does not copy the array on each call. The indices follow
     * declaration order.
     */
    public static final BatteryChargeMode values[] = values();
    
    private final int value;
    
    /**
     * Initializes the unique IDs for each enum
     */
    BatteryChargeMode(int value) {
        this.value = value;
    }
    
    /** Return the enum associated with the specified value [0..2].  */
    public static BatteryChargeMode EnumFromValue(int value) {
        BatteryChargeMode mode = BATTERY_CHARGE_MODE_UNKNOWN;

        switch (value) {
            case 0: {
                mode = BatteryChargeMode.BATTERY_CHARGE_MODE_NONE;
                break;
            }
            case 1: {
                mode = BatteryChargeMode.BATTERY_CHARGE_MODE_USB;
                break;
            }                     
            case 2: {
                mode = BatteryChargeMode.BATTERY_CHARGE_MODE_DOCK;
                break;                    
            }
        }
        
        return mode;
    }    
    
    /**
     * Returns the assigned value of the enum in the range 0..9999.
     * @return First value of the enum in the range 0..9999.
     */
    public int getValue() {
        return value;
    }
    
    /**
     * Returns the enum at the given position in the declaration order.
     * @param number is the position of the enum.
     * @return The enum at that position.
     */
    public static BatteryChargeMode valueOf(int number) {
        // Indexes by declaration position, not by assigned value. It matches EnumFromValue only
        // for 0..2. 3 gives UNKNOWN, and 9999 or a negative throws ArrayIndexOutOfBoundsException.
        return values[number];
    }        
    
    /**
     * Returns a string name for the enum value  
     */
    public String toString() {
        String s;
        
        // Keyed on the assigned value, so the returned labels are lowercase words, not the
        // constant names. name() still gives those.
        switch (this.value) {
            case 0: { 
                s = "none";
                break;
            }
            case 1: { 
                s = "usb";
                break;
            }
            case 2: { 
                s = "dock";
                break;
            }
            default: {
                s = "unknown";
            }
        }       
        
        return s;
    }     
}

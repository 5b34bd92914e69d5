package com.w2.api.engine.constants;

/**
 * This enum defines battery levels.
 */
public enum BatteryLevel {
    BATTERY_LEVEL_CRITICAL (0),
    BATTERY_LEVEL_LOW (1),  
    BATTERY_LEVEL_WARNING (2),    
    /**
     * The values jump from 2 to 10 and 20. Lookups need an exact match, so 5 or 15 become UNKNOWN
     * rather than the nearest level.
     */
    BATTERY_LEVEL_NORMAL (10),
    BATTERY_LEVEL_HIGH (20),
    BATTERY_LEVEL_UNKNOWN (9999); 
    
    private final int value;
    
    /**
     * Initializes the unique IDs for each enum
     */
    BatteryLevel(int value) {
        this.value = value;
    }
    
    /** Return the enum associated with the specified value [0..2, 10, 20].  */
    public static BatteryLevel EnumFromValue(int value) {
        // Returned for any value not listed below, including negatives.
        BatteryLevel level = BATTERY_LEVEL_UNKNOWN;

        switch (value) {
            case 0: {
                level = BatteryLevel.BATTERY_LEVEL_CRITICAL;
                break;
            }
            case 1: {
                level = BatteryLevel.BATTERY_LEVEL_LOW;
                break;
            }                     
            case 2: {
                level = BatteryLevel.BATTERY_LEVEL_WARNING;
                break;                    
            }
            case 10: {
                level = BatteryLevel.BATTERY_LEVEL_NORMAL;
                break;                    
            }
            case 20: {
                level = BatteryLevel.BATTERY_LEVEL_HIGH;
                break;                    
            }                    
        }
        
        return level;
    }        
    
    /**
     * Returns the assigned value of the enum in the range 0..9999.
     * @return First value of the enum in the range 0..9999.
     */
    public int getValue() {
        return value;
    }
    
    /**
     * Returns the enum based on the assigned value of the enum.
     * @param number is the assigned value of the enum in the range 0..9999.
     * @return The enum based on the assigned value of the enum.
     */
    public static BatteryLevel valueOf(int number) {
        // Unlike BatteryChargeMode.valueOf(int), this looks up by assigned value rather than
        // position. So valueOf(10) is NORMAL, valueOf(3) is UNKNOWN, and it never throws. This
        // overload sits beside the built-in valueOf(String).
        return EnumFromValue(number);
    }
    
    /**
     * Returns a string name for the enum value  
     */
    public String toString() { 
        String s;
        
        // Labels are lowercase words for display. name() still returns the constant name.
        switch (this.value) {
            case 0: { 
                s = "critical";
                break;
            }
            case 1: { 
                s = "low";
                break;
            }
            case 2: { 
                s = "warning";
                break;
            }
            case 10: { 
                s = "normal";
                break;
            }
            case 20: { 
                s = "high";
                break;
            }
            
            default: {
                s = "unknown";
            }
        }
        
        return s;
    }     
}

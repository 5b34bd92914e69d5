package com.w2.api.engine.constants;

/**
 * This enum defines Shell colors.
 */
public enum ShellColor {
    /**
     * UNKNOWN is declared first with value 0, so each constant's position equals its value.
     * valueOf(int) relies on this.
     */
    UNKNOWN (0),
    BLACK_ORANGE (1),  
    BLACK_BLUE (2),
    BLACK_RED (3),
    WHITE_GREEN (4);    
    
    public static final ShellColor values[] = values();
    
    private final int value;
    
    /**
     * Initializes the unique IDs for each enum
     */
    ShellColor(int value) {
        this.value = value;
    }
    

    /** Return the enum associated with the specified value [1..4].  */
    public static ShellColor EnumFromValue(int value) {
        // Returned for 0 and for anything outside 1..4.
        ShellColor color = UNKNOWN;

        switch (value) {
            case 1: {
                color = ShellColor.BLACK_ORANGE;
                break;
            }
            case 2: {
                color = ShellColor.BLACK_BLUE;
                break;
            }                     
            case 3: {
                color = ShellColor.BLACK_RED;
                break;                    
            }
            case 4: {
                color = ShellColor.WHITE_GREEN;
                break;                    
            }                    
        }
        
        return color;
    }    
    
    /**
     * Returns the assigned value of the enum in the range 0..4.
     * @return Value of the enum in the range 0..4.
     */
    public int getValue() {
        return value;
    }
    
    /**
     * Returns the enum based on the assigned value of the enum.
     * @param number is the assigned value of the enum in the range 0..4.
     * @return The enum based on the assigned value of the enum.
     */
    public static ShellColor valueOf(int number) {
        // Works as a value lookup only while the declarations stay in order 0..4. Reordering or
        // renumbering silently returns the wrong colour. Unlike EnumFromValue, inputs outside 0..4
        // throw ArrayIndexOutOfBoundsException.
        return values[number];
    }    
        
    /**
     * Returns a string name for the enum value  
     */
    public String toString() {
        String s;
        
        // Gives display labels such as "black/orange". Use name() for the constant name.
        switch (this.value) {
            case 1: { 
                s = "black/orange";
                break;
            }
            case 2: { 
                s = "black/blue";
                break;
            }
            case 3: { 
                s = "black/red";
                break;
            }
            case 4: { 
                s = "white/green";
                break;
            }            
            default: {
                s = "unknown";
            }
        }       
        
        return s;
    }      
}

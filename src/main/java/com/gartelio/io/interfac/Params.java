/*
 * Holds one game identifier as a mutable, process-wide static string.
 */
package com.gartelio.io.interfac;

import java.io.Serializable;

public class Params implements  Serializable {

    /**
     * Static fields are not serialized with Params instances.
     */
    public static String gameId = "YOUR_GAME_ID";

}

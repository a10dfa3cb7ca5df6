/*
 * Entry point: passes the command-line arguments to the JavaFX launcher, starting ApplicationEasy.
 */
package com.quatenex.easyprint;

public class Main { 

    public static void main(String[] args) {
        ApplicationEasy.launch(ApplicationEasy.class, args);
    }
    
}

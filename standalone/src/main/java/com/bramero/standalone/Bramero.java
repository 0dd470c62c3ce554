/*
 * Entry point that passes its arguments to BrameroFX.main to launch JavaFX.
 */
package com.bramero.standalone;

public class Bramero {

    public static void main(String[] args) {
        BrameroFX.main(args);
    }

}

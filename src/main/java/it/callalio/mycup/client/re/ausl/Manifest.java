/*
 * Declares a single string constant naming this package's C2D_MESSAGE permission.
 */
package it.callalio.mycup.client.re.ausl;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE = "it.callalio.mycup.client.re.ausl.permission.C2D_MESSAGE";
    }

}

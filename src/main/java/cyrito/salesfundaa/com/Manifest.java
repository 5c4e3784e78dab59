/*
 * Holds one string constant that names a custom C2D_MESSAGE permission under this app's package.
 */
package cyrito.salesfundaa.com;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cyrito.salesfundaa.com.permission.C2D_MESSAGE";
    }
}

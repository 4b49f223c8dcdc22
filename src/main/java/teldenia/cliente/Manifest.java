/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package teldenia.cliente;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="teldenia.cliente.permission.C2D_MESSAGE";
    }
}

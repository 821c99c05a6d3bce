/*
 * Declares the name of a custom C2D_MESSAGE permission scoped to this package.
 */
package dbm.xavier.dbm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE ="dbm.xavier.dbm.permission.C2D_MESSAGE";
    }
}

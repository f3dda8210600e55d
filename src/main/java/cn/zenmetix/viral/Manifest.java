/*
 * Exposes the package's custom permission name as a string constant nested under a permission
 * holder class.
 */
package cn.zenmetix.viral;

// -------------------------------------------------------
// Generated Code
// -------------------------------------------------------

public final class Manifest {
    public static final class permission {
        /**
         * Being a static final String literal, its value is inlined into referencing classes at
         * compile time.
         */
        public final static String C2D_MESSAGE="cn.zenmetix.viral.permission.C2D_MESSAGE";
    }
}

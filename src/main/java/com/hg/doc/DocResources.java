package com.hg.doc;

/**
 * The class the designer's resources lie beside (innerParam.xdoc).
 */
public class DocResources {

    /**
     * Resources are found relative to this class, so moving it moves where they are looked up.
     */
    public static Class resourceBase() {
        return DocResources.class;
    }
}

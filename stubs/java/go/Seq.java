// Stand-in for the gomobile runtime of the V2Ray core (not served): keeps the context it is given.
package go;

public abstract class Seq {
    private static volatile Object context;

    /**
     * Only stores it, unlike gomobile, which hands it to the Go runtime.
     */
    public static void setContext(Object ctx) { context = ctx; }
}

/**
 * Declares a public class with no fields or methods of its own.
 */
public class mristr10 {
}

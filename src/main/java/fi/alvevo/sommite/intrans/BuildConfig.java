package fi.alvevo.sommite.intrans;

/**
 * Collection of Build-specific configuration values.
 * 
 */
public final class BuildConfig {

	/**
	 * Defines whether or not to enable debug features.
	 */
    public static final boolean DEBUG = true;
    
}

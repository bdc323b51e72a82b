package app.ant.datapage;

/**
 * Base for the ANT data page types
 */
public abstract class DataPageBase {

    /**
     * Holds no state; each subclass parses its page bytes in its own constructor.
     */
    protected DataPageBase() {
    }

}

package is.meldetix.bird;

/**
 * Stores a file name and modified date.
 */
final class FileInfo {

    /**
     * Component file name
     */
    String name;

    /**
     * Component file modified date
     */
    long modified;

}

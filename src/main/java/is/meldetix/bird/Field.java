package is.meldetix.bird;

/**
 * Stores a field name which can be added to a Form
 * object to validate the contents of the form.
 *
 * @see Form
 */
public class Field {

    private String name;
    /**
     * Defaults: STRING and not required, used by the shorter constructors.
     */
    private int type = STRING;
    private boolean required = false;

    /**
     * Constant for STRING
     */
    public final static int STRING = 0;
    /**
     * Constant for INTEGER
     */
    public final static int INTEGER = 1;
    /**
     * Constant for BOOLEAN
     */
    public final static int BOOLEAN = 2;
    /**
     * Constant for TIME
     */
    public final static int TIME = 3;
    /**
     * Constant for DATE
     */
    public final static int DATE = 4;
    /**
     * Constant for VECTOR
     */
    public final static int VECTOR = 5;

    /**
     * Constant for INPUTSTREAM
     */
    public final static int INPUTSTREAM = 6;

    /**
     * Constant for TIMESTAMP
     */
    public final static int TIMESTAMP = 7;

    /**
     * Creates a Field object with default type and required status
     */
    public Field(String name) {
        this.name = name;
    }

    /**
     * Creates a Field object with default required status
     */
    public Field(String name, int type) {
        this.name  = name;
        this.type  = type;
    }

    /**
     * Creates a Field object with default type
     */
    public Field(String name, boolean required) {
        this.name  = name;
        this.required = required;
    }

    /**
     * Creates a Field object.
     * @param name Name of the field
     * @param type One of the type constants (e.g. Field.INTEGER)
     * @param required Whether the field is required or not.
     */
    public Field(String name, int type, boolean required) {
        this.name  = name;
        this.type  = type;
        this.required = required;
    }

    /**
     * Get the name of the field
     */
    public String getName() {
        return name;
    }

    /**
     * Get the type constant of the field
     */
    public int getType() {
        return type;
    }

    /**
     * Get wheter the field is required or not
     */
    public boolean getRequired() {
        return required;
    }

}

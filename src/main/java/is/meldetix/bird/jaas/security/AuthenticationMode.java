package is.meldetix.bird.jaas.security;

public class AuthenticationMode {

    //Authentication mode:
    public static final int CERTIFICATE = 1;    //Certificate authentication
    public static final int SIMPLE = 2;         //Username and password authentication
    public static final int WA = 4;
    public static final int ANONYMOUS = 8;

}
